/*
 * Drives the energy report from login to refresh. Before any test runs, a second plug is added to
 * the shared gateway. The single test then opens the report once with no active network and sees
 * the refusal. It restores the network, downloads the log, and checks the stored power ratings,
 * the saved file against the bytes EnergyScreens wrote, the gauge and cost fields, and that an
 * immediate second refresh is refused. Every cost is twice its kWh because loginAndSetUp sets the
 * scale factor to 2.
 */
package com.branotro.ilightsinv2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.SystemReportActivity;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.util.PreferenceStore;
import com.branotro.ilightsinv2.view.WaveLoadingView;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The report downloads the gateway's log from the cloud stand-in into DB/<mac>.db and shows
 * this month's kWh and cost, its standby cost and last month's, from the rows the test wrote (after
 * asking both plugs' unknown power ratings and storing them);
 * with no network it says so; a second refresh within 10 s (real time) is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyReportTest extends EnergyScreens {
    /**
     * Reads a TextView's current text by id; an id naming another view type throws
     * ClassCastException.
     */
    private static String text(SystemReportActivity report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    @BeforeClass
    public static void secondPlug() {
        // The rating is set on the gateway object only; the table's value is checked after
        // download.
        gateway.addDevice(0x0005, 34, "Plug 2", 0x0051).powerRating = 200;
    }

    @Test
    public void downloadsTheLogAndShowsTheMonthsFigures() throws Exception {
        loginAndSetUp();
        // No network: a first visit that would download (no visit since the login) says so.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline check; a null active network
        // means no connection.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        PreferenceStore.getInstance(RuntimeEnvironment.getApplication()).setGroupCount(0);
        SystemReportActivity report = openReport();
        assertEquals(report.getString(R.string.txt_no_available_network), ShadowToast.getTextOfLatestToast());
        WaveLoadingView wave = report.findViewById(R.id.wave_loading_view);
        // Nothing has been downloaded yet, so the gauge title stays empty.
        assertEquals("", wave.getCenterTitle());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Waits until the gauge title ends in the kWh unit; this click is the first refresh the 10
        // s rule below counts from.
        download(report);
        assertEquals(100, tableDevice("Plug").getPowerRating());   // asked on cluster 0x0019 (attribute 0x00FE)
        assertEquals(200, tableDevice("Plug 2").getPowerRating());
        // The log is saved under DB/ with the first gateway's MAC as hex as its file name.
        String mac = ByteUtils.bytesToHex(GatewayManager.getInstance().getGateways(false).get(0).getMacAddressBytes());
        File file = new File(report.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "DB/" + mac + ".db");
        assertArrayEquals(log, Files.readAllBytes(file.toPath()));

        // 3.5 kWh at $2; standby: 1200 min at 3000 W = 6.0 kWh less 3.5 = 2.5 kWh; last month 10.0 kWh.
        assertEquals(ByteUtils.formatOneDecimal(3.5f) + report.getString(R.string.txt_unit_degree), wave.getCenterTitle());
        // 3.5 kWh × 2 = 7.0; the "$" prefix is the value loginAndSetUp stores with
        // setServerAddress.
        assertEquals("$" + ByteUtils.formatOneDecimal(7f), wave.getTopTitle());
        // Drains pending main-looper work so the text fields below are read after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        // 2.5 kWh of standby × 2 = 5.0.
        assertEquals("$" + ByteUtils.formatOneDecimal(5f), text(report, R.id.standby_cost_view));
        // Last month's 10.0 kWh × 2 = 20.0.
        assertEquals("$" + ByteUtils.formatOneDecimal(20f), text(report, R.id.last_month_power_cost_view));
        // Last month's only day was written with 0 minutes on, and this field shows the dashes.
        assertEquals("— —", text(report, R.id.last_month_standby_cost_view));

        // Less than 10 s of real time has passed since download, so only the refusal toast is
        // expected.
        report.findViewById(R.id.report_refresh_view).performClick();
        assertEquals(report.getString(R.string.txt_refresh_too_often), ShadowToast.getTextOfLatestToast());
    }
}
