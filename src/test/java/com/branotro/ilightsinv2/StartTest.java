/*
 * Checks the first launch: the application is MyApplication, the package's launcher intent
 * resolves to LoginActivity, and that activity opens with Admin and 00000000 in its account and
 * password fields.
 */
package com.branotro.ilightsinv2;

import android.content.Intent;
import android.widget.EditText;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIsLoginFilledWithDefaultAccountOnFirstUse() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the launcher intent through the package manager checks the manifest's launcher
        // entry rather than assuming which activity starts.
        assertEquals(LoginActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);

        // setup() drives create, start and resume, so the fields are read only after the activity
        // has filled them.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        assertEquals("Admin", ((EditText) login.findViewById(R.id.loginAccount)).getText().toString());
        assertEquals("00000000", ((EditText) login.findViewById(R.id.loginPassword)).getText().toString());
    }
}
