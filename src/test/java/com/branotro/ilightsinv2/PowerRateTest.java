/*
 * Checks the report's power rate setting. After the download, the report's top title shows a
 * dollar cost. The rate screen opened from the report menu picks a currency and price and stores
 * them in PreferenceStore, then finishes. Back on the report, the costs are shown in the new
 * currency and scaled by the new price.
 */
package com.branotro.ilightsinv2;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.SystemReportActivity;
import com.branotro.ilightsinv2.activity.SystemReportPowerRateSettingActivity;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.util.PreferenceStore;
import com.branotro.ilightsinv2.view.WaveLoadingView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report's menu opens the rate screen; the currency and price kept there set the report's costs. */
@RunWith(RobolectricTestRunner.class)
public class PowerRateTest extends EnergyScreens {
    @Test
    public void currencyAndPriceChangeTheCosts() throws Exception {
        loginAndSetUp();
        SystemReportActivity report = openReport();
        download(report);
        WaveLoadingView wave = report.findViewById(R.id.wave_loading_view);
        // Before any rate is set, the top title is "$" followed by 7 formatted to one decimal.
        assertEquals("$" + ByteUtils.formatOneDecimal(7f), wave.getTopTitle());

        shadowOf(report).clickMenuItem(R.id.menu_item_power_rate_settings);
        SystemReportPowerRateSettingActivity rate =
                open(SystemReportPowerRateSettingActivity.class, shadowOf(report).getNextStartedActivity());
        rate.findViewById(R.id.power_rate_name).performClick();
        // The list item at position 2 is expected to be Euro, and the name and symbol views then
        // show "Euro" and "€".
        pickItem(2);
        assertEquals("Euro", ((TextView) rate.findViewById(R.id.power_rate_name)).getText().toString());
        assertEquals("€", ((TextView) rate.findViewById(R.id.power_rate_value)).getText().toString());
        ((EditText) rate.findViewById(R.id.power_rate_input)).setText("0.5");
        rate.findViewById(R.id.power_rate_save).performClick();
        assertEquals(rate.getString(R.string.power_rate_save_ok), ShadowToast.getTextOfLatestToast());
        // Saving both shows the toast and finishes the screen.
        assertTrue(rate.isFinishing());

        PreferenceStore prefs = PreferenceStore.getInstance(rate);
        // The currency name, symbol and price are read back through getSceneName, getServerAddress
        // and getScaleFactor.
        assertEquals("Euro", prefs.getSceneName(""));
        assertEquals("€", prefs.getServerAddress(""));
        assertEquals(0.5f, prefs.getScaleFactor(), 0f);
        // The report refreshes its costs through the looper after the rate screen closes.
        shadowOf(Looper.getMainLooper()).idle();
        // The expected values are worked out here: 3.5 × 0.5 = 1.75 for the top title and 2.5 ×
        // 0.5 = 1.25 for standby, each formatted to one decimal.
        assertEquals("€" + ByteUtils.formatOneDecimal(3.5f * 0.5f), wave.getTopTitle());
        assertEquals("€" + ByteUtils.formatOneDecimal(2.5f * 0.5f),
                ((TextView) report.findViewById(R.id.standby_cost_view)).getText().toString());
    }
}
