package com.branotro.ilightsinv2;

import android.view.ViewGroup;
import com.branotro.ilightsinv2.activity.AreaDeviceListActivity;
import com.branotro.ilightsinv2.view.FixIOSSwitch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.GatewayStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J27: a three-gang wall switch from the area's list: each channel on its own, sent as 07 s1 s2 s3. */
@RunWith(RobolectricTestRunner.class)
public class ChannelControlTest extends LightScreens {
    @Test
    public void channelSwitchesSetTheGangs() throws Exception {
        GatewayStandIn.Device wall = gateway.addDevice(0x0020, 1, "Switch 3", 0x0100);
        wall.factoryId = 0x8699;
        wall.firmwareId = 0x6516;
        AreaDeviceListActivity list = openArea(wall);
        awaitOff(list, "Switch 3");
        deviceRow(list, "Switch 3").findViewById(R.id.deviceHolderSwitchView).performClick();
        await(() -> list.adapter.getItems().get(list.adapter.getItems().size() - 1).getOnoffState()[0] == 1);   // the report
        deviceRow(list, "Switch 3").findViewById(R.id.deviceHolderClickLayout).performClick();
        ViewGroup gangs = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((FixIOSSwitch) gangs.getChildAt(0)).isCheck());
        gangs.getChildAt(2).performClick();
        await(() -> wall.channels[0] == 1 && wall.channels[1] == 0 && wall.channels[2] == 1);
        gangs.getChildAt(0).performClick();
        await(() -> wall.channels[0] == 0 && wall.channels[2] == 1 && !wall.on);
    }
}
