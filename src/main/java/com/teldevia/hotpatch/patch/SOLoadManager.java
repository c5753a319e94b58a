/*
 * Loads a native library, first by the fixed name imdexposed through System.loadLibrary, and if
 * that fails by copying the requested file from a classpath resource into the app's private files
 * folder and passing its path to System.load. The resource folder is chosen from the device's
 * CPU_ABI, and both the bundled bytes and the copy on disk must have an Adler-32 checksum listed
 * in mCheckSums. A copy already on disk that passes the check is reused without reading the
 * resource again. The static logInfo builder collects diagnostics from each step and is added to
 * the UnsatisfiedLinkError messages raised on failure.
 */
package com.teldevia.hotpatch.patch;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.zip.Adler32;

public class SOLoadManager {

    private static final String TAG = "SOManager";

    private static final String ARMEABI = "armeabi";
    private static final String X86 = "x86";
    private static final String MIPS = "mips";

    private static final String ASSERT_ARMEABI_PATH = "so/armeabi/";
    private static final String ASSERT_X86_PATH = "so/x86/";
    private static final String ASSERT_MIPS_PATH = "so/mips/";

    /**
     * A file passes validation when its Adler-32 value equals any entry here.
     */
    public static final long[] mCheckSums = {
            3916888233L,
    };

    private Context mContext = null;
    /**
     * Set by _loadFile and then read by loadSo to pass the library path to System.load.
     */
    private File mLibFile = null;
    private String mAppDataFolder = null;

    private SOLoadManager(Context contex) {
        mContext = contex;
        try {
            // If this fails, the exception is logged and mAppDataFolder stays null.
            mAppDataFolder = ((ContextWrapper) mContext).getApplicationInfo().dataDir;
        } catch (Exception exception) {
            Log.e("WxException", exception.getMessage(), exception);
        }
    }

    /**
     * Builds a new instance on every call with no caching, and returns null for a null context.
     */
    public static SOLoadManager getInstance(Context context) {
        if (context != null) {
            return new SOLoadManager(context);
        }
        return null;
    }

