/*
 * Forwards channel requests to the IInetIO remote interface obtained from IMChannel. Most
 * operations post a Runnable to the handler from WxThreadHandler, so remote calls run off the
 * caller's thread in posting order. Each Runnable looks up or receives the io when it runs, calls
 * it, and when io is missing either reports failure to the callback or logs; RemoteExceptions are
 * logged. getEgoAccount and getCurrentAccount instead call the io directly on the caller's thread.
 */
package com.alibaba.mobileim.channel;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.alibaba.mobileim.channel.itf.ItfPacker;
import com.alibaba.mobileim.channel.service.IEgoAccount;
import com.alibaba.mobileim.channel.service.IIChannelCallback;
import com.alibaba.mobileim.channel.service.IInetIO;
import com.alibaba.mobileim.channel.service.IWXSysListener;
import com.alibaba.mobileim.channel.util.TBSWrapper;
import com.alibaba.mobileim.channel.util.WxLog;

/**
 * 与IM SDK通讯的接口代理层，给各个正向的IM接口使用
 */
class WXServiceProxy {

	private static final String TAG = WXServiceProxy.class.getSimpleName();
	private static WXServiceProxy iMItfpackManager = new WXServiceProxy();
	/**
	 * Every posted remote call is serialized on this handler's thread.
	 */
	private Handler mHandler;

	protected static WXServiceProxy getInstance() {
		return iMItfpackManager;
	}

	private WXServiceProxy() {
		mHandler = WxThreadHandler.getInstance().getHandler();

	}

