/*
 * Checks both firmware buttons against a cloud that holds only an STM32 image at version 22 and no
 * CC2538 image. It expects two checks, no reads and the up-to-date label on both buttons. It then
 * stops the cloud and expects a further check to end in the timeout label and toast. The gateway's
 * version and install count must stay unchanged throughout.
 */
package com.branotro.ilightsinv2;

import android.Manifest;
import android.widget.Button;
import com.branotro.ilightsinv2.activity.GatewayEditActivity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cloud holds no newer image (STM32 at the gateway's version, no CC2538 file): both buttons
 * say "Up to date" and nothing is installed; with the cloud gone the check times out.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpToDateTest extends GatewayScreens {
    static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = cloudStandIn();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Test
    public void noNewerFileLeavesTheGatewayAsItIs() throws Exception {
        // The image is tagged with version 22, the same as the gateway's version asserted at the
        // end, so neither check finds anything newer.
        cloud.put(0x6768, 0x5026, 2, 22, GatewayFirmwareTest.image(500));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GatewayEditActivity edit = openGatewayEdit();
        Button stm32 = edit.findViewById(R.id.gatewaySTM32Update);
        Button cc2538 = edit.findViewById(R.id.gatewayEditCC2538Update);
        String upToDate = edit.getString(R.string.verification_without_update);

        stm32.performClick();
        cc2538.performClick();
        await(() -> upToDate.equals(stm32.getText().toString()) && upToDate.equals(cc2538.getText().toString()));
        // One check per button, and no image is read because neither check found a newer file.
        assertEquals(2, cloud.checks);
        assertEquals(0, cloud.reads);

        cloud.stop();
        // The cloud is stopped, so this check gets no reply and must time out.
        stm32.performClick();
        await(() -> edit.getString(R.string.text_overtime).equals(stm32.getText().toString()));
        assertEquals(edit.getString(R.string.verification_overtime), ShadowToast.getTextOfLatestToast());
        // Still the gateway's own version after all three checks.
        assertEquals(22, gateway.stm32Version);
        assertEquals(0, gateway.installs);
    }
}
