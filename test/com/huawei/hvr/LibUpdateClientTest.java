/*
 * Shared cases for LibUpdateClient. installServerApp writes a one-entry zip into the cache dir and
 * registers it with Robolectric's package manager as com.huawei.hvrsdkserverapp, and TraversalTest
 * reuses it. runUpdate must copy classes.dex byte for byte into the SdkLibs dir, and fail when the
 * package or that entry is missing.
 */
package com.huawei.hvr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The cases both parts share. */
@RunWith(RobolectricTestRunner.class)
public class LibUpdateClientTest {

    /**
     * Written as the content of the single zip entry, so the extraction test can compare the
     * copied file with it byte for byte.
     */
    private static final byte[] DEX = {'d', 'e', 'x', '\n', '0', '3', '5', 0, 1, 2, 3};

    /** Installs the server app, its APK a zip holding one entry. */
    static void installServerApp(String entryName) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "server.apk");
        // Try-with-resources closes the stream before the package is registered, which writes the
        // zip's central directory; without it the file would not be a readable zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(DEX);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.huawei.hvrsdkserverapp";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Points the package's sourceDir at the zip just written, so it stands as the server app's
        // APK.
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void runUpdateExtractsTheServerDexAndRunsIt() throws IOException {
        installServerApp("classes.dex");
        Application app = RuntimeEnvironment.getApplication();

        assertTrue(new LibUpdateClient(app).runUpdate());
        // Mode 0 is MODE_PRIVATE, and getDir returns the same app directory each time it is called
        // with this name.
        File dex = new File(app.getDir("SdkLibs", 0), "classes.dex");
        assertArrayEquals(DEX, Files.readAllBytes(dex.toPath()));
    }

    @Test
    public void runUpdateFailsWithoutServerAppOrDex() throws IOException {
        LibUpdateClient client = new LibUpdateClient(RuntimeEnvironment.getApplication());
        // No server package is installed yet, so this call must already fail.
        assertFalse(client.runUpdate());

        // The package now exists, but its only entry is not named classes.dex.
        installServerApp("resources.arsc");
        assertFalse(client.runUpdate());
    }

    @Test
    public void nativesReachTheNativeLibrary() {
        // Loads the library whose path the hvr.lib system property gives; the log lines asserted
        // below are expected to come from it.
        LibUpdateClient.loadSo(System.getProperty("hvr.lib"));

        LibUpdateClient.loadClass(3, new Object());
        LibUpdateClient.NotifyEvent(7, 1, 2);

        // The list must hold exactly these two hvr-tagged messages in call order, so any extra hvr
        // log line also fails the test.
        assertEquals(Arrays.asList("setClass 3", "setEvent 7 1 2"),
                ShadowLog.getLogsForTag("hvr").stream().map(l -> l.msg).collect(Collectors.toList()));
    }
}
