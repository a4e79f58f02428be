/*
 * Deletes Living room through its row's long-press dialog and confirmation. It then waits until
 * the gateway, the area tables and the home list all lack it. With no areas left, the home's
 * RecyclerView must be hidden.
 */
package com.branotro.ilightsinv2;

import android.content.DialogInterface;
import android.os.Looper;
import com.branotro.ilightsinv2.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An area deleted from its row's long press leaves the gateway, the tables and the home list. */
@RunWith(RobolectricTestRunner.class)
public class AreaDeleteTest extends AreaScreens {
    @Test
    public void deletedAreaLeavesGatewayTablesAndList() throws Exception {
        MainActivity main = syncedHome();
        areaMenu(main, "Living room", R.id.areaDialogDelete);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The three removals may land in any order, so the test waits for them together.
        await(() -> gateway.getAreas().isEmpty() && tableAreas().isEmpty() && row(main, "Living room") == null);
        assertNull(standInArea("Living room"));
        assertTrue(db().getAreaList(connection().getGatewayDatabaseIndex(), connection().getAccountDatabaseIndex()).isEmpty());
        // With no areas the list is hidden; row relies on this visibility to return null.
        assertEquals(android.view.View.GONE, main.findViewById(R.id.fragmentRecyclerView).getVisibility());
    }
}
