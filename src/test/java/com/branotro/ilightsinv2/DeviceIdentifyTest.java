/*
 * Clicks identify on the first light's editor and polls the gateway device until it records a 2 s
 * identify. It then steps the main looper's clock to either side of the 3 s mark.
 */
package com.branotro.ilightsinv2;

import android.os.Looper;
import android.view.View;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Identify sends a 2 s timed command and greys its button for 3 s. */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdentifyTest extends DeviceEditTestBase {
    @Test
    public void identifiesAndGreysTheButtonForThreeSeconds() throws Exception {
        loginAndSync("Light 1");
        GatewayStandIn.Device light = gateway.getDevices().get(0);
        DeviceEditActivity editor = openEditor("Light 1");
        View test = editor.findViewById(R.id.deviceEditTest);
        test.performClick();
        assertFalse(test.isEnabled());
        // Polls in real time, up to 100 × 50 ms = 5 s, for the command to reach the device.
        for (int i = 0; i < 100 && light.identifySeconds != 2; i++) Thread.sleep(50);
        assertTrue(light.identifySeconds == 2);
        // At 2900 ms, just under 3 s, the button is still grey; another 200 ms brings the total to
        // 3100 ms, and it is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(test.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(test.isEnabled());
    }
}
