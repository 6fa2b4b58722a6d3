/*
 * Installs a server app whose APK holds a single entry named "../classes.dex" instead of
 * "classes.dex", and expects runUpdate to report failure.
 */
package com.huawei.hvr;

import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraversalTest {

    @Test
    public void runUpdateRefusesADexEntryOutsideTheApk() throws IOException {
        LibUpdateClientTest.installServerApp("../classes.dex");

        assertFalse(new LibUpdateClient(RuntimeEnvironment.getApplication()).runUpdate());
    }
}
