/*
 * Empties the gateway's network, opens its edit screen and waits for the channel row to appear. It
 * checks that the channel reads 15, then picks list item 9 and waits for the gateway to report
 * channel 20.
 */
package com.branotro.ilightsinv2;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.viewholder.DeviceHolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The gateway's channel is read on opening, and changed when its network holds no devices. */
@RunWith(RobolectricTestRunner.class)
public class GatewayChannelTest extends GatewayScreens {
    @Test
    public void channelIsReadAndChanged() throws Exception {
        // Cleared before the screen opens, so the screen finds the network empty when it loads.
        gateway.clearNetwork();
        GatewayEditActivity edit = openGatewayEdit();
        await(() -> edit.findViewById(R.id.channel_layout).getVisibility() == View.VISIBLE);
        assertEquals("15", ((TextView) edit.findViewById(R.id.selectChannelId)).getText().toString());
        edit.findViewById(R.id.gatewaySelectChannel).performClick();
        // Item 9 of the picker; the gateway is then expected at channel 20.
        pickItem(9);
        await(() -> gateway.channel == 20);
    }
}
