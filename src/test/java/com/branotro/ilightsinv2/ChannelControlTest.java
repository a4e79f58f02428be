/*
 * Drives channel control of devices that all have factoryId 0x8699 and their own firmwareId, from
 * the area's device list. First the wall switch's row switch and its gang dialog. Then each
 * light's channel panel, which opens once the tips dialog is closed. Each action is checked
 * through the gateway device's channels array or on flag, and the list items and DeviceInfoTable
 * are checked after reports and after the panel closes. listed finds a list item by display name,
 * and child addresses the panel views by row and place.
 */
package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.AreaDeviceListActivity;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.view.FixIOSSwitch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A three-gang wall switch from the area's list: each channel on its own, sent as 07 s1 s2 s3;
 * a two- and a three-channel light open their channel panels, whose switches send 08 c1 c2 c3.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelControlTest extends LightScreens {
    /** A light of the private factory with this firmware code, in "Living room". */
    private static GatewayStandIn.Device channelLight(int address, String name, int firmware) {
        GatewayStandIn.Device light = gateway.addDevice(address, 1, name, 0x0101);
        light.factoryId = 0x8699;
        light.firmwareId = firmware;
        // Added to the area so that openArea lists it next to the wall switch.
        gateway.addToArea("Living room", light);
        return light;
    }

    /**
     * Taps the light's row and closes the tips, which opens its channel panel; returns the switch of the panel's row
     * (0-based). (Only the last row's state is read: in endpoint mode the connection sends only the newest command.)
     */
    private static View channelSwitch(AreaDeviceListActivity list, String name, int row) {
        deviceRow(list, name).findViewById(R.id.deviceHolderClickLayout).performClick();
        // Pressing positive closes the tips; the channel panel then becomes the latest alert
        // dialog read below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Each panel row is a ViewGroup whose child 0 is the switch, following the place map in
        // child.
        return ((ViewGroup) rows.getChildAt(row)).getChildAt(0);
    }

    @Test
    public void channelSwitchesSetTheGangs() throws Exception {
        GatewayStandIn.Device two = channelLight(0x0021, "Two-channel", 0x6517);
        GatewayStandIn.Device three = channelLight(0x0022, "Three-channel", 0x6518);
        three.channels[1] = 90;   // channel 2 on, which the app has not been told
        GatewayStandIn.Device wall = gateway.addDevice(0x0020, 1, "Switch 3", 0x0100);
        wall.factoryId = 0x8699;
        wall.firmwareId = 0x6516;
        AreaDeviceListActivity list = openArea(wall);
        ((RecyclerView) list.findViewById(R.id.baseRecyclerToolbarRecyclerView)).scrollToPosition(4);   // the last rows
        awaitOff(list, "Switch 3");
        deviceRow(list, "Switch 3").findViewById(R.id.deviceHolderSwitchView).performClick();
        // Polls the adapter's last item, which the test takes to be Switch 3, until its first
        // channel reads 1.
        await(() -> list.adapter.getItems().get(list.adapter.getItems().size() - 1).getOnoffState()[0] == 1);   // the report
        deviceRow(list, "Switch 3").findViewById(R.id.deviceHolderClickLayout).performClick();
        // In the gang dialog the switches are the dialog view's direct children, one per gang,
        // index 0 for gang 1.
        ViewGroup gangs = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(((FixIOSSwitch) gangs.getChildAt(0)).isCheck());
        gangs.getChildAt(2).performClick();
        // Tapping gang 3 sets channel 3 while channel 1 stays on and channel 2 stays 0.
        await(() -> wall.channels[0] == 1 && wall.channels[1] == 0 && wall.channels[2] == 1);
        gangs.getChildAt(0).performClick();
        // Channel 3 is still 1 here, yet the device's on flag is expected to be false once gang 1
        // is off.
        await(() -> wall.channels[0] == 0 && wall.channels[2] == 1 && !wall.on);

        View second = channelSwitch(list, "Two-channel", 1);
        second.performClick();
        // The level must be neither 0 nor 0xFF. The channel bytes are signed, so 0xFF is compared
        // as (byte) 0xFF, the off value the next wait expects.
        await(() -> two.channels[1] != 0 && two.channels[1] != (byte) 0xFF);   // on at the panel's level
        second.performClick();
        await(() -> two.channels[1] == (byte) 0xFF);
        ViewGroup rows = (ViewGroup) second.getParent().getParent();
        drag(child(rows, 0, 2), 150);   // each bar's release sends its level on its own channel
        // 150 does not fit a signed byte, so it is stored as -106 and masked with 0xFF before the
        // comparison; 100 below fits and is compared directly.
        await(() -> (two.channels[0] & 0xFF) == 150);
        drag(child(rows, 1, 2), 100);
        await(() -> two.channels[1] == 100);
        Device twoRow = listed(list, "Two-channel");
        child(rows, 0, 0).performClick();   // channel 1 off: the report turns the row off (not the row's view, which may not be redrawn yet), the close saves it
        await(() -> twoRow.getIsActive() == 0);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // After the close, index 0 of the stored params in DeviceInfoTable must drop to 0.
        await(() -> db().getDeviceByIndex(twoRow.getDatabaseIndex()).getDeviceParams()[0] == 0);

        View third = channelSwitch(list, "Three-channel", 2);
        rows = (ViewGroup) third.getParent().getParent();
        // Row 1's switch starts unchecked even though the device's channel 2 is at 90.
        assertFalse(((FixIOSSwitch) child(rows, 1, 0)).isCheck());
        third.performClick();   // answered with the light's report: its channel 2 is on
        await(() -> three.channels[2] != 0 && three.channels[2] != (byte) 0xFF);
        // The switch's isCheck is itself the polled condition, so the wait ends when the report
        // checks row 1.
        await(((FixIOSSwitch) child(rows, 1, 0))::isCheck);
        drag(child(rows, 1, 2), 60);
        await(() -> three.channels[1] == 60);
        drag(child(rows, 2, 2), 120);
        await(() -> three.channels[2] == 120);
        child(rows, 2, 3).performClick();   // "+"
        // The "+" tap is expected to raise channel 3 by exactly 3, from 120 to 123.
        await(() -> three.channels[2] == 123);
        drag(child(rows, 0, 2), 93);   // sent with channel 2's level and a 0 that leaves channel 3; the report brings channel 3's too
        Device light = listed(list, "Three-channel");
        light.setBrightness3((byte) 0);   // the send kept channel 3's level: cleared, so the wait below needs the report
        await(() -> light.getBrightness() == 93 && light.getBrightness3() == 123);   // the report's channel bytes
        ShadowAlertDialog.getLatestAlertDialog().cancel();   // the close saves the row
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 of the stored params must hold 93, channel 1's level from the drag above.
        assertEquals(93, db().getDeviceByIndex(light.getDatabaseIndex()).getDeviceParams()[1]);
        list.getPrefHelper().setNeverShowTips(true);   // the tips' "never show": the row opens its channel panel
        deviceRow(list, "Three-channel").findViewById(R.id.deviceHolderClickLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        rows = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Expected levels by row: 93 from channel 1's drag, 60 from channel 2's drag, and 123 from
        // channel 3's drag plus the "+" tap.
        for (int row = 0; row < 3; row++) assertEquals(new int[]{93, 60, 123}[row], ((SeekBar) child(rows, row, 2)).getProgress());   // each bar at its own channel
    }

    /** The list's device with this name. */
    private static Device listed(AreaDeviceListActivity list, String name) {
        // The first item whose display name matches; get() throws NoSuchElementException if the
        // list has none.
        return list.adapter.getItems().stream().filter(d -> d.getDisplayName(list).equals(name)).findFirst().get();
    }

    /** The view at this place of the panel's row: 0 switch, 1 "-", 2 bar, 3 "+", 4 level. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T child(ViewGroup rows, int row, int place) {
        // The cast is unchecked, so a caller asking for the wrong view type fails with
        // ClassCastException where the value is used.
        return (T) ((ViewGroup) rows.getChildAt(row)).getChildAt(place);
    }
}
