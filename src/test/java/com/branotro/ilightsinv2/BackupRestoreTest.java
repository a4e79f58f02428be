/*
 * Runs a full backup round trip through the screens. After a login and a sync, the account's area
 * list holds one area. The backup screen then exports the database into a new folder under
 * external storage, and the area table is emptied. A first import fails because the folder also
 * holds a subfolder, and it leaves the tables untouched. A second import, once that subfolder is
 * gone, restores the area and the deleted gateway row. Closing the backup screen must post four
 * data-changed events in a fixed order, which Events records.
 */
package com.branotro.ilightsinv2;

import android.app.Activity;
import android.os.Environment;
import com.branotro.ilightsinv2.activity.BackUpDataActivity;
import com.branotro.ilightsinv2.activity.FilePickerActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.AreaInfo;
import com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent;
import com.branotro.ilightsinv2.message.PlaceholderMessage;
import com.branotro.ilightsinv2.message.DataRestoredEvent;
import com.branotro.ilightsinv2.message.PositionSpecRefreshMessage;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From the home: export the data to a folder, change a table, import the backup: the table is as exported and the connected gateway written back. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest extends BackupScreens {
    /** The data-changed events the backup screen posts as it closes. */
    public static class Events {
        /**
         * Names are appended in delivery order, so the final assertion also checks the order in
         * which the events were posted.
         */
        public final List<String> got = new ArrayList<>();
        @Subscribe public void on(PlaceholderMessage m) { got.add("Placeholder"); }
        @Subscribe public void on(DataRestoredEvent m) { got.add("DataRestored"); }
        @Subscribe public void on(SceneTimerListUpdateEvent m) { got.add("SceneTimerListUpdate"); }
        @Subscribe public void on(PositionSpecRefreshMessage m) { got.add("PositionSpecRefresh"); }
    }

    /**
     * Reads the areas stored under the connection's gateway and account indexes and decodes each
     * stored name with ByteUtils, so the test compares plain strings such as "Living room".
     */
    private static List<String> areaNames(DatabaseHelper db, GatewayConnection connection) {
        List<String> names = new ArrayList<>();
        for (AreaInfo area : db.getAreaList(connection.getGatewayDatabaseIndex(), connection.getAccountDatabaseIndex())) {
            names.add(ByteUtils.bytesToStringWithoutNul(area.getAreaName()));
        }
        return names;
    }

    @Test
    public void exportThenImportBringsTheTableBack() throws Exception {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        // The sync fills the tables from the gateway; without it the area list read just below
        // would be empty.
        DeviceScanTest.sync(main);
        DatabaseHelper db = ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
        GatewayConnection connection = GatewayManager.getInstance().getGateways(false).get(0);
        assertEquals(List.of("Living room"), areaNames(db, connection));

        tapBackupRow(main);
        ActivityController<BackUpDataActivity> screen = openBackup(shadowOf(main).getNextStartedActivity());
        BackUpDataActivity backup = screen.get();

        // The backup lacks the connected gateway's row: the import writes it back.
        db.getDb().delete("GatewayInfoTable", null, null);
        // SQLiteDatabase.delete with a null where clause removes every row, so the connected
        // gateway is missing from the table when the export writes the backup.
        assertFalse(db.hasGateway(connection.getGatewayInfo()));

        // Export: the picker shows external storage; its folder is chosen.
        File root = Environment.getExternalStorageDirectory();
        FilePickerActivity picker = openPicker(backup, R.id.export_data);
        picker.findViewById(R.id.filePickerChoose).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        returnResult(backup, picker);
        // The export creates one folder whose name is four digits followed by five dash-separated
        // two-digit groups; exactly one such folder must appear, holding a non-empty database
        // file.
        File[] folders = root.listFiles(f -> f.getName().matches("\\d{4}(-\\d\\d){5}"));
        assertEquals(1, folders.length);
        assertTrue(new File(folders[0], "iLightsInPro.db").length() > 0);

        // Emptying the area table after the export makes the import's effect visible: only a
        // restore can bring "Living room" back.
        db.getDb().delete("AreaInfoTable", null, null);
        assertEquals(List.of(), areaNames(db, connection));

        // A folder beside the backup's files can't be copied: the import fails and the data stays as it was.
        File folder = new File(folders[0], "photos");
        // mkdir returns true only when the folder is newly made, so the backup folder held no such
        // entry before.
        assertTrue(folder.mkdir());
        picker = openPicker(backup, R.id.import_data);
        tapEntry(picker, folders[0].getName() + "/");
        tapEntry(picker, "iLightsInPro.db");
        returnResult(backup, picker);
        assertEquals(backup.getString(R.string.importDataFail), ShadowToast.getTextOfLatestToast());
        // After the failed import the app's own database file is still in place and the area table
        // is still empty.
        assertTrue(backup.getDatabasePath("iLightsInPro.db").exists());
        assertEquals(List.of(), areaNames(db, connection));
        // Removing the subfolder is what lets the next import of the same folder succeed.
        assertTrue(folder.delete());

        // Import: into the backup's folder, then its database file.
        picker = openPicker(backup, R.id.import_data);
        // In import mode the picker hides its choose button, so the folder itself can't be picked;
        // the database file inside it is tapped instead.
        assertEquals(android.view.View.GONE, picker.findViewById(R.id.filePickerChoose).getVisibility());
        tapEntry(picker, folders[0].getName() + "/");
        tapEntry(picker, "iLightsInPro.db");
        returnResult(backup, picker);
        assertEquals(backup.getString(R.string.importDataSuccess), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Living room"), areaNames(db, connection));
        assertTrue(db.hasGateway(connection.getGatewayInfo()));

        Events events = new Events();
        EventBus.getDefault().register(events);
        // Destroying the backup screen posts its events. The listener is registered only around
        // this call, so nothing posted earlier in the test is counted.
        screen.pause().stop().destroy();
        EventBus.getDefault().unregister(events);
        assertEquals(List.of("Placeholder", "DataRestored", "SceneTimerListUpdate", "PositionSpecRefresh"), events.got);
    }
}
