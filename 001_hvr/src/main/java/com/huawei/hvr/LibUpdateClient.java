/*
 * Finds the installed APK of the package named in LIB_PACKAGE_NAME and copies its classes.dex into
 * the app-private SdkLibs directory. It then loads that dex with a DexClassLoader and reflectively
 * calls updateAndLoad on a new instance built with this Context. runUpdate drives the steps in a
 * fixed order: find the path, unzip, check the file, then load and call. unzipApk reads the
 * mApkPath field that runUpdate sets first. The static loadSo, loadClass and NotifyEvent entry
 * points forward to System.load or to native methods.
 */
package com.huawei.hvr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibUpdateClient {

    /**
     * Used for the package manager and the private directories, and passed to the constructor of
     * the loaded class.
     */
    private Context mContext;

    /**
     * Set on every runUpdate call, and unzipApk reads it, so unzipApk only works after this is
     * set.
     */
    private String mApkPath;
    /**
     * Absolute path of the private SdkLibs directory, which getDir creates if it is absent; the
     * extracted dex is written here.
     */
    private String mLibDirPath;

    private static final String LOG_TAG = "LibUpdateCall";
    private static final String LIB_PACKAGE_NAME = "com.huawei.hvrsdkserverapp";

    private static final String DEX_NAME = "classes.dex";
    private static final String DEX_CLASS_NAME = "com.huawei.hvr.LibUpdate";
    private static final String DEX_METHOD_NAME = "updateAndLoad";

    public LibUpdateClient(Context context) {
        mContext = context;
        mLibDirPath = mContext.getDir("SdkLibs", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * Returns false when no APK path is found, no dex file exists after extraction, or the
     * reflective call fails; a dex file already present from an earlier run also passes the
     * existence check.
     */
    public boolean runUpdate() {

        mApkPath = getAppPath(LIB_PACKAGE_NAME);
        if (mApkPath == null) {
            Log.e(LOG_TAG, "can't find apk");
            return false;
        }
        Log.i(LOG_TAG, "get server apkpath ok");

        // Errors are caught and logged inside unzipApk, so the file check below is the only sign
        // of whether extraction worked.
        unzipApk(DEX_NAME, mLibDirPath);

        String dexPath = mLibDirPath + "/" + DEX_NAME;
        File dexFile = new File(dexPath);
        if (!dexFile.exists()) {
            Log.e(LOG_TAG, "can't get dex");
            return false;
        }

        if(call(dexPath)==false) {
            Log.e(LOG_TAG, "load dex fail");
            return false;
        }

        return true;
    }

    private boolean call(String dexPath) {

        // The cache directory is the optimized-output directory, and the app's class loader is the
        // parent, so classes the app already has resolve through the parent first.
        DexClassLoader classLoader = new DexClassLoader(dexPath,
                mContext.getCacheDir().getAbsolutePath(), null, mContext.getClassLoader());

        try {
            Class<?> aClass = classLoader.loadClass(DEX_CLASS_NAME);
            // The loaded class must have a public constructor taking exactly one Context.
            Constructor<?> constructor = aClass.getConstructor(Context.class);
            Object dexobj = constructor.newInstance(mContext);

            // Looks up a no-argument method declared on that class itself; setAccessible allows it
            // to be non-public.
            Method method = aClass.getDeclaredMethod(DEX_METHOD_NAME);
            method.setAccessible(true);
            method.invoke(dexobj);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private String getAppPath(String packageName){

        String result = null;

        PackageManager packageManager = mContext.getPackageManager();
        // Scans every installed application, and the first whose package name matches gives its
        // sourceDir as the APK path.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_SIGNATURES);

        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(packageName)) {
                result = packageInfo.sourceDir;
                break;
            }
        }
        if (result == null) {
            Log.w(LOG_TAG, "can not find server app ,try another way");
            result = getAppPathBack(packageName);
        }
        return result;
    }

    private String getAppPathBack(String packageName){

        String result = null;

        String basePath = "/data/app/";
        // Tries suffixes 0 to 4, for example "/data/app/p-0/base.apk" first for package p; the
        // first existing file wins, otherwise the result is null.
        for(int i = 0 ; i < 5 ;i++) {
            String appPath = basePath + packageName + "-" + i +"/base.apk";
            File appFile = new File(appPath);

            if( appFile.exists() ) {
                result = appPath;
                break;
            }
        }
        return result;
    }

    /**
     * A plain substring test: "a/../b" throws, while "..b" does not.
     */
    private static void validateFileName(String fileName, String traversalSequence) {
        // Reject names that contain the given traversal sequence.
        if (fileName.contains(traversalSequence)) {
            throw new IllegalStateException("File is outside "
                    + "extraction target directory.");
        }
    }

    /**
     * Resolves both paths with getCanonicalPath and requires the file path to begin with the
     * directory path, then returns the canonical file path.
     */
    private static String sanitizeFileName(String file, String targetDir) throws IOException {
        String canonicalTargetDirPath = new File(targetDir).getCanonicalPath();
        String canonicalFilePath = new File(targetDir, file).getCanonicalPath();

        if (!canonicalFilePath.startsWith(canonicalTargetDirPath)) {
            throw new IllegalStateException("File is outside "
                    + "extraction target directory.");
        }

        return canonicalFilePath;

    }

    /**
     * Copies entries whose canonical path, resolved against ".", ends with fileName. Each match
     * overwrites outputDir/fileName, so when several entries match, the last one wins.
     */
    private void unzipApk(String fileName, String outputDir) {
        try {
            InputStream is;
            ZipInputStream zis;

            is = new FileInputStream(mApkPath);
            zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze;
            final int BUFFER = 4096;

            while( (ze = zis.getNextEntry()) != null) {
                // The per-entry try means a rejected or failing entry is logged and the loop
                // continues with the next entry.
                try {
                    String zeFileStr = ze.getName();

                    validateFileName(zeFileStr, "../");
                    String filePath = sanitizeFileName(zeFileStr, ".");

                    if (!filePath.endsWith(fileName)) {
                        continue;
                    }

                    byte[] buffer = new byte[BUFFER];
                    int count;

                    String outputFileName = outputDir + "/" + fileName;
                    validateFileName(outputFileName, "../");
                    sanitizeFileName(outputFileName, ".");

                    FileOutputStream fout = new FileOutputStream(new File(outputFileName));
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fout, BUFFER);

                    // read returns -1 at the end of the current entry, not the archive, so this
                    // copies exactly one entry.
                    while ( (count = zis.read(buffer, 0, BUFFER)) != -1) {
                        bufferOut.write(buffer, 0, count);
                    }
                    bufferOut.flush();
                    bufferOut.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            zis.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects an absolute path to a native library file.
     */
    public static void loadSo(String libPath) {
        try {
            System.load(libPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the id and object to native setClass and logs any Exception it throws.
     */
    public static void loadClass(int clsId, Object cls){
        try {
            setClass(clsId,cls);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike loadClass, this has no catch, so exceptions from setEvent reach the caller.
     */
    public static void NotifyEvent(int eventID, long param1, long param2) {
        setEvent(eventID, param1, param2);
    }

    /**
     * These need a native library that registers them to be loaded first, for example through
     * loadSo; otherwise calls throw UnsatisfiedLinkError.
     */
    private static native void setClass(int clsId, Object cls);
    private static native void setEvent(int eventID, long param1, long param2);
}
