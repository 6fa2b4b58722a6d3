/*
 * Stand-in for the server app's SDK entry class, which LibUpdateClient.runUpdate() loads from the
 * server app's classes.dex. Robolectric runs no dex: the class is found through the DexClassLoader's
 * parent, the app's class loader, where this file sits on the test class path.
 * Its work: load the SDK's native library, whose path the system property hvr.lib gives.
 */
package com.huawei.hvr;

import android.content.Context;

public class LibUpdate {

    public LibUpdate(Context context) {
    }

    public void updateAndLoad() {
        LibUpdateClient.loadSo(System.getProperty("hvr.lib"));
    }
}
