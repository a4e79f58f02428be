package com.branotro.ilightsinv2;

import android.Manifest;
import android.widget.Button;
import com.branotro.ilightsinv2.activity.DeviceEditActivity;
import com.branotro.ilightsinv2.util.ByteUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.CloudStandIn;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A light's image from the cloud stand-in goes through the gateway stand-in to the light
 * (0xD0 notify, 0xD2 start, 0xD4 blocks the light asks for, 0xD6 reboot); the light reports its
 * new version and DeviceInfoTable shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFirmwareTest extends DeviceEditTestBase {
    /**
     * Started once for the class and stopped after all its tests.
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

    @Test
    public void imageFromTheCloudReachesTheLightAndTheTable() throws Exception {
        GatewayStandIn.Device light = gateway.getDevices().get(0);
        light.factoryId = 0x1001;
        light.firmwareId = 0x2002;
        light.version = 20;
        // A 10300-byte image for version 21, under the same factory and firmware ids the light
        // carries.
        cloud.put(0x1001, 0x2002, 1, 21, GatewayFirmwareTest.image(10300));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        loginAndSync("Light 1");
        DeviceEditActivity edit = openEditor("Light 1");
        Button update = edit.findViewById(R.id.deviceEditVersionUpdate);

        update.performClick();
        await(() -> edit.getString(R.string.buttonVersionUpdateAvailable).equals(update.getText().toString()));
        update.performClick();
        GatewayFirmwareTest.awaitTransfer(() -> edit.getString(R.string.buttonUpdateFileDownloadComplete).equals(update.getText().toString()));
        update.performClick();
        // The table holds the version as bytes read big-endian, so 21 must reach DeviceInfoTable,
        // not only the light.
        GatewayFirmwareTest.awaitTransfer(() -> light.version == 21 && ByteUtils.bytesToIntBigEndian(tableDevice("Light 1").getDeviceVersion()) == 21);
        // Once installed, the button reports the current version as the latest.
        assertEquals(edit.getString(R.string.buttonCurrentVersionIsLatest), update.getText().toString());
        assertEquals(2, cloud.reads);                         // 10240 + 60 bytes
        assertEquals(1, gateway.installs);
    }
}
