/*
 * Sets the first light's firmware fields only after the sync, so the editor's own read on open
 * must carry them into DeviceInfoTable. A rename to a name another device holds is refused with a
 * toast and leaves the gateway unchanged. A free name reaches both the gateway device and the
 * table.
 */
package com.branotro.ilightsinv2;

import android.widget.EditText;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import com.branotro.ilightsinv2.util.ByteUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;

/** On open the screen reads the device's firmware (cluster 0x0019); a rename is unique and reaches stand-in and table. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRenameTest extends DeviceEditTestBase {
    @Test
    public void readsTheFirmwareAndRenamesOnlyToAFreeName() throws Exception {
        loginAndSync("Light 1");
        GatewayStandIn.Device light = gateway.getDevices().get(0);
        light.factoryId = 0x1234;
        light.firmwareId = 0x0042;
        light.version = 5;
        DeviceEditActivity editor = openEditor("Light 1");
        await(() -> ByteUtils.bytesToIntBigEndian(tableDevice("Light 1").getDeviceVersion()) == 5);
        TextView version = editor.findViewById(R.id.deviceEditVersionText);
        // The version text shows the four version bytes in hex, so version 5 reads "00 00 00 05".
        await(() -> "00 00 00 05".equals(version.getText().toString().trim()));
        assertEquals(0x1234, ByteUtils.bytesToShort(tableDevice("Light 1").getFactoryID()));

        EditText name = editor.findViewById(R.id.deviceEditDeviceName);
        // Light 2 is the gateway's other device, so this name is taken.
        name.setText("Light 2");
        editor.findViewById(R.id.deviceEditSave).performClick();
        await(() -> editor.getString(R.string.name_already_exists).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Light 1", light.name);

        name.setText("Hall");
        editor.findViewById(R.id.deviceEditSave).performClick();
        await(() -> "Hall".equals(light.name) && tableDevice("Hall") != null);
    }
}
