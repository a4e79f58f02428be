/*
 * Takes one scene through three steps: creation, a rename with a new brightness level, and a
 * second edit that adds a timer. After each step it checks what the gateway holds and what the
 * scene tables hold. Gateway entries are byte arrays: bytes 1 and 2 are read as Light 1's address,
 * byte 5 as its level, and a first byte of 2 marks the timer's entry. The rename must replace the
 * gateway scene rather than add a second one.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.SeekBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.SceneDefaultActivity;
import com.branotro.ilightsinv2.activity.SceneEditActivity;
import com.branotro.ilightsinv2.data.DataRecords;
import com.branotro.ilightsinv2.device.Scene;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scene made on the add entry (Light 1 on) reaches the gateway and the tables; a rename keeps its member,
 * with the target level set on the member's brightness panel.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneEditTest extends SceneScreens {
    @Test
    public void sceneIsCreatedThenRenamed() throws Exception {
        MainActivity main = homeTab(R.id.mainTabScene);
        createScene(main, "Evening", "Light 1");
        GatewayStandIn.Scene onGateway = standInScene("Evening");
        assertNotNull(onGateway);
        assertEquals(1, onGateway.entries.size());
        byte[] entry = onGateway.entries.get(0);
        // The two address bytes are joined high byte first, each masked to 0..255: bytes 0x00 and
        // 0x01 give (0 << 8) | 1 = 1.
        assertEquals(1, ((entry[1] & 0xFF) << 8) | (entry[2] & 0xFF));   // Light 1's address
        assertTrue((entry[5] & 0xFF) != 0);                    // on
        Scene row = tableScene("Evening");
        // The scene table must hold exactly one member, so creating the scene stores Light 1 once.
        List<DataRecords.SceneDeviceEntry> members = db().getSceneDeviceList(row);
        assertEquals(1, members.size());

        rowMenu(main, "Evening", 0);
        SceneEditActivity edit = open(SceneEditActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Evening", ((EditText) edit.findViewById(R.id.sceneEditName)).getText().toString());
        ((EditText) edit.findViewById(R.id.sceneEditName)).setText("Night");
        edit.findViewById(R.id.sceneEditDefault).performClick();
        SceneDefaultActivity def = open(SceneDefaultActivity.class, shadowOf(edit).getNextStartedActivity());
        idle();
        // The first fragment of the default screen lists devices; the timers list is the second
        // fragment, used further down.
        Fragment devices = def.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = devices.requireView().findViewById(R.id.fragmentRecyclerView);
        row(list, "Living room").performClick();
        row(list, "Light 1").performClick();                  // the row opens its brightness panel
        AlertDialog panel = latestDialog();
        SeekBar level = panel.findViewById(R.id.lightControlBrightness);
        level.setProgress(127);
        // setProgress alone never calls onStopTrackingTouch, so the test calls the bar's listener
        // itself to make the screen store 127.
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);   // stored where released
        panel.cancel();
        def.findViewById(R.id.fragmentBottomButton).performClick();   // back to the list
        def.findViewById(R.id.fragmentBottomButton).performClick();   // save
        idle();
        edit.findViewById(R.id.sceneEditCommit).performClick();
        await(() -> homeRow(main, "Night") != null && standInScene("Night") != null);
        assertNull(standInScene("Evening"));
        assertEquals(1, standInScene("Night").entries.size());
        // The level byte is masked before comparing: 127 reads the same either way, but without
        // the mask any level above 127 would read negative.
        assertEquals(127, standInScene("Night").entries.get(0)[5] & 0xFF);
        assertEquals(1, db().getSceneDeviceList(tableScene("Night")).size());

        // The first timer (database index 1) joins beside Light 1 (database index 1): each is sent once.
        main.findViewById(R.id.mainTabTimer).performClick();
        idle();
        createTimer(main, "Morning");
        main.findViewById(R.id.mainTabScene).performClick();
        idle();
        rowMenu(main, "Night", 0);
        SceneEditActivity again = open(SceneEditActivity.class, shadowOf(main).getNextStartedActivity());
        again.findViewById(R.id.sceneEditDefault).performClick();
        SceneDefaultActivity withTimer = open(SceneDefaultActivity.class, shadowOf(again).getNextStartedActivity());
        idle();
        Fragment timers = withTimer.getSupportFragmentManager().getFragments().get(1);
        row(timers.requireView().findViewById(R.id.fragmentRecyclerView), "Morning").performClick();
        withTimer.findViewById(R.id.fragmentBottomButton).performClick();   // save
        idle();
        again.findViewById(R.id.sceneEditCommit).performClick();
        // Only the timer's entry has first byte 2, so this wait ends once the second commit has
        // reached the gateway.
        await(() -> standInScene("Night").entries.stream().anyMatch(e -> e[0] == 2));
        assertEquals(1, standInScene("Night").entries.stream().filter(e -> e[0] == 2).count());
        // Light 1's entry is found by its low address byte alone, leaving out the timer entry, so
        // a second copy of Light 1 after the re-save would fail this count.
        assertEquals(1, standInScene("Night").entries.stream().filter(e -> e[0] != 2 && e[2] == 1).count());   // Light 1 (address 1)
    }
}