	protected void retryAsyncCall(final IEgoAccount ctx, final int cmdid,
			final ItfPacker packer, final int ts, final int appId,
			final int msgCollectionType,
			final int srvAckRequested,
			final IIChannelCallback obj) {
		// On the main thread the work is posted, because doAsyncCallAndTBS sleeps 2 s; on any
		// other thread it runs inline and blocks that thread for 2 s.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doAsyncCallAndTBS(ctx, cmdid, packer, ts, appId,msgCollectionType,srvAckRequested, obj);
				}
			});
		} else {
			doAsyncCallAndTBS(ctx, cmdid, packer, ts, appId,msgCollectionType, srvAckRequested,obj);
		}
	}

	private void doAsyncCallAndTBS(IEgoAccount ctx, int cmdid,
			ItfPacker packer, int ts, int appId, int msgCollectionType,
			int srvAckRequested,
			IIChannelCallback obj) {
		try {
			// Fixed 2 s delay before retrying; if interrupted, it logs and still makes the call.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			WxLog.e("WxException", e.getMessage(), e);
		}
		try {
			// Packs the payload on this thread; a null result is reported as failure by asyncCall.
			asyncCall(ctx, cmdid, packer.packData(), ts, appId,
					msgCollectionType,srvAckRequested, obj);
		} catch (UnsatisfiedLinkError e) {
			throw e;
		}
	}

	protected void asyncCall(final IEgoAccount ctx, final int cmdid,
			final byte[] reqparam, final int ts, final int appId,
			final int msgCollectionType,final int srvAckRequested,
			final IIChannelCallback obj) {
		// A null payload fails at once on the caller's thread with code 0, and nothing is posted.
		if (reqparam == null) {
			if (obj != null) {
				try {
					obj.ResponseFail(cmdid, 0, reqparam);
				}catch (RemoteException e) {
					WxLog.w(TAG, e);
				}
			}
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int timeout = ts;
				if (timeout <= 0) {
					// A non-positive timeout is replaced with 10 before it is passed to the io.
					timeout = 10;
				}
				try {
					IInetIO io = getIInetIO(ctx.getAccount(0));
					if (io != null) {
						io.asyncCall(ctx, cmdid, reqparam, timeout, appId,
								msgCollectionType,srvAckRequested, obj);
					} else if (obj != null) {
						obj.ResponseFail(cmdid, 0, reqparam);
					}
				} catch (RemoteException e) {
					WxLog.w(TAG, e);
				}
			}
		});
	}



	protected void quitConnection(final IInetIO io, final int appId) {
		// Without an io nothing is posted.
		if (io == null) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					io.quit(appId);
				} catch (Exception e) {
					WxLog.w(TAG, e);
				}
			}
		});
	}

	protected void logout(final EgoAccount ctx, final int appId) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// The io is looked up when the Runnable runs, not when logout is called.
					IInetIO io = getIInetIO(ctx.getAccount());
					if (io != null) {
						io.logout(ctx.asInterface(), appId);
					} else {
						WxLog.w(TAG, "io null");
					}
				} catch (RemoteException e) {
					WxLog.w(TAG, e);
				}
				WxLog.i(TAG, "itfpack_logout");
			}
		});
	}
	
	protected void logoutCurrentAccount(final int appId) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					IInetIO io = IMChannel.getIInetIO();
					if (io != null) {
						io.logoutCurrentAccount(appId);
					} else {
						WxLog.w(TAG, "io null");
					}
				} catch (Exception e) {
					WxLog.w(TAG, e);
				}
				WxLog.i(TAG, "itfpack_logoutCurrentAccount");
			}
		});
	}

	/**
	 * Runs synchronously on the caller's thread. When io is null or the call throws, it records
	 * the event 65144 once for the cause and once more just before returning null.
	 */
	protected EgoAccount getEgoAccount(IInetIO io, String appkey) {
		try {
			if (io != null) {
				IEgoAccount acccount = io.getEgoAccount(appkey);
				return new EgoAccount(acccount);
			}else
			{
				TBSWrapper.commitTBSEvent(65144,
						"getEgoAccount", "io=null");
			}
		} catch (RemoteException e) {
			TBSWrapper.commitTBSEvent(65144,
					"getEgoAccount", "RemoteException" + e.getMessage());
			WxLog.w(TAG, e);
		}

		TBSWrapper.commitTBSEvent(65144,
				"getEgoAccount", "getEgoAccount return null");
		return null;
	}

	/**
	 * Synchronous; returns null on a null io, a null login account or a RemoteException.
	 */
	protected String getCurrentAccount(IInetIO io) {
		try {
			if(io == null) return null;
			IEgoAccount account = io.getLoginEgoAccount();
			if(account == null) return null;
			return account.getAccount(IMChannel.sAppId);
		}catch(RemoteException e) {
			WxLog.w(TAG, e);
		}
		return null;
	}
	
	protected void login(final IEgoAccount ctx,final LoginParam param)
	{
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					IInetIO io = getIInetIO(ctx.getAccount(0));
					if (io != null) {
						io.login(ctx,param);
					}else if(param.getListener()!=null)
					{
						param.getListener().loginFail(ctx.getAccount(IMChannel.sAppId), -4, null, null, null);
					}
				} catch (RemoteException e) {
					WxLog.w(TAG, e);
					TBSWrapper.commitLoginInfoTBSEvent("WxLogin","WXServiceProxy login RemoteException");

				}catch (NullPointerException e)
				{
					WxLog.w(TAG, e);
					String error = "NPE";
					try {
						param.getListener().loginFail(ctx.getAccount(IMChannel.sAppId), -6, null, null, null);
					} catch (Exception localException) {error = "no listener.";}
					TBSWrapper.commitTBSEvent(24215,
							"WxLogin","WXServiceProxy login," + error);
				}
			}
		});
	}
	
	protected void addWxSysListener(final IWXSysListener listener,final IInetIO io,final int appId)
	{
		// Runs on the caller's thread before posting, so listener must not be null.
		WxLog.d(TAG, "listener hash" + listener.hashCode());
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(io!=null){
						io.addWXSysListener(listener, appId);
					}
				} catch (RemoteException e) {
					WxLog.w(TAG, e);
				}
			}
		});
	}

	protected void setCurrentConversationId(final IInetIO io, final String id) {
		WxLog.d(TAG, "setCurrentConversationId: " + id);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (io != null) {
					try {
						io.setCurrentConversationId(id);
					} catch (RemoteException e) {
						WxLog.w(TAG, e);
					}
				}
			}
		});
	}

	/**
	 * 获取Io接口，参数未使用
	 */
	protected IInetIO getIInetIO(String ioIndex) {
		return IMChannel.getIInetIO();
	}
}
