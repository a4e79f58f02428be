/*
 * Adds a panel device to the gateway, opens its screen from the bindings list, picks two lights as
 * key targets and saves, then reopens the screen and clears it. After the save, the gateway's
 * panel must hold four bindings, the first two being Light 1's and Light 2's addresses each paired
 * with 1. The binding table must hold one pair naming both lights by their database indexes, in
 * the order they were picked. After the clear, both the gateway and the table must be empty.
 */
package com.branotro.ilightsinv2;

import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.BindListActivity;
import com.branotro.ilightsinv2.activity.SceneInputActivity;
import com.branotro.ilightsinv2.data.DataRecords;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/** A six-scene panel from the bindings row: its keys set to two lights (SetChannelAddressesCommand 0x26), then cleared. */
@RunWith(RobolectricTestRunner.class)
public class SceneInputTest extends BindsTestBase {
    /** Taps the panel's row of the bindings list, which opens its screen. */
    private SceneInputActivity openPanel(BindListActivity list) {
        // The panel row is matched by its name view inside the bindings list, so it must carry the
        // name given to addDevice.
        child(list.findViewById(R.id.baseRecyclerToolbarRecyclerView), R.id.itemBindDeviceName, "Panel 1").performClick();
        return next(list, SceneInputActivity.class);
    }

    @Test
    public void setsAndClearsThePanelTargets() throws Exception {
        GatewayStandIn.Device panel = gateway.addDevice(0x0006, 1, "Panel 1", 0x0004);
        home("Panel 1");
        BindListActivity list = row(R.string.bindSetting, BindListActivity.class);
        SceneInputActivity input = openPanel(list);
        RecyclerView targets = input.findViewById(R.id.sceneInputRecyclerView);
        child(targets, R.id.deviceHolderTitleView, "Light 1").performClick();
        child(targets, R.id.deviceHolderTitleView, "Light 2").performClick();
        input.findViewById(R.id.sceneInputSave).performClick();
        await(() -> panel.bindings.size() == 4);
        assertArrayEquals(new int[]{0x0001, 1}, panel.bindings.get(0));
        assertArrayEquals(new int[]{0x0002, 1}, panel.bindings.get(1));
        // The indexes are read once before the wait, and the lambda compares against these fixed
        // values.
        int light1 = device("Light 1").getDatabaseIndex(), light2 = device("Light 2").getDatabaseIndex();
        await(() -> {
            List<DataRecords.BindPair> pairs = db().getBindDeviceList(device("Panel 1").getDatabaseIndex(), gatewayIndex);
            return pairs.size() == 1 && pairs.get(0).getBindDatabaseIndex1() == light1 && pairs.get(0).getBindDatabaseIndex2() == light2;
        });
        // A successful save closes the panel screen.
        assertTrue(input.isFinishing());

        // The bindings list stays open, so the same list is tapped again to reach a fresh panel
        // screen.
        openPanel(list).findViewById(R.id.sceneInputClear).performClick();
        await(() -> panel.bindings.isEmpty()
                && db().getBindDeviceList(device("Panel 1").getDatabaseIndex(), gatewayIndex).isEmpty());
    }
}
