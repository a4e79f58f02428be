/*
 * Creates a scene with only Light 2 on and taps its home row. Both lights start off on the
 * gateway; afterwards Light 2 must be on with a nonzero level, while Light 1 must stay off.
 */
package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tapping a scene's home row runs it: the gateway's lights take the scene's states. */
@RunWith(RobolectricTestRunner.class)
public class SceneRunTest extends SceneScreens {
    @Test
    public void tapRunsTheScene() throws Exception {
        MainActivity main = homeTab(R.id.mainTabScene);
        createScene(main, "Reading", "Light 2");
        assertFalse(standInLight("Light 2").on);
        assertFalse(standInLight("Light 1").on);
        // A plain tap runs the scene, whereas a long press opens its menu instead.
        homeRow(main, "Reading").performClick();
        await(() -> standInLight("Light 2").on);
        assertTrue(standInLight("Light 2").level > 0);
        assertFalse("not in the scene", standInLight("Light 1").on);
    }
}
