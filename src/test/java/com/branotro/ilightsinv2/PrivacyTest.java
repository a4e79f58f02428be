/*
 * Under the "zh" locale, first use of LoginActivity shows the privacy dialog. Its link opens
 * AppPrivacyActivity while the dialog stays up. Agreeing leaves notifications disabled in
 * PreferenceStore and starts the runtime permission request.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.AppPrivacyActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.util.PreferenceStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First use under a Chinese locale: the privacy dialog, its policy page, then the location permission. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class PrivacyTest {
    @Test
    public void policyPageOpensAndAgreeingAsksForLocation() {
        // setup() runs the activity through resume, and the privacy dialog appears during that
        // start.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.privacyTitle), String.valueOf(shadowOf(dialog).getTitle()));

        TextView message = dialog.findViewById(android.R.id.message);
        ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class)[0].onClick(message);
        Intent policy = shadowOf(login).getNextStartedActivity();
        assertEquals(AppPrivacyActivity.class.getName(), policy.getComponent().getClassName());
        Robolectric.buildActivity(AppPrivacyActivity.class, policy).setup();
        // Opening the policy page must leave the dialog showing so the user can still answer it.
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PreferenceStore.getInstance(login).isNotificationEnabled());
        // Robolectric records requestPermissions as a started activity with this action, so the
        // test can check that the permission request follows agreement.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(login).getNextStartedActivity().getAction());
    }
}
