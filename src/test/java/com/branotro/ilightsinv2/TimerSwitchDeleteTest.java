/*
 * Creates Garden and checks that it starts enabled (flag 1). It then taps the row's switch twice,
 * waiting each time until the gateway flag and the table's timer power agree on 0 and then on 1.
 * Finally, menu item 1 with a confirmation deletes it from the gateway, the table and the list.
 */
package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A timer row's switch disables and enables it on the gateway and in the table; a long press deletes it. */
@RunWith(RobolectricTestRunner.class)
public class TimerSwitchDeleteTest extends SceneScreens {
    @Test
    public void switchDisablesEnablesThenDeleteRemoves() throws Exception {
        MainActivity main = homeTab(R.id.mainTabTimer);
        createTimer(main, "Garden");
        assertEquals(1, standInTimer("Garden").flag);
        homeRow(main, "Garden").findViewById(R.id.dualStateHolderSwitchView).performClick();
        // Each wait checks the gateway and the table together, so a change that reaches only one
        // of them keeps the test waiting.
        await(() -> standInTimer("Garden").flag == 0 && tableTimer("Garden").getTimerPower() == 0);
        homeRow(main, "Garden").findViewById(R.id.dualStateHolderSwitchView).performClick();
        await(() -> standInTimer("Garden").flag == 1 && tableTimer("Garden").getTimerPower() == 1);

        rowMenu(main, "Garden", 1);
        confirm();
        await(() -> standInTimer("Garden") == null && tableTimer("Garden") == null && homeRow(main, "Garden") == null);
        assertNull(standInTimer("Garden"));
    }
}
