/*
 * Exercises forgetting a stored gateway that no longer answers. A second GatewayStandIn lives for
 * the whole class. The test searches until both gateways are counted, stops the second, logs in
 * and opens the row that shows as off. Its delete button is then tapped twice: first declined,
 * then confirmed. The order matters, because only a gateway that is stored but silent at login
 * time shows as off, and the stored count and list rows are re-read after each dialog.
 */
package com.branotro.ilightsinv2;

import android.view.View;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Of two gateways, one stops before the login; the list shows it off, its edit screen offers to
 * forget it; declined, it stays; confirmed, the list no longer shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayForgetTest extends GatewayScreens {
    /**
     * Shared by every test of the class: started once before them and stopped once after, so it is
     * answering when searchBoth runs.
     */
    private static GatewayStandIn second;

    @BeforeClass
    public static void startSecond() throws Exception {
        second = new GatewayStandIn(58906, 58888);
        second.start();
    }

    @AfterClass
    public static void stopSecond() {
        second.stop();
    }

    @Test
    public void gatewayThatDidNotAnswerIsForgotten() throws Exception {
        searchBoth();
        // Stopping it after the search but before the login keeps its record while leaving it
        // silent, which is what gives offRow a row to return.
        second.stop();
        GatewayListActivity list = openGatewayList(loginHome());
        offRow(list).performClick();
        GatewayEditActivity edit = open(GatewayEditActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.gatewayEditDelete).getVisibility());
        edit.findViewById(R.id.gatewayEditDelete).performClick();
        declineDialog();
        // A declined dialog must neither finish the screen nor stay showing, and the stored count
        // below must stay at 2.
        assertFalse(edit.isFinishing() || ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, database().getAllGateways().size());
        edit.findViewById(R.id.gatewayEditDelete).performClick();
        confirmDialog();
        assertTrue(edit.isFinishing());
        assertEquals(1, database().getAllGateways().size());
        // The same list instance is read again after the edit finishes: one row is left, and
        // offRow finds none showing off.
        assertEquals(1, gatewayRows(list).getChildCount());
        assertNull(offRow(list));
    }
}
