/*
 * Checks the area device lists. Living room's rows must settle on off once their state reads
 * return. A new area holding Group 1 lists the group, and the group's arrow opens its members
 * Light 1 and Light 2 under the title Group 1. Last, an area holding Group 1 and both lights must
 * show each light's own state, and switching Light 2 must leave Light 1 on.
 */
package com.branotro.ilightsinv2;

import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.AreaDeviceListActivity;
import com.branotro.ilightsinv2.activity.AreaDeviceListDevInGroupActivity;
import com.branotro.ilightsinv2.activity.AreaEditActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.view.FixIOSSwitch;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An area's row lists its devices; a group's arrow there lists the group's members. Each row shows its light's state. */
@RunWith(RobolectricTestRunner.class)
public class AreaDevicesTest extends LightScreens {
    @Test
    public void rowListsTheMembersOfTheAreasGroup() throws Exception {
        MainActivity main = syncedHome();
        // The stand-in answers each row's state read with off; until then a row shows its device as on.
        row(main, "Living room").performClick();
        // open starts the activity from the intent the row click queued.
        AreaDeviceListActivity livingRoom = open(AreaDeviceListActivity.class, shadowOf(main).getNextStartedActivity());
        awaitOff(livingRoom, "Light 1");
        awaitOff(livingRoom, "Light 2");
        createGroupArea(main, "Hall");
        row(main, "Hall").performClick();
        AreaDeviceListActivity area = open(AreaDeviceListActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) area.findViewById(R.id.baseRecyclerToolbarRecyclerView)).getChildAt(0).findViewById(R.id.deviceHolderArrowView).performClick();
        AreaDeviceListDevInGroupActivity members = open(AreaDeviceListDevInGroupActivity.class, shadowOf(area).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = members.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceHolderTitleView)).getText().toString());
        }
        // List.of fixes the order, so the members must appear as Light 1 then Light 2.
        assertEquals(List.of("Light 1", "Light 2"), names);
        assertEquals("Group 1", ((TextView) members.findViewById(R.id.includeToolbarTitle)).getText().toString());

        // An area of a group and its lights: the group's read switches none of them, so each row shows the stand-in's state.
        GatewayStandIn.Device light1 = gateway.getDevices().get(0), light2 = gateway.getDevices().get(1);
        light1.on = true;
        AreaEditActivity edit = openAdd(main);
        pickDevices(edit, "Group 1", light1.name, light2.name);
        save(main, edit, "Porch");
        row(main, "Porch").performClick();
        AreaDeviceListActivity porch = open(AreaDeviceListActivity.class, shadowOf(main).getNextStartedActivity());
        // The wait for Light 2 to show off ensures that the state reads have finished before the
        // switch tap.
        awaitOff(porch, light2.name);
        deviceRow(porch, light2.name).findViewById(R.id.deviceHolderSwitchView).performClick();   // sent after the reads
        await(() -> light2.on);
        // Light 1 staying on, with its row checked, shows that neither the group's read nor Light
        // 2's switch changed it.
        assertTrue(light1.on && ((FixIOSSwitch) deviceRow(porch, light1.name).findViewById(R.id.deviceHolderSwitchView)).isCheck());
    }
}
