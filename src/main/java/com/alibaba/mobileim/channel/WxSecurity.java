/*
 * Checks whether another app shares this app's signing key, given a process id or user id. The
 * single instance is built when the class loads, using the application context from IMChannel. A
 * pid or uid is first mapped to package names through the running-process list; the uid path falls
 * back to PackageManager when no process matches. Each package is then passed to the native
 * checkCertificate until one passes. The Java helpers read a package's first signature as an X.509
 * certificate and compare the public keys as strings.
 */
package com.alibaba.mobileim.channel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WxLog;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 校验签名
 */
public class WxSecurity {
	private static final String TAG = "WxSecurity";

	private Context mContext = null;
	/**
	 * Built eagerly during class initialisation, so IMChannel.getApplication() must already return
	 * a context the first time this class is touched.
	 */
	private static WxSecurity sWxSecurity = new WxSecurity(
			 IMChannel.getApplication());

	public static WxSecurity getInstance() {
		return sWxSecurity;
	}

	private WxSecurity( Context context) {
		mContext = context;
	
	}
	/**
	 * Returns true only when both public-key strings can be derived and are equal; a missing
	 * package or an unparsable certificate on either side gives false.
	 */
	private boolean IsSignaturesSame(String pkname)
	{
		byte[] signaturePkg = getSignatrue(pkname);
		String sigPg = getPublicKey(signaturePkg);
		byte[] signatureSelf = getSignatrue(mContext.getPackageName());
		String sigNative = getPublicKey(signatureSelf);
		if (sigPg != null && sigNative != null) {
			if (sigPg.compareTo(sigNative) == 0) {
				WxLog.d(TAG, "相同 签名 公钥");
				return true;
			} else {
				WxLog.e(TAG, "不同 签名 公钥");
				return false;
			}
		}
		
		return false;
	}


	/**
	 * Returns null when the package is not installed; otherwise only the first entry of the
	 * signatures array is used, so any further signers are ignored.
	 */
	public byte[] getSignatrue(String pkname) {

		Signature[] signs;
		PackageManager pm = mContext.getPackageManager();

		try {
			PackageInfo pinfo = pm.getPackageInfo(pkname,
					PackageManager.GET_SIGNATURES);
			signs = pinfo.signatures;

		} catch (PackageManager.NameNotFoundException e) {
			WxLog.e("WxException", e.getMessage(), e);
			return null;
		}

		return signs[0].toByteArray();
	}

	/**
	 * Parses the signature bytes as an X.509 certificate and returns the key's toString text; null
	 * input or a parse failure yields null.
	 */
	private String getPublicKey(byte[] signature) {
		if (null == signature) {
			return null;
		}
		CertificateFactory certFactory;
		X509Certificate cert;
		try {
			certFactory = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) certFactory
					.generateCertificate(new ByteArrayInputStream(signature));
			return cert.getPublicKey().toString();

		} catch (CertificateException e) {
			WxLog.e("WxException", e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Public-key text of this app's own first signing certificate, or null if it cannot be read.
	 */
	private String getCertificate() {
		byte[] signatrue = getSignatrue(mContext.getPackageName());
		return getPublicKey(signatrue);
	}

	/**
	 * 通过pid获取package name
	 * 
	 * @param pid
	 *            process id
	 * @return 成功 : package names 失败 : null
	 */
	private String[] getPackageNameByPID(int pid) {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcess = am
				.getRunningAppProcesses();
		if (runningProcess != null && runningProcess.size() > 0) {
			for (ActivityManager.RunningAppProcessInfo procInfo : runningProcess) {
				// The first running process with this pid supplies the result; no match also gives
				// null.
				if (procInfo.pid == pid) {
					return procInfo.pkgList;
				}
			}
			return null;
		} else {
			WxLog.e(TAG, "runningProcess err");
			return null;
		}
	}

	/**
	 * UID获取package name
	 * 
	 * @param uid
	 *            process uid
	 * @return 成功 : package names 失败 : null
	 */
	private String[] getPackageNameByUID(int uid) {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningProcess = am
				.getRunningAppProcesses();
		if (runningProcess != null && runningProcess.size() > 0) {
			for (ActivityManager.RunningAppProcessInfo procInfo : runningProcess) {
				// Several processes can share a uid, but only the first match's package list is
				// returned.
				if (procInfo.uid == uid) {
					return procInfo.pkgList;
				}
			}
			return null;
		} else {
			WxLog.e(TAG, "runningProcess err");
			return null;
		}
	}

	public boolean checkCertificateByPID(int pid) {

		boolean check = false;
		String[] packageNames = getPackageNameByPID(pid);
		if (null == packageNames) {
			return false;
		}
		// Stops at the first package that passes; an empty name met before any pass returns false
		// at once, and later names are not checked.
		for (String packageName : packageNames) {
			if (TextUtils.isEmpty(packageName)) {
				return false;
			}

			if (true == (check = checkCertificate(packageName))) {
				break;
			}
		}
		return check;
	}

	public boolean checkCertificateByUID(int pid, int uid) {

		boolean check = false;
		String[] packageNames = getPackageNameByUID(uid);
		if (null == packageNames) {
			// No running process with this uid, so the installed packages for the uid are used
			// instead.
			packageNames = mContext.getPackageManager().getPackagesForUid(uid);
		}
		if (null == packageNames) {
			// Each failure path reports an analytics event before returning false.
			TBSWrapper.commitTBSEvent(24215, "合体", "checkCertificateByUID_packageNames_null");
			return false;
		}
		for (String packageName : packageNames) {
			if (TextUtils.isEmpty(packageName)) {
				TBSWrapper.commitTBSEvent(24215, "合体", "checkCertificateByUID_packageName_empty");
				return false;
			}
			WxLog.i(TAG, "packageName:" + packageName);
			if (true == (check = checkCertificate(packageName))) {
				break;
			}
		}
		return check;
	}

	/**
	 * Native method with the same per-package contract; the Java code above only gathers names for
	 * it.
	 */
	public native boolean checkCertificate(String packagename);
}
