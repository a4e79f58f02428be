/*
 * Adds two devices to the gateway, logs in and opens the bindings list from the settings rows,
 * then edits one binding for each device. For "Switch 1" it checks that the second channel control
 * is visible, picks "Light 1" and saves. It then waits for the gateway device's bindings and
 * attribute 0x25, then for BindDeviceTable, then for the list row, and checks that the editor
 * finished. The "Touch panel" edit picks "Light 2" and checks its first binding entry.
 */
package com.branotro.ilightsinv2;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.BindEditActivity;
import com.branotro.ilightsinv2.activity.BindListActivity;
import com.branotro.ilightsinv2.data.DataRecords;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.GatewayStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Binding a switch (type 5) to a light from the bindings row: SceneBindCommand (0x24) and the
 * 0xFFEE write reach the stand-in, and BindDeviceTable and the list follow its reply; a touch panel
 * (type 6) binds a light with SetChannelAddressesCommand (0x26).
 */
@RunWith(RobolectricTestRunner.class)
public class BindEditTest extends BindsTestBase {
    @Test
    public void bindsASwitchChannelToALight() throws Exception {
        GatewayStandIn.Device button = gateway.addDevice(0x0005, 1, "Switch 1", 0x0181);
        GatewayStandIn.Device panel = gateway.addDevice(0x0007, 1, "Touch panel", 0x0104);
        home("Switch 1");
        BindListActivity list = row(R.string.bindSetting, BindListActivity.class);
        RecyclerView rows = list.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        child(rows, R.id.itemBindDeviceName, "Switch 1").performClick();
        BindEditActivity editor = next(list, BindEditActivity.class);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.bindItemEditChannel2).getVisibility());

        RecyclerView targets = editor.findViewById(R.id.bindItemEditRecyclerView);
        child(targets, R.id.deviceHolderTitleView, "Light 1").performClick();
        editor.findViewById(R.id.bindItemEditSave).performClick();
        // Both conditions are polled together because the gateway receives the writes
        // asynchronously after the save.
        await(() -> button.bindings.size() == 4 && button.attributes.containsKey(0x25));
        // Only entry 1 of the four is checked to hold {0x0001, 1}; the other entries are not
        // asserted.
        assertArrayEquals(new int[]{0x0001, 1}, button.bindings.get(1));

        // The light's database index is read once, to compare against the second index of the
        // stored pair.
        int light = device("Light 1").getDatabaseIndex();
        await(() -> {
            List<DataRecords.BindPair> pairs = db().getBindDeviceList(device("Switch 1").getDatabaseIndex(), gatewayIndex);
            // Exactly one pair must exist for the switch, so a save that wrote the pair twice
            // fails the wait.
            return pairs.size() == 1 && pairs.get(0).getBindDatabaseIndex2() == light;
        });
        await(() -> {
            View r = child(rows, R.id.itemBindDeviceName, "Switch 1");
            // The row is looked up again on every poll because the list may rebind its views after
            // the table changes.
            return r != null && "Light 1".equals(((TextView) r.findViewById(R.id.itemBindBindDeviceName1)).getText().toString());
        });
        // The editor has finished itself after the save, without a back press from the test.
        assertTrue(editor.isFinishing());

        child(rows, R.id.itemBindDeviceName, "Touch panel").performClick();
        BindEditActivity panelEditor = next(list, BindEditActivity.class);
        child(panelEditor.findViewById(R.id.bindItemEditRecyclerView), R.id.deviceHolderTitleView, "Light 2").performClick();
        panelEditor.findViewById(R.id.bindItemEditSave).performClick();
        await(() -> panel.bindings.size() == 4);
        // For the panel it is entry 0 that is checked, holding {0x0002, 1}.
        assertArrayEquals(new int[]{0x0002, 1}, panel.bindings.get(0));
    }
}
