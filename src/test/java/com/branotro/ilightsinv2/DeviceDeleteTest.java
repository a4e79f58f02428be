/*
 * Runs the delete twice on one editor. Declined, the screen stays open and both the table row and
 * the gateway device remain. Confirmed, both disappear and no warning dialog is showing once the
 * wait has passed.
 */
package com.branotro.ilightsinv2;

import android.os.Looper;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A declined delete keeps the device; a confirmed one: the gateway drops it and reports it, the table follows and the 3 s check stays quiet. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDeleteTest extends DeviceEditTestBase {
    @Test
    public void deletesTheDevice() throws Exception {
        loginAndSync("Light 2");
        DeviceEditActivity editor = openEditor("Light 2");
        editor.findViewById(R.id.deviceEditDelete).performClick();
        declineDialog();
        assertFalse(editor.isFinishing() || ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(tableDevice("Light 2") != null && gateway.getDevices().stream().anyMatch(d -> d.name.equals("Light 2")));
        editor.findViewById(R.id.deviceEditDelete).performClick();
        confirmDialog();
        await(() -> tableDevice("Light 2") == null);
        assertTrue(gateway.getDevices().stream().noneMatch(d -> d.name.equals("Light 2")));
        // Clears Robolectric's record of dialogs, so any dialog found below was shown after the
        // delete finished.
        ShadowDialog.reset();
        // Sleeps past the 3 s check in real time, then idles the main looper 100 ms so any work
        // the check posted runs before the dialog is inspected.
        Thread.sleep(3500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null
                || !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Only the chosen device is removed; Light 1 keeps its row.
        assertNotEquals(null, tableDevice("Light 1"));
    }
}
