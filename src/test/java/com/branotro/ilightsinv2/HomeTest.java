/*
 * Tests the home screen's settings rows. The version row opens a screen showing "1.0". The
 * password row opens a dialog, and a matching pair of new passwords is applied by the gateway and
 * remembered on the login screen. When the gateway holds a different password, the change times
 * out. Mismatched new passwords are refused in the app before anything is sent.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.VersionInfoActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's lists and settings rows, against the gateway stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends StandInTest {
    /** Opens the settings list and taps the row at the given position. */
    private static void tapSettingRow(MainActivity main, int position) {
        // The list only exists once the settings tab has been shown, and the second idle lets the
        // row's click open its dialog or screen.
        main.findViewById(R.id.mainTabSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.fragmentRecyclerView)).getChildAt(position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void versionRowShowsTheAppVersion() {
        // An empty intent opens home without logging in, which is enough for the version row.
        MainActivity main = open(MainActivity.class, new Intent());
        tapSettingRow(main, 1);
        VersionInfoActivity version = open(VersionInfoActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("1.0", ((TextView) version.findViewById(R.id.versionInfoText)).getText().toString());
    }

    /** Fills the change-password dialog that the settings row opens and confirms it. */
    private static void changePassword(MainActivity main, String current, String next, String again) {
        tapSettingRow(main, 0);
        // The latest alert dialog is the one the password row has just opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialogOldPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.dialogNewPassword)).setText(next);
        ((EditText) dialog.findViewById(R.id.dialogNewPasswordAgain)).setText(again);
        dialog.findViewById(R.id.dialogPasswordConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordChangeIsTakenByTheGatewayOrTimesOut() throws Exception {
        MainActivity main = open(MainActivity.class, loginToHome("User", "11111111"));
        changePassword(main, "11111111", "22222222", "22222222");
        // The gateway's answer arrives asynchronously, so the test polls the latest toast until it
        // shows the success text.
        await(() -> main.getString(R.string.passwordModifySuccess).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("22222222", gateway.getAccount("User").password);
        // "Remember password" is on (first login): the login screen offers the new password.
        EditText remembered = open(LoginActivity.class, new Intent()).findViewById(R.id.loginPassword);
        assertEquals("22222222", remembered.getText().toString());

        // The gateway no longer holds the password the connection sends: no answer, then the time-out.
        gateway.addAccount("User", "33333333");
        // The current password typed here matches what the app last set, but the gateway now holds
        // 33333333, so it does not answer.
        changePassword(main, "22222222", "44444444", "44444444");
        await(() -> main.getString(R.string.modifyAccountPasswordOverTime).equals(ShadowToast.getTextOfLatestToast()));
        // The account keeps 33333333, which shows the timed-out change was never applied.
        assertEquals("33333333", gateway.getAccount("User").password);
    }

    @Test
    public void mismatchedNewPasswordsSendNothing() throws Exception {
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        changePassword(main, "00000000", "12345678", "87654321");
        // The mismatch check runs on the main thread, so the toast is there right away without
        // polling.
        assertEquals(main.getString(R.string.theTwoPasswordIsDifferent), ShadowToast.getTextOfLatestToast());
        // The half-second pause gives any request that was wrongly sent time to reach the gateway
        // before the password is checked unchanged.
        Thread.sleep(500);
        assertEquals("00000000", gateway.getAccount("Admin").password);
    }
}
