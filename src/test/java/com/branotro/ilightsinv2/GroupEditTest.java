/*
 * Builds groups through GroupEditActivity the way a user would. pickGateway runs
 * GatewaySelectedActivity and hands its result back by hand, and pickLights runs
 * DeviceSelectActivity. After each commit the test awaits both the editor finishing and the
 * group's two member rows in the app's tables. It then compares the GatewayStandIn's group table,
 * device names and membership lists.
 */
package com.branotro.ilightsinv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.branotro.ilightsinv2.activity.DeviceSelectActivity;
import com.branotro.ilightsinv2.activity.GatewaySelectedActivity;
import com.branotro.ilightsinv2.activity.GroupEditActivity;
import com.branotro.ilightsinv2.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import standin.GatewayStandIn;

/** A new group with a name, a gateway and two members; a name already used is refused, a cancelled type picker drops the members. */
@RunWith(RobolectricTestRunner.class)
public class GroupEditTest extends GroupsTestBase {
    @Test
    public void createsAGroupAndRefusesADuplicateName() throws Exception {
        syncedHome();
        GroupEditActivity edit = open(GroupEditActivity.class, tapSetting(R.string.groupsAdd));

        // gateway through the picker
        pickGateway(edit);

        // Light 1 and Light 2 through the device picker; cancelling the type picker drops them, so they are picked again
        ((EditText) edit.findViewById(R.id.groupEditName)).setText("Group 1");
        pickLights(edit);
        edit.findViewById(R.id.groupEditTypeLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // pickLights asserts a count of 2, which this second call passes only if the cancelled
        // type picker really emptied the selection.
        pickLights(edit);

        // the name of the synced group is refused
        edit.findViewById(R.id.groupEditCommit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The name "Group 1" already exists from the sync, so the commit is refused with a toast
        // and the gateway still holds one group.
        assertEquals(edit.getString(R.string.msg_name_duplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(1, gateway.getGroups().size());

        ((EditText) edit.findViewById(R.id.groupEditName)).setText("Kitchen");
        edit.findViewById(R.id.groupEditCommit).performClick();
        // Two separate awaits are needed because the editor can close before the member rows are
        // written.
        await(() -> edit.isFinishing());
        await(() -> group("Kitchen") != null && db().getGroupDevicesByGroup(group("Kitchen").getDatabaseIndex()).size() == 2);

        Device kitchen = group("Kitchen");
        // The two address bytes are joined big-endian, each masked with 0xFF so a high byte does
        // not sign-extend: 0x80 and 0x05 give 0x8005, which is 32773. The result is matched
        // against the gateway's group addresses below.
        int address = ((kitchen.getDeviceAddress()[0] & 0xFF) << 8) | (kitchen.getDeviceAddress()[1] & 0xFF);
        GatewayStandIn.Group stored = null;
        // If no gateway group carries that address, stored stays null and the next line fails with
        // a NullPointerException.
        for (GatewayStandIn.Group g : gateway.getGroups()) if (g.address == address) stored = g;
        assertEquals(2, stored.members.size());
        // Both membership lists queried on the gateway must hold the new address, beyond the
        // group's own member list.
        assertTrue(gateway.getDeviceGroups(1, 1).contains(address) && gateway.getDeviceGroups(2, 1).contains(address));
        List<String> names = new ArrayList<>();
        // The new group must also appear on the gateway as a device entry under its name.
        for (GatewayStandIn.Device d : gateway.getDevices()) names.add(d.name);
        assertTrue(names.contains("Kitchen"));
        // The app's first member row for the group must resolve to the device named Light 1.
        assertEquals("Light 1", name(db().getDeviceByIndex(
                db().getGroupDevicesByGroup(kitchen.getDatabaseIndex()).get(0).getDeviceDatabaseIndex()).getDeviceName()));

        // a commit before any device is picked is refused; the commit after picking creates the group once
        GroupEditActivity hall = open(GroupEditActivity.class, tapSetting(R.string.groupsAdd));
        pickGateway(hall);
        ((EditText) hall.findViewById(R.id.groupEditName)).setText("Hall");
        // A commit with a name and a gateway but no device is refused with a toast.
        hall.findViewById(R.id.groupEditCommit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hall.getString(R.string.groupMustContainOneDevice), ShadowToast.getTextOfLatestToast());
        pickLights(hall);
        hall.findViewById(R.id.groupEditCommit).performClick();
        // the progress counts the group record, the two lights and the member table: the refused commit adds no step
        ProgressBar steps = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.dialogGroupEditProgressBar);
        // Read right after the commit, while the progress dialog is the latest: 1 group record + 2
        // lights + 1 member table = 4.
        assertEquals(4, steps.getMax());
        await(() -> hall.isFinishing());
        await(() -> group("Hall") != null && db().getGroupDevicesByGroup(group("Hall").getDatabaseIndex()).size() == 2);
        // Group 1, Kitchen and Hall make three groups on the gateway.
        assertEquals(3, gateway.getGroups().size());
    }

    /** Picks the stand-in's gateway through the gateway picker. */
    private void pickGateway(GroupEditActivity edit) {
        edit.findViewById(R.id.groupEditSelectGateway).performClick();
        // The editor starts the picker for a result, which Robolectric does not deliver on its
        // own. The picker's result code and intent are therefore passed back through
        // receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        GatewaySelectedActivity picker = open(GatewaySelectedActivity.class, pick.intent);
        // Idling binds the picker's rows before the first one is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) picker.findViewById(R.id.baseRecyclerToolbarRecyclerView)).getChildAt(0).performClick();
        shadowOf(edit).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Taps Light 1 and Light 2 in the device picker, which counts 2 only if none was chosen before, and saves. */
    private void pickLights(GroupEditActivity edit) {
        edit.findViewById(R.id.groupEditSelectDevice).performClick();
        DeviceSelectActivity select = open(DeviceSelectActivity.class, shadowOf(edit).getNextStartedActivity());
        RecyclerView devices = select.findViewById(R.id.deviceSelectRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < devices.getChildCount(); i++) {
            TextView name = devices.getChildAt(i).findViewById(R.id.itemDeviceSelectName);
            // Only rows whose name contains "Light " are tapped; every other row is left
            // unselected.
            if (name.getText().toString().contains("Light ")) devices.getChildAt(i).performClick();
        }
        assertEquals("2", ((TextView) select.findViewById(R.id.deviceSelectedNumber)).getText().toString());
        select.findViewById(R.id.deviceSelectSaveButton).performClick();
    }
}
