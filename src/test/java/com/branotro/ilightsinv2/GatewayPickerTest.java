/*
 * Logs in to reach the home and takes the first connection GatewayManager returns for true. It
 * then opens GatewaySelectedActivity directly and taps its only row. The result code and the
 * GatewayDatabaseIndex extra recorded by the shadow activity must match that connection.
 */
package com.branotro.ilightsinv2;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.GatewaySelectedActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The gateway picker (GatewaySelectedActivity, normal mode) returns the index of the gateway tapped. */
@RunWith(RobolectricTestRunner.class)
public class GatewayPickerTest extends StandInTest {
    @Test
    public void tappedGatewayIndexIsReturned() throws Exception {
        open(MainActivity.class, loginToHome("Admin", "00000000"));
        GatewayConnection connection = GatewayManager.getInstance().getGateways(true).get(0);
        GatewaySelectedActivity picker = open(GatewaySelectedActivity.class, new Intent());
        RecyclerView list = picker.findViewById(R.id.baseRecyclerToolbarRecyclerView);
        // The list's rows are bound only after the main looper runs, so both the count and
        // getChildAt(0) depend on this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_FIRST_USER, shadow.getResultCode());
        // The default of -1 makes a missing extra fail the comparison instead of passing as a real
        // index.
        assertEquals(connection.getGatewayDatabaseIndex(),
                shadow.getResultIntent().getIntExtra("GatewayDatabaseIndex", -1));
    }
}
