/*
 * Creates a scene holding Light 1, deletes it through the long-press menu and confirms. The wait
 * ends only when the gateway copy, the scene table row and the home row are all gone together.
 */
package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** A scene deleted from its row's long press leaves the gateway, the tables and the home list. */
@RunWith(RobolectricTestRunner.class)
public class SceneDeleteTest extends SceneScreens {
    @Test
    public void deletedSceneLeavesGatewayTablesAndList() throws Exception {
        MainActivity main = homeTab(R.id.mainTabScene);
        createScene(main, "Party", "Light 1");
        // The table row must exist before the delete, so its absence afterwards shows the delete
        // removed it.
        assertNotNull(tableScene("Party"));
        rowMenu(main, "Party", 1);
        confirm();
        await(() -> standInScene("Party") == null && tableScene("Party") == null && homeRow(main, "Party") == null);
        assertNull(standInScene("Party"));
    }
}
