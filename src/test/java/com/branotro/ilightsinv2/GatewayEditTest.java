/*
 * Opens the gateway edit screen and checks the MAC, port and PAN id it shows. It then picks the
 * third colour-temperature option and waits for both the gateway and the label to change. A name
 * over 24 bytes must be refused with a toast. A short name with a power entry of 120 must reach
 * the gateway as its name and 12 tenths, and also reach the gateways table's name. The colour
 * range is checked once more at the end to show that saving kept it.
 */
package com.branotro.ilightsinv2;

import android.widget.EditText;
import com.branotro.ilightsinv2.util.ByteUtils;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.viewholder.DeviceHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The gateway's info; colour-temperature range; rename (24 bytes at most) with the power rating. */
@RunWith(RobolectricTestRunner.class)
public class GatewayEditTest extends GatewayScreens {
    private static String text(GatewayEditActivity edit, int id) {
        return ((TextView) edit.findViewById(id)).getText().toString();
    }

    @Test
    public void infoRangeAndRenameReachTheGatewayAndTheTable() throws Exception {
        GatewayEditActivity edit = openGatewayEdit();
        // Trimmed and upper-cased, so the screen's spacing and letter case don't matter.
        assertEquals("02 53 49 47 E6 1B", text(edit, R.id.gatewayEditMacAddress).trim().toUpperCase());
        assertEquals("58907", text(edit, R.id.gatewayEditPort));
        // The PAN id shown equals the port number for this gateway.
        assertEquals("58907", text(edit, R.id.gatewayPanId));

        edit.findViewById(R.id.gatewayTemperatureRangeLayout).performClick();
        ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(2).performClick();
        await(() -> gateway.colorRange == 2 && "3000k-6000k".equals(text(edit, R.id.gatewayTemperatureRange)));

        ((EditText) edit.findViewById(R.id.groupEditName)).setText("A name that is longer than 24 bytes");
        edit.findViewById(R.id.gatewayEditSave).performClick();
        // Only the refusal toast is checked for the long name.
        assertEquals(edit.getString(R.string.group_long_name), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.groupEditName)).setText("Hall");
        ((EditText) edit.findViewById(R.id.gatewaySetDevicePowerEd)).setText("120");
        edit.findViewById(R.id.gatewayEditSave).performClick();
        // Waits for all three at once: the gateway's name, its power, and the name stored in the
        // gateways table.
        await(() -> "Hall".equals(gateway.getGatewayName()) && gateway.powerTenths == 12
                && "Hall".equals(ByteUtils.bytesToString(database().getAllGateways().get(0).gatewayName)));
        assertEquals(2, gateway.colorRange);
    }
}
