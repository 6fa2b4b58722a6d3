/*
 * Checks that constructing a LibUpdateClient is enough to send exactly one broadcast, with action
 * com.android.vrservice.glass, FLAG_INCLUDE_STOPPED_PACKAGES as its only flag and the boolean
 * extra connected set to true.
 */
package com.huawei.hvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlassBroadcastTest {

    @Test
    public void creatingTheClientAnnouncesTheGlassConnected() {
        Application app = RuntimeEnvironment.getApplication();
        new LibUpdateClient(app);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent intent = sent.get(0);
        assertEquals("com.android.vrservice.glass", intent.getAction());
        // The flags are compared for equality, so any additional flag also fails the test.
        assertEquals(Intent.FLAG_INCLUDE_STOPPED_PACKAGES, intent.getFlags());
        // The default of false means a missing extra fails the check, just as a false value does.
        assertTrue(intent.getBooleanExtra("connected", false));
    }
}
