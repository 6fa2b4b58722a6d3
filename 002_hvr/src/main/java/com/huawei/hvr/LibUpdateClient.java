/*
 * Finds the installed APK of the LIB_PACKAGE_NAME package, copies its classes.dex into a private
 * app directory and runs that code in-process through a DexClassLoader. The constructor resolves
 * the private "SdkLibs" directory and sends a broadcast. runUpdate then chains getAppPath (with a
 * fixed-path fallback), unzipApk and call, and any failure along the way ends in a false result.
 * mApkPath is state shared between steps: runUpdate sets it and unzipApk reads it, so extraction
 * only works after the path lookup. Static helpers load a native library by path and forward
 * objects and events to native code.
 */
package com.huawei.hvr;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LibUpdateClient {
    private static final String LOG_TAG = "LibUpdateCall";
    private String mApkPath;
    private Context mContext;
    private String mLibDirPath;

    private static final String LIB_PACKAGE_NAME = "com.huawei.hvrsdkserverapp";
    private static final String DEX_NAME = "classes.dex";
    private static final String DEX_CLASS_NAME = "com.huawei.hvr.LibUpdate";
    private static final String DEX_METHOD_NAME = "updateAndLoad";

    public LibUpdateClient(Context context) {
        this.mContext = context;
        // getDir creates the directory if it is missing; classes.dex is extracted here and
        // runUpdate reads it back from the same path.
        this.mLibDirPath = this.mContext.getDir("SdkLibs", Context.MODE_PRIVATE).getAbsolutePath();
        startService();
    }

    /**
     * Broadcasts that the VR glass is connected.
     */
    private void startService(){
        Log.d(LOG_TAG, "startService");
        Intent intent = new Intent();
        intent.setAction("com.android.vrservice.glass");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in apps that were never launched or were
        // force-stopped still get this broadcast.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("connected", true);
        mContext.sendBroadcast(intent);
    }

    public boolean runUpdate() {
        // The assignment inside the condition stores the path in mApkPath, which unzipApk reads
        // instead of taking it as a parameter.
        if ((this.mApkPath = getAppPath(LIB_PACKAGE_NAME)) == null) {
            Log.e(LOG_TAG, "can't find apk");
            return false;
        }
        Log.i(LOG_TAG, "get apkpath :" + this.mApkPath);
        // unzipApk only logs its errors, so the existence check below is the sole failure signal;
        // a classes.dex left in the directory by an earlier run also passes it.
        unzipApk(DEX_NAME, this.mLibDirPath);
        String dexPath = this.mLibDirPath + "/" + DEX_NAME;
        if (!new File(dexPath).exists()) {
            Log.e(LOG_TAG, "can't get dex");
            return false;
        } else if (call(dexPath)) {
            return true;
        } else {
            Log.e(LOG_TAG, "load dex fail");
            return false;
        }
    }

    private boolean call(String path) {
        // Optimized output goes to the cache dir, and the app's own class loader is the parent, so
        // the loaded class resolves Context and other framework types through it.
        DexClassLoader loader = new DexClassLoader(path, this.mContext.getCacheDir()
                .getAbsolutePath(), null, this.mContext.getClassLoader());
        try {
            Class<?> cls = loader.loadClass(DEX_CLASS_NAME);
            // The loaded class needs a public constructor taking a Context and a declared
            // no-argument updateAndLoad; setAccessible lets that method be non-public. Any
            // exception, including one thrown inside updateAndLoad and wrapped by invoke, yields
            // false.
            Constructor<?> constructor = cls.getConstructor(Context.class);
            Object obj = constructor.newInstance(this.mContext);
            Method method = cls.getDeclaredMethod(DEX_METHOD_NAME);
            method.setAccessible(true);
            method.invoke(obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private String getAppPath(String pkgname) {
        String str = null;
        // Returns the sourceDir of the first installed application whose package name matches
        // exactly.
        List<ApplicationInfo> listInfo = this.mContext.getPackageManager().getInstalledApplications(PackageManager.GET_SIGNATURES);
        Iterator<ApplicationInfo> it = listInfo.iterator();
        while (it.hasNext()) {
            ApplicationInfo info = it.next();
            if (info.packageName.equals(pkgname)) {
                str = info.sourceDir;
                break;
            }
        }
        if (str == null) {
            Log.w(LOG_TAG, "can not find " + pkgname + ",try another way");
            return getAppPathBack(pkgname);
        }
        return str;
    }

    // Probes the usual install locations when the package manager doesn't list the package.
    private String getAppPathBack(String pkgname) {
        // Tries the suffixes -0 through -4, for example /data/app/<pkg>-1/base.apk, and returns
        // the first file that exists.
        for (int i = 0; i < 5; i++) {
            String str = "/data/app/" + pkgname + "-" + i + "/base.apk";
            if (new File(str).exists()) {
                return str;
            }
        }
        return null;
    }

    private void unzipApk(String name, String outdir) {
        try {
            FileInputStream fInputStream = new FileInputStream(this.mApkPath);
            ZipInputStream zInputStream = new ZipInputStream(new BufferedInputStream(
                    fInputStream));
            while (true) {
                ZipEntry entry = zInputStream.getNextEntry();
                if (entry != null) {
                    String str = entry.getName();
                    // endsWith also matches nested entries such as a path ending in
                    // "/classes.dex"; each match overwrites the same output file, so the last one
                    // in zip order wins.
                    if (str.endsWith(name)) {
                        BufferedOutputStream dest;
                        try {
                            byte[] data = new byte[4096];
                            File file = new File(outdir + "/" + name);
                            FileOutputStream fos = new FileOutputStream(file);
                            dest = new BufferedOutputStream(fos, 4096);
                            while (true) {
                                // ZipInputStream.read returns bytes of the current entry only and
                                // gives -1 at that entry's end.
                                int count = zInputStream.read(data, 0, 4096);
                                if (count == -1) {
                                    break;
                                }
                                dest.write(data, 0, count);
                            }
                            dest.flush();
                            dest.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    zInputStream.close();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadSo(String str) {
        try {
            // System.load needs an absolute path; the catch covers Exceptions only, so a link
            // failure, which is an Error, propagates.
            System.load(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadClass(int id, Object objClass) {
        try {
            // Exceptions from the native setClass are logged and swallowed; Errors pass through.
            setClass(id, objClass);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void NotifyEvent(int id, long parm1, long parm2) {
        // Unlike loadClass, nothing here is caught, so any failure from the native call reaches
        // the caller.
        setEvent(id, parm1, parm2);
    }

    private native static void setClass(int id, Object objClass);

    private native static void setEvent(int id, long parm1, long parm2);
}
