/*
 * Opens the backup screen with an empty intent, then starts the file picker from both the export
 * and the import button, leaves it with back and hands its cancelled result to the backup screen.
 * Beforehand it records the external storage listing and the application's database handle.
 * Afterwards it checks that neither changed and that no toast appeared.
 */
package com.branotro.ilightsinv2;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import com.branotro.ilightsinv2.activity.BackUpDataActivity;
import com.branotro.ilightsinv2.activity.FilePickerActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import java.io.File;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** A picker left without a choice (back) exports and imports nothing. */
@RunWith(RobolectricTestRunner.class)
public class BackupCancelTest extends BackupScreens {
    @Test
    public void pickerLeftWithoutAChoiceChangesNothing() {
        BackUpDataActivity backup = openBackup(new Intent()).get();
        // Kept to compare by identity with assertSame at the end, so replacing the handle fails
        // the test, not only a change to its rows.
        SQLiteDatabase before = ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper.getDb();
        File root = Environment.getExternalStorageDirectory();
        // File.list returns null for a missing directory, and Arrays.toString renders that as
        // "null", so a folder appearing where none existed still fails the final comparison.
        String[] entries = root.list();

        for (int button : new int[]{R.id.export_data, R.id.import_data}) {
            FilePickerActivity picker = openPicker(backup, button);
            picker.getOnBackPressedDispatcher().onBackPressed();
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
            // returnResult takes the queued request off the backup screen, so openPicker on the
            // next pass finds the request of the second button, not the first.
            returnResult(backup, picker);
        }
        assertEquals(Arrays.toString(entries), Arrays.toString(root.list()));
        assertSame(before, ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper.getDb());
        // Null means no toast was shown at any point in this test, whether a success or an error
        // message.
        assertNull(ShadowToast.getLatestToast());
    }
}
