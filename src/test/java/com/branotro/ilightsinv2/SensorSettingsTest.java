package com.branotro.ilightsinv2;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.AreaDeviceListActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.GatewayStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * A light with a light sensor (its settings read the measured lux and save the keep lux
 * and time, or, for a colour-temperature sensor, the thresholds and keep time) and one with a
 * microwave sensor (reads the brightness, saves auto mode, levels, hold times and distance).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSettingsTest extends LightScreens {
    @Test
    public void settingsReadTheLuxAndSaveTheThresholds() throws Exception {
        GatewayStandIn.Device light = gateway.addDevice(0x0040, 1, "Sensor light", 0x0120);
        light.lux = 321;
        GatewayStandIn.Device microwave = gateway.addDevice(0x0041, 1, "Microwave light", 0x0171);
        microwave.lux = 77;
        gateway.addToArea("Living room", microwave);
        GatewayStandIn.Device ct = gateway.addDevice(0x0042, 1, "CT sensor light", 0x0120);
        ct.factoryId = 0x8699;
        ct.firmwareId = 0x6524;
        ct.lux = 321;
        gateway.addToArea("Living room", ct);
        AreaDeviceListActivity list = openArea(light);
        ((RecyclerView) list.findViewById(R.id.baseRecyclerToolbarRecyclerView)).scrollToPosition(4);   // the last rows
        await(() -> deviceRow(list, "Sensor light") != null);
        // A long press opens the plain light sensor's dialog (keep lux and time, SetKeepLuxTimeCommand).
        deviceRow(list, "Sensor light").findViewById(R.id.deviceHolderClickLayout).performLongClick();
        AlertDialog params = ShadowAlertDialog.getLatestAlertDialog();
        params.findViewById(R.id.dialogLightSensorParamsRefreshButton).performClick();
        TextView lux = params.findViewById(R.id.dialogLightSensorParamsLuxCurrent);
        await(() -> lux.getText().toString().startsWith("321 "));
        ((EditText) params.findViewById(R.id.dialogLightSensorParamsLuxEditText)).setText("150");
        ((EditText) params.findViewById(R.id.dialogLightSensorParamsTimeEditText)).setText("45");
        params.findViewById(R.id.dialogLightSensorParamsSave).performClick();
        await(() -> light.keepLux == 150 && light.luxKeep == 45);

        // A long press on the light with a colour-temperature sensor opens its dialog (LightSensorDialog).
        deviceRow(list, "CT sensor light").findViewById(R.id.deviceHolderClickLayout).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.btn_read_brightness).performClick();
        TextView current = dialog.findViewById(R.id.tv_current_brightness);
        await(() -> current.getText().toString().startsWith("321 "));

        ((EditText) dialog.findViewById(R.id.et_light_sensor_time)).setText("30");
        dialog.findViewById(R.id.checkbox_luminance).performClick();
        ((EditText) dialog.findViewById(R.id.et_luminance_on)).setText("50");
        ((EditText) dialog.findViewById(R.id.et_luminance_off)).setText("200");
        dialog.findViewById(R.id.dialogLightSensor2Save).performClick();
        // The first lux field is the turn-on level, the second the turn-off level.
        await(() -> ct.luxKeep == 30 && ct.luxOn == 50 && ct.luxOff == 200 && ct.luxWarm == 0);

        deviceRow(list, "Microwave light").findViewById(R.id.deviceHolderClickLayout).performLongClick();
        AlertDialog sensor = ShadowAlertDialog.getLatestAlertDialog();
        sensor.findViewById(R.id.auto_brightness_checkbox).performClick();
        sensor.findViewById(R.id.refresh_button).performClick();
        TextView reading = sensor.findViewById(R.id.current_brightness_value);
        await(() -> reading.getText().toString().equals("77"));
        // In automatic mode the top brightness is the AD value; hold times show multiplied by 10.
        ((EditText) sensor.findViewById(R.id.max_brightness_ad_value)).setText("300");
        ((EditText) sensor.findViewById(R.id.max_brightness_keep_time_ed)).setText("60");
        sensor.findViewById(R.id.sensor_distance_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        sensor.findViewById(R.id.save_button).performClick();
        await(() -> microwave.microwaveAuto && microwave.microwaveMax == 300 && microwave.microwaveMaxKeep == 6 && microwave.microwaveDistance == 3);
    }
}
