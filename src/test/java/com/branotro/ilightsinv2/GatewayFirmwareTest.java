/*
 * Puts an STM32 image and a CC2538 image on the cloud, logs in, and opens the first gateway's edit
 * screen. Each button is run through check, download and install. The STM32 update is done when
 * the gateway reports version 23 and the button shows the reminder label, after two cloud reads.
 * The CC2538 update is done when both the gateway and the gateways table show version 6. The table
 * gets the STM32 version only after the home screen syncs, which the last step checks.
 */
package com.branotro.ilightsinv2;

import android.Manifest;
import android.widget.Button;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import com.branotro.ilightsinv2.activity.GatewayListActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.Random;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gateway's STM32 and CC2538 images, checked and downloaded from the cloud stand-in, go to
 * the gateway stand-in (0xD2/0xD0 blocks; 0xC0/0xC2/0xC4/0xC6), which reports the new versions;
 * GatewayInfoTable shows them (CC2538 at once, STM32 after the home's sync).
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayFirmwareTest extends GatewayScreens {
    /**
     * Shared by the class: started before any test and stopped after all of them.
     */
    static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = cloudStandIn();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /**
     * Seeding Random with the size makes the bytes the same for a given size; FirmwareUpToDateTest
     * also calls this.
     */
    static byte[] image(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /** Polls the main looper more often and for longer than await: a transfer takes one round trip per block. */
    static void awaitTransfer(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 2400 passes of 25 ms of sleep: about 60 s plus the time each idle takes.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            // idle runs only the tasks already due and does not move the looper's clock, unlike
            // idleFor in awaitLong.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    static String text(Button button) {
        return button.getText().toString();
    }

    /** Taps the button three times: check, download, install; each waits for the state the screen shows. */
    private static void update(GatewayEditActivity edit, Button button) throws InterruptedException {
        // Each tap waits on the previous label: url_unchecked after the check and url_checked
        // after the download. The third tap starts the install, and the caller does the waiting.
        button.performClick();
        await(() -> edit.getString(R.string.url_unchecked).equals(text(button)));
        button.performClick();
        awaitTransfer(() -> edit.getString(R.string.url_checked).equals(text(button)));
        button.performClick();
    }

    @Test
    public void imagesFromTheCloudReachTheGatewayAndTheTable() throws Exception {
        cloud.put(0x6768, 0x5026, 2, 23, image(10400));      // STM32: two cloud chunks, 82 blocks of 128
        cloud.put(0x6868, 0x5126, 1, 6, image(500));        // CC2538 (odd version 5: firmware 51 26), 3 blocks
        // Granted before any download starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        GatewayListActivity list = openGatewayList(main);
        // Opens the edit screen of the first gateway row.
        gatewayRows(list).getChildAt(0).performClick();
        GatewayEditActivity edit = open(GatewayEditActivity.class, shadowOf(list).getNextStartedActivity());

        Button stm32 = edit.findViewById(R.id.gatewaySTM32Update);
        update(edit, stm32);
        // Waits past the install, until both the gateway's reported version and the reminder label
        // have changed.
        awaitTransfer(() -> gateway.stm32Version == 23 && edit.getString(R.string.url_remind).equals(text(stm32)));
        assertEquals(2, cloud.reads);                         // 10240 + 160 bytes

        Button cc2538 = edit.findViewById(R.id.gatewayEditCC2538Update);
        update(edit, cc2538);
        // The table's CC2538 version is read as a big-endian int and must reach 6 without any
        // sync.
        awaitTransfer(() -> gateway.cc2538Version == 6
                && ByteUtils.bytesToIntBigEndian(database().getAllGateways().get(0).cc2538Version) == 6);
        assertEquals(edit.getString(R.string.verification_without_update), text(cc2538));
        // The version field shows the four stored bytes in hex, so 6 reads as 00 00 00 06.
        assertEquals("00 00 00 06", ((TextView) edit.findViewById(R.id.gatewayEditCC2530Version)).getText().toString().trim());

        // Back on the home screen; the STM32 version reaches the table only through the sync that
        // follows.
        main.findViewById(R.id.mainTabArea).performClick();
        sync(main);
        await(() -> ByteUtils.bytesToIntBigEndian(database().getAllGateways().get(0).stm32Version) == 23);
    }
}
