/*
 * Opens the light panel of a new area holding Group 1 and drives its switch and brightness bar,
 * checking that every light on the gateway follows. It then closes the panel and checks that both
 * the area's stored state and the group's stored params hold on = 1 and brightness 150. That
 * confirms a drag the throttle held back is still saved.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.SeekBar;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.device.AreaInfo;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.util.ByteUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An area's light panel switches and dims the lights of its groups; the states are saved on close. */
@RunWith(RobolectricTestRunner.class)
public class AreaControlTest extends AreaScreens {
    /**
     * Requires every gateway device except those whose endPoint is 0xFF to pass the test.
     */
    private static boolean lights(java.util.function.Predicate<GatewayStandIn.Device> test) {
        for (GatewayStandIn.Device d : gateway.getDevices()) if (d.endPoint != 0xFF && !test.test(d)) return false;
        return true;
    }

    @Test
    public void panelSwitchesAndDimsTheGroupLights() throws Exception {
        MainActivity main = syncedHome();
        createGroupArea(main, "Hall");
        row(main, "Hall").findViewById(R.id.areaToggleButton).performClick();
        AlertDialog panel = latestDialog();

        panel.findViewById(R.id.lightControlSwitch).performClick();
        await(() -> lights(d -> d.on));
        SeekBar brightness = panel.findViewById(R.id.lightControlBrightness);
        brightness.setProgress(100);
        await(() -> lights(d -> d.level == 100));
        // Within a second of the last send a drag is not sent.
        brightness.setProgress(150);
        Thread.sleep(400);
        assertTrue(lights(d -> d.level == 100));

        // Cancelling the panel is what saves the states, and the idle runs that save before the
        // tables are read.
        panel.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        int saved = 0;
        for (AreaInfo area : db().getAreaList(connection().getGatewayDatabaseIndex(), connection().getAccountDatabaseIndex())) {
            if (!ByteUtils.bytesToStringWithoutNul(area.getAreaName()).equals("Hall")) continue;
            byte[] state = db().getAreaParams3(area.getDatabaseIndex());
            assertEquals(1, state[0]);
            // The stored byte is signed, so & 0xFF turns 150, held as -106, back into 150.
            assertEquals(150, state[1] & 0xFF);
            saved++;
        }
        for (Device device : db().getDevicesByGateway(connection().getGatewayDatabaseIndex())) {
            if (!device.isGroup()) continue;
            assertEquals(1, device.getDeviceParams()[0]);
            assertEquals(150, device.getDeviceParams()[1] & 0xFF);
            saved++;
        }
        // Exactly one area row named Hall and one group device must have been checked, or the
        // loops proved nothing.
        assertEquals("the area and its group", 2, saved);
    }
}
