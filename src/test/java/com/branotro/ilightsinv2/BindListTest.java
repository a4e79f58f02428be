/*
 * Adds a switch to the gateway, logs in and opens the bindings list. It first checks which devices
 * are listed and that the row shows no target. It then writes bindings straight into the database
 * through saveBindDevice and posts BindListUpdateEvent, waiting each time for the row to show the
 * new target name. Last, it checks that the table holds both bindings and that a tap passes the
 * switch's database index to the editor.
 */
package com.branotro.ilightsinv2;

import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.BindEditActivity;
import com.branotro.ilightsinv2.activity.BindListActivity;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.message.BindListUpdateEvent;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The bindings row lists bindable devices (not lights) with their targets, refreshed on BindListUpdateEvent; a tap opens the editor. */
@RunWith(RobolectricTestRunner.class)
public class BindListTest extends BindsTestBase {
    @Test
    public void listsBindableDevicesWithTheirTargets() throws Exception {
        gateway.addDevice(0x0005, 1, "Switch 1", 0x0181);
        home("Switch 1");
        BindListActivity list = row(R.string.bindSetting, BindListActivity.class);
        RecyclerView rows = list.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        View row = child(rows, R.id.itemBindDeviceName, "Switch 1");
        assertNotNull(row);
        assertNull(child(rows, R.id.itemBindDeviceName, "Light 1"));
        // Before any binding exists, the first target name view is GONE rather than showing empty
        // text.
        assertEquals(View.GONE, row.findViewById(R.id.itemBindBindDeviceName1).getVisibility());

        Device sw = device("Switch 1");
        // Written to the table directly, bypassing the editor; the list picks it up only after the
        // event below.
        db().saveBindDevice(sw.getDatabaseIndex(), gatewayIndex, (byte) 0, (byte) 0,
                0, device("Light 1").getDatabaseIndex(), 0, 0);
        EventBus.getDefault().post(new BindListUpdateEvent());
        await(() -> {
            View r = child(rows, R.id.itemBindDeviceName, "Switch 1");
            return r != null && "Light 1".equals(((TextView) r.findViewById(R.id.itemBindBindDeviceName1)).getText().toString());
        });

        // A binding on channel 1 stays in the table and on the list through two refreshes.
        db().saveBindDevice(sw.getDatabaseIndex(), gatewayIndex, (byte) 0, (byte) 1,
                0, device("Light 2").getDatabaseIndex(), 0, 0);
        EventBus.getDefault().post(new BindListUpdateEvent());
        // Two events back to back. The wait below reads the second name slot once both refreshes
        // have been posted.
        EventBus.getDefault().post(new BindListUpdateEvent());
        await(() -> {
            View r = child(rows, R.id.itemBindDeviceName, "Switch 1");
            TextView second = r == null ? null : r.findViewById(R.id.itemBindBindDeviceName2);
            return second != null && second.getVisibility() == View.VISIBLE && "Light 2".equals(second.getText().toString());
        });
        // Two rows, one per channel: the second save adds a row and does not replace the first.
        assertEquals(2, db().getBindDeviceList(sw.getDatabaseIndex(), gatewayIndex).size());

        child(rows, R.id.itemBindDeviceName, "Switch 1").performClick();
        BindEditActivity editor = next(list, BindEditActivity.class);
        // The editor receives the switch through the "BindDeviceDatabaseIndex" extra; the default
        // -1 would show the extra was missing.
        assertEquals(sw.getDatabaseIndex(), editor.getIntent().getIntExtra("BindDeviceDatabaseIndex", -1));
    }
}
