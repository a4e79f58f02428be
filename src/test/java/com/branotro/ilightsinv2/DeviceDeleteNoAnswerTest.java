/*
 * Makes the gateway drop delete requests and waits for the no-response warning. It then lets
 * deletes through before confirming that warning, so the row can only vanish through the resent
 * delete.
 */
package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** No answer to the delete: after 3 s deleteDeviceNotResponse, and closing it resends NumberPacket 0x16. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDeleteNoAnswerTest extends DeviceEditTestBase {
    @Test
    public void warnsAndResendsTheDelete() throws Exception {
        loginAndSync("Light 2");
        gateway.ignoreDeletes = true;
        DeviceEditActivity editor = openEditor("Light 2");
        editor.findViewById(R.id.deviceEditDelete).performClick();
        confirmDialog();
        String warning = editor.getString(R.string.deleteDeviceNotResponse);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The unanswered delete leaves the device's row in DeviceInfoTable.
        assertNotNull(tableDevice("Light 2"));

        gateway.ignoreDeletes = false;
        // Confirms the warning dialog, which is now the latest one shown.
        confirmDialog();
        await(() -> tableDevice("Light 2") == null);
    }
}
