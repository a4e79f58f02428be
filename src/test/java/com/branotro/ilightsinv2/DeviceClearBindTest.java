package com.branotro.ilightsinv2;

import android.view.View;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import com.branotro.ilightsinv2.device.Device;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J24: clearing a switch's bindings (type 5: SceneBindCommand 0x24) clears them in the stand-in and in BindDeviceTable. */
@RunWith(RobolectricTestRunner.class)
public class DeviceClearBindTest extends DeviceEditTestBase {
    @Test
    public void clearsTheBindings() throws Exception {
        GatewayStandIn.Device button = gateway.addDevice(0x0005, 1, "Switch 1", 0x0181);
        button.bindings.add(new int[]{0x0001, 1});
        loginAndSync("Switch 1");
        Device sw = tableDevice("Switch 1");
        db().insertBindDevice(sw.getDatabaseIndex(), gatewayIndex, (byte) 1, 0,
                sw.getDatabaseIndex(), tableDevice("Light 1").getDatabaseIndex(), 0, 0);
        assertEquals(1, db().getBindDeviceList(sw.getDatabaseIndex(), gatewayIndex).size());

        DeviceEditActivity editor = openEditor("Switch 1");
        View clear = editor.findViewById(R.id.deviceEditClearBind);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        confirmDialog();
        assertFalse(clear.isEnabled());
        await(() -> button.bindings.isEmpty() && db().getBindDeviceList(sw.getDatabaseIndex(), gatewayIndex).isEmpty());
    }
}