    /**
     * Computes Adler-32 over the whole array; a null array gives false.
     */
    private boolean _validateAdler32(byte bytes[]) {
        if (bytes != null) {
            Adler32 adler32 = new Adler32();
            adler32.reset();
            adler32.update(bytes);
            long value = adler32.getValue();
            Log.d(TAG, "value:" + value);

            for (int i = 0; i < mCheckSums.length; i++) {
                if (mCheckSums[i] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sizes the buffer from available() and passes the bytes to the array overload; an empty
     * stream or an IOException gives false, and the finally block closes the stream whatever the
     * outcome.
     */
    private boolean _validateAdler32(FileInputStream fileInputStream) {
        try {
            if (fileInputStream == null || fileInputStream.available() <= 0) {
                return false;
            }
            byte bytes[] = new byte[fileInputStream.available()];
            fileInputStream.read(bytes);
            return _validateAdler32(bytes);
        } catch (IOException e) {
            logInfo.append("_validateAdler32 err");
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file err.", new RuntimeException());
                }
                fileInputStream = null;
                logInfo.append(" _validateAdler32 close err");
            }
        }
        return false;
    }

    public void loadInetSo() {
        loadSo("libinet.so");
    }

    /**
     * Shared by every instance and only ever appended to, so each message built from it carries
     * text from all earlier calls.
     */
    private static StringBuilder logInfo = new StringBuilder();

    /**
     * The fileName argument is used only on the fallback path; loadLibrary reports a missing
     * library with UnsatisfiedLinkError, which is an Error, so both it and Exception must be
     * caught.
     */
    public void loadSo(String fileName) {
        try {
            logInfo.append("flag=2 ");
            //1: exception dose not throw if load form app lib
            //2: exception dose throw and catch by UnsatisfiedLinkError if load error form app lib
            Log.i(TAG, "从系统目录加载imdexposed");
            System.loadLibrary("imdexposed");
        }
        catch (Exception | UnsatisfiedLinkError e) {
            // _loadFile either returns true with mLibFile set, returns false, or throws
            // UnsatisfiedLinkError itself.
            if (!_loadFile(fileName)) {
                throw new UnsatisfiedLinkError("_loadFile return false");
            }

            mLibFile = new File(mLibFile.getAbsolutePath());
            if (mLibFile != null && mLibFile.exists()) {
                System.load(mLibFile.getAbsolutePath());
                Log.w(TAG, "Call System.load() by SOManager");
            } else {
                throw new UnsatisfiedLinkError("mLibFile not exist");
            }

        }

    }

    /**
     * CPU_ABI is a public static field, so Field.get ignores the build argument; any exception,
     * including a null field value, gives "Unknown".
     */
    private static String _getFieldReflectively(Build build, String fieldName) {
        String value;
        try {
            Field field = Build.class.getField(fieldName);
            value = field.get(build).toString();
        } catch (Exception e) {
            logInfo.append("_getFieldReflectively err=" + e.getMessage());
            value = "Unknown";
        }

        return value;
    }

    /**
     * Example: "so/x86/libinet.so" has slashes turned into underscores, and is then cut at the
     * last dot of the original name (index 14), giving "so_x86_libinet" with the fixed prefix in
     * front. The resource name does not start with a slash, so getResourceAsStream resolves it
     * relative to this class's package.
     */
    private byte[] getAssetsFileData(Context aliCtx, String fileName) {

        byte data[] = null;
        Log.i(TAG, "getAssetsFileData fileName=" + fileName);
        InputStream input = null;
        ByteArrayOutputStream baos = null;
        try {
            StringBuilder soPath = new StringBuilder();
            soPath.append("aliwx_").append(fileName.replaceAll("/", "_").substring(0, fileName.lastIndexOf(".")));
            Log.i(TAG, "load data from " + soPath);
            input = SOLoadManager.class.getResourceAsStream(soPath.toString());

            if (input == null) {
                Log.e(TAG, "getAssetsFileData input is null,name=" + soPath.toString());
                return null;
            }

            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            // Copies the stream in 1024-byte chunks until read returns -1.
            while (true) {
                len = input.read(buffer);
                if (len == -1) {
                    break;
                }
                baos.write(buffer, 0, len);
            }

            data = baos.toByteArray();
        } catch (Exception e) {
            logInfo.append(" getAssetsFileData exception=" + e.getMessage() + " fileName =" + fileName);
            return data;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(TAG, "close file err.", new RuntimeException());
                }
                input = null;
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    //ignore
                }
                baos = null;
            }
        }
        return data;
    }

    /**
     * Copies the native library from the bundled resources into the private files folder
     * and validates its checksum.
     *
     * @param fileName          The library file name, looked up under the so file path.
     * @return true if a library with a valid checksum is in place
     */
    private boolean _loadFile(String fileName) {
        // mkdir creates only this one level, so the data folder itself must already exist.
        File privateFilesPath = new File(mAppDataFolder, "files");
        if (!privateFilesPath.exists()) {
            privateFilesPath.mkdir();
        }

        if (privateFilesPath.exists()) {

            // If an existing library passes the checksum check, use it.
            mLibFile = new File(privateFilesPath, fileName);
            Log.i(TAG, "start _loadFile mLibFile=" + mLibFile.getAbsolutePath());
            try {
                // If the file cannot be opened, the FileNotFoundException is ignored and the
                // method goes on to make a fresh copy.
                if (mLibFile.exists() && _validateAdler32(new FileInputStream(mLibFile))) {
                    Log.i(TAG, "ValidateAdler32 mLibFile success.");
                    return true;
                } else {
                    Log.i(TAG, "ValidateAdler32 exist mLibFile fail.We will re copy one.");
                }
            } catch (FileNotFoundException e1) {
            }

            Build sCompat2Build = new Build();
            String cpuInfo = _getFieldReflectively(sCompat2Build, "CPU_ABI");
            logInfo.append("abi="+cpuInfo);
            // An empty or unreadable ABI falls back to armeabi; after lowercasing, any value other
            // than exactly "mips" or "x86" (for example "arm64-v8a" or "x86_64") also reads from
            // the armeabi folder.
            if (TextUtils.isEmpty(cpuInfo) || cpuInfo.equals("Unknown")) {
                cpuInfo = SOLoadManager.ARMEABI;
            }
            cpuInfo = cpuInfo.toLowerCase();
            byte sodata[] = null;
            if (cpuInfo.equals(SOLoadManager.MIPS)) {
                Log.i(TAG, "mips");
                sodata = getAssetsFileData(mContext, SOLoadManager.ASSERT_MIPS_PATH + fileName);
            } else if (cpuInfo.equals(SOLoadManager.X86)) {
                Log.i(TAG, "x86");
                sodata = getAssetsFileData(mContext, SOLoadManager.ASSERT_X86_PATH + fileName);
            } else { //default ARMEABI
                Log.i(TAG, "armeabi");
                sodata = getAssetsFileData(mContext, SOLoadManager.ASSERT_ARMEABI_PATH + fileName);
            }
            // The armeabi retry only records its outcome in logInfo; its bytes are not used, and
            // the method throws either way.
            if(sodata==null){
                logInfo.append(" sodata is null,retry get. ");
                byte sodata2[] = getAssetsFileData(mContext, SOLoadManager.ASSERT_ARMEABI_PATH + fileName);
                if(sodata2==null){
                    logInfo.append("  retry is null ");
                }else{
                    logInfo.append(" getAssetsFileData from armeabi OK ");
                }
                throw new UnsatisfiedLinkError(logInfo.toString());
            }

            if (sodata != null) {

                // The bundled bytes must pass the checksum before anything is written to disk.
                if (_validateAdler32(sodata) == true) {
                    mLibFile = new File(privateFilesPath, fileName);
                } else {
                    Log.i(TAG, "ValidateAdler32 sodata bytes fail");
                    throw new UnsatisfiedLinkError("validate err "+logInfo);
                }

                // The parent folder must be writable; an old file is deleted before the new bytes
                // are written.
                if (mLibFile != null && mLibFile.getParentFile().canWrite()) {
                    // Delete the old so file if exist.
                    if (mLibFile.exists()) {
                        mLibFile.delete();
                    }

                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(mLibFile);
                        outputStream.write(sodata, 0, sodata.length);
                        outputStream.flush();
                    } catch (FileNotFoundException e) {
                        throw new UnsatisfiedLinkError("FileNotFoundException msg="+e.getMessage() +" "+logInfo);
                    } catch (IOException e) {
                        throw new UnsatisfiedLinkError("IOException msg="+e.getMessage() +" "+logInfo);
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                Log.e(TAG, "close file err.", new RuntimeException());
                            }
                            outputStream = null;
                        }
                        // Re-reads the written file and checks it again; on a mismatch the file is
                        // deleted before throwing, so a bad copy is not reused on the next call.
                        try {
                            if (_validateAdler32(new FileInputStream(mLibFile))) {
                                Log.i(TAG, "ValidateAdler32 mLibFile success.");
                                return true;
                            } else {
                                // Delete it after failed one time.
                                if (mLibFile.exists()) {
                                    mLibFile.delete();
                                    Log.i(TAG, "Delete mLibFile because ValidateAdler32 libFile fail.");
                                }
                                throw new UnsatisfiedLinkError("ValidateAdler32 libFile fail "+logInfo);
                            }
                        } catch (FileNotFoundException e) {
                            Log.e("WxException", e.getMessage(), e);
                        }
                    }
                } else {
                    throw new UnsatisfiedLinkError("mLibFile can not Write "+logInfo);
                }

            }
        } else {
            throw new UnsatisfiedLinkError("privateFilesPath not exist "+logInfo);
        }
        // Reached only when the write succeeds but the written file cannot be reopened for
        // checking.
        return false;
    }
}
