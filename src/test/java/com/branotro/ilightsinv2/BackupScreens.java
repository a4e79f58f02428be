/*
 * Helpers for the backup tests, built on Robolectric controllers and shadows. openBackup and
 * tapBackupRow reach the backup screen. openPicker and returnResult work as a pair around each
 * file picker: the first peeks at the request the button started and opens the picker from its
 * intent, and the second takes that same request off the queue and delivers the picker's result to
 * the backup screen. The main looper is idled after taps so that posted work and list layout
 * finish before views are read.
 */
package com.branotro.ilightsinv2;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.BackUpDataActivity;
import com.branotro.ilightsinv2.activity.FilePickerActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** Helpers: the backup screen (closed by the test, which posts its events), its file picker and the picker's rows. */
public abstract class BackupScreens extends StandInTest {
    protected static ActivityController<BackUpDataActivity> openBackup(Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is returned
        // so a test can later drive pause, stop and destroy itself.
        return Robolectric.buildActivity(BackUpDataActivity.class, intent).setup();
    }

    /** Taps the home's last settings row, the backup one. */
    protected static void tapBackupRow(MainActivity main) {
        main.findViewById(R.id.mainTabSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.fragmentRecyclerView);
        // Scrolls to the last item so that its row is attached; the loop below only searches
        // attached children.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        // Advances the looper clock by 100 ms so that work posted with a delay runs before the
        // children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.settingTitle);
            if (main.getString(R.string.backUpData).equals(title.getText().toString())) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        // Fails the test when no attached row carries the backup title, instead of returning
        // without a click.
        throw new AssertionError("no backup row");
    }

    /** Taps the export or import button and opens the picker it starts. */
    protected FilePickerActivity openPicker(BackUpDataActivity backup, int buttonId) {
        backup.findViewById(buttonId).performClick();
        // peek leaves the request queued, so returnResult can take the same one later. Every
        // openPicker must therefore be followed by returnResult, or the next openPicker sees the
        // old request.
        ShadowActivity.IntentForResult started = shadowOf(backup).peekNextStartedActivityForResult();
        return open(FilePickerActivity.class, started.intent);
    }

    /** Hands the picker's result back to the backup screen. */
    protected static void returnResult(BackUpDataActivity backup, FilePickerActivity picker) {
        ShadowActivity.IntentForResult started = shadowOf(backup).getNextStartedActivityForResult();
        // The request is matched through its started intent, and the picker's code and data are
        // forwarded as they stand, including a cancelled result.
        shadowOf(backup).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the picker's row with this name. */
    protected static void tapEntry(FilePickerActivity picker, String name) {
        // Waits 100 ms of looper time first, so the list from the previous tap or from opening is
        // laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = picker.findViewById(R.id.filePickerList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row is cast to Button, so a list whose rows are other views throws
            // ClassCastException here.
            Button row = (Button) list.getChildAt(i);
            if (row.getText().toString().equals(name)) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + name);
    }
}
