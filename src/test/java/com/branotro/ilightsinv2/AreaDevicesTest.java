package com.branotro.ilightsinv2;

import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.AreaDeviceListDevInGroupActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J44: a tap on an area's row lists the members of its group; an area without groups says so. */
@RunWith(RobolectricTestRunner.class)
public class AreaDevicesTest extends AreaScreens {
    @Test
    public void rowListsTheMembersOfTheAreasGroup() throws Exception {
        MainActivity main = syncedHome();
        row(main, "Living room").performClick();
        assertEquals(main.getString(R.string.areaNoGroup), ShadowToast.getTextOfLatestToast());

        createGroupArea(main, "Hall");
        row(main, "Hall").performClick();
        AreaDeviceListDevInGroupActivity members = open(AreaDeviceListDevInGroupActivity.class, shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = members.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.deviceHolderTitleView)).getText().toString());
        }
        assertEquals(List.of("Light 1", "Light 2"), names);
        assertEquals("Group 1", ((TextView) members.findViewById(R.id.includeToolbarTitle)).getText().toString());
    }
}
