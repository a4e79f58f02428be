/*
 * Drives a colour light added to "Living room" from the area's device list. The test sets
 * brightness, colour temperature and x/y colour in its control panel and waits for each value to
 * reach the gateway object. After the panel is closed, the row shows the reported level, and its
 * switch turns the light off. A second test checks a plain light's brightness bar.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.AreaDeviceListActivity;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.view.ColorPickerView;
import com.branotro.ilightsinv2.view.FixIOSSwitch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** A colour light from the area's list: on/off (the row's switch), brightness, colour temperature and x/y colour. */
@RunWith(RobolectricTestRunner.class)
public class LightControlTest extends LightScreens {
    @Test
    public void panelSetsTheLightAndTheListShowsTheReport() throws Exception {
        // The gateway object gets a device named "Colour 1"; openArea syncs it into the app.
        GatewayStandIn.Device light = gateway.addDevice(0x0010, 1, "Colour 1", 0x0210);
        AreaDeviceListActivity list = openArea(light);
        AlertDialog panel = openPanel(list, light);

        drag(panel.findViewById(R.id.lightControlBrightness), 100);
        // Sends are asynchronous, so the test polls until the light's level reads 100.
        await(() -> light.level == 100);

        SeekBar colorTemp = panel.findViewById(R.id.lightControlColorTemp);
        colorTemp.setProgress(50);
        // The panel sends on release, so the stop listener is called after setProgress; progress
        // 50 must leave the light at colorTemp 262.
        shadowOf(colorTemp).getOnSeekBarChangeListener().onStopTrackingTouch(colorTemp);
        await(() -> light.colorTemp == 262);

        ColorPickerView picker = panel.findViewById(R.id.lightControlColorPicker);
        // A move per poll: the first two only paint the circle, and sends are throttled.
        await(() -> picker.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 30, 10, 0))
                && light.colorX > 0 && light.colorY > 0 && light.colorTemp == 0);

        panel.cancel();
        // After the panel closes, the row's value must match the app's percent formatting of level
        // 100.
        await(() -> ((TextView) deviceRow(list, "Colour 1").findViewById(R.id.deviceHolderValueText)).getText().toString()
                .equals(ByteUtils.toPercentString((byte) 100)));
        View row = deviceRow(list, "Colour 1");
        assertNotNull(((ImageView) row.findViewById(R.id.deviceHolderIconView)).getDrawable());
        assertEquals(View.VISIBLE, row.findViewById(R.id.deviceHolderSwitchView).getVisibility());
        // The switch click must turn the light off and leave the refetched row's switch unchecked.
        row.findViewById(R.id.deviceHolderSwitchView).performClick();
        await(() -> !light.on && !((FixIOSSwitch) deviceRow(list, "Colour 1").findViewById(R.id.deviceHolderSwitchView)).isCheck());
    }

    /** A plain light's panel: a drag sends the level where it is let go. */
    @Test
    public void plainLightPanelSendsTheReleasedLevel() throws Exception {
        // A different device and name give the panel without colour controls, but the brightness
        // bar works the same way.
        GatewayStandIn.Device light = gateway.addDevice(0x0011, 1, "Dim 1", 0x0101);
        AreaDeviceListActivity list = openArea(light);
        drag(openPanel(list, light).findViewById(R.id.lightControlBrightness), 100);
        await(() -> light.level == 100);
    }
}
