/*
 * Shared fixture for energy-report tests. Before the class it starts a CloudStandIn and adds the
 * plug to the shared gateway, and after the class it stops the cloud. A test must call
 * loginAndSetUp first: it logs in, syncs, sets the rate and the "$" prefix, writes an SQLite log,
 * and hands that log to the cloud under the gateway's MAC. Only then do openReport and download
 * have anything to show. The month and year fields are computed for each instance, so the log
 * always targets the current and previous calendar months.
 */
package com.branotro.ilightsinv2;

import android.Manifest;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.activity.SystemReportActivity;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.util.PreferenceStore;
import com.branotro.ilightsinv2.view.WaveLoadingView;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.function.BooleanSupplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;
import standin.CloudStandIn;
import standin.GatewayStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Energy report tests: a plug (end point 34, a power device) on the gateway stand-in, its
 * log database on the cloud stand-in, and the report opened from the home's settings row.
 * This month: day 1 1200 min / 2.5 kWh, day 2 1.0 kWh; last month: day 5 10.0 kWh; scale 3000 W.
 */
public abstract class EnergyScreens extends DeviceEditTestBase {
    /**
     * Started once per class and shared by every test; putLog gives it the file to serve.
     */
    static CloudStandIn cloud;
    static GatewayStandIn.Device plug;
    protected MainActivity main;
    /**
     * The exact bytes of the written log; the report test compares the downloaded file with them.
     */
    protected byte[] log;
    protected final int year = Calendar.getInstance().get(Calendar.YEAR);
    /**
     * Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, matching the
     * DeviceElectricityMonth1 to DeviceElectricityMonth12 columns.
     */
    protected final int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
    /**
     * January wraps to December of the year before: month 1 gives lastMonth 12 and lastMonthYear
     * year - 1.
     */
    protected final int lastMonth = month == 1 ? 12 : month - 1;
    protected final int lastMonthYear = month == 1 ? year - 1 : year;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = cloudStandIn();
        // Added before any login, so the sync in loginAndSetUp lists it; the rating lives only on
        // the gateway object.
        plug = gateway.addDevice(0x0004, 34, "Plug", 0x0051);
        plug.powerRating = 100;
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** Polls for up to 60 s: a log download takes a few cloud round trips. */
    static void awaitLong(BooleanSupplier condition) throws InterruptedException {
        // 600 passes of 100 ms give the 60 s bound. Each pass advances the paused main looper's
        // clock and also sleeps in real time, so work on other threads can progress.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Fails the test if the condition is still false after the last pass.
        assertTrue(condition.getAsBoolean());
    }

    /** 31 day slots (4 bytes: minutes on, tenths of kWh), given as (day, minutes, tenths) triples. */
    static byte[] days(int... triples) {
        // 124 zero-filled bytes, so any day not named reads as 0 minutes and 0 tenths.
        byte[] b = new byte[31 * 4];
        for (int i = 0; i < triples.length; i += 3) {
            // Day 1 starts at offset 0 and day 5 at offset 16.
            int o = (triples[i] - 1) * 4;
            // Each value is stored as a big-endian 16-bit number: 1200 minutes becomes the bytes
            // 0x04, 0xB0, and anything above 65535 loses its high bits.
            b[o] = (byte) (triples[i + 1] >> 8); b[o + 1] = (byte) triples[i + 1];
            b[o + 2] = (byte) (triples[i + 2] >> 8); b[o + 3] = (byte) triples[i + 2];
        }
        return b;
    }

    /**
     * Builds one DeviceStateTable row for end point 34. Of the 18-byte value only byte 11 is set,
     * to stamp, which differs from row to row.
     */
    private static ContentValues state(byte[] mac, String time, int type, int stamp) {
        ContentValues v = new ContentValues();
        v.put("DeviceStateMacAddress", mac);
        v.put("DeviceStateEndpoint", 34);
        v.put("DeviceStateDateTime", time);
        v.put("DeviceStateType", type);
        byte[] value = new byte[18];
        value[11] = (byte) stamp;
        v.put("DeviceStateValue", value);
        return v;
    }

    /** The gateway's log: the plug's electricity rows and its on/off changes, as an SQLite file. */
    protected byte[] writeLog() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gateway-log.db");
        // Deleted first so openOrCreateDatabase starts from an empty file and the CREATE TABLE
        // statements meet no existing table.
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        StringBuilder months = new StringBuilder();
        // Appends twelve BLOB columns, one for each month.
        for (int i = 1; i <= 12; i++) months.append(", DeviceElectricityMonth").append(i).append(" BLOB");
        db.execSQL("CREATE TABLE DeviceElectricityTable (DeviceElectricityYear INTEGER, DeviceElectricityReserveInt INTEGER,"
                + " DeviceElectricityMacAddress BLOB" + months + ")");
        db.execSQL("CREATE TABLE DeviceStateTable (DeviceStateMacAddress BLOB, DeviceStateEndpoint INTEGER,"
                + " DeviceStateDateTime TEXT, DeviceStateType INTEGER, DeviceStateValue BLOB)");
        ContentValues thisYear = new ContentValues();
        thisYear.put("DeviceElectricityYear", year);
        thisYear.put("DeviceElectricityReserveInt", 3000);
        thisYear.put("DeviceElectricityMacAddress", plug.mac);
        // Day 1 has 1200 minutes and 25 tenths; day 2 has 0 minutes and 10 tenths. Together they
        // make the 3.5 kWh this month shows.
        thisYear.put("DeviceElectricityMonth" + month, days(1, 1200, 25, 2, 0, 10));
        // When last month falls in the same year, this shares thisYear's row. Only in January is a
        // copy made for the year before, without this month's column.
        ContentValues before = thisYear;
        if (lastMonthYear != year) {
            before = new ContentValues(thisYear);
            before.remove("DeviceElectricityMonth" + month);
            before.put("DeviceElectricityYear", lastMonthYear);
        }
        // Day 5 has 0 minutes and 100 tenths: the 10.0 kWh shown for last month.
        before.put("DeviceElectricityMonth" + lastMonth, days(5, 0, 100));
        db.insert("DeviceElectricityTable", null, thisYear);
        // A reference comparison: a second row is inserted only when before was copied, so the
        // current year's row is never stored twice.
        if (before != thisYear) db.insert("DeviceElectricityTable", null, before);
        // The plug's three on/off changes use types 1, 0, 1 with stamps 1 to 3.
        db.insert("DeviceStateTable", null, state(plug.mac, "2026-12-01 08:00:00Z", 1, 1));
        db.insert("DeviceStateTable", null, state(plug.mac, "2026-12-01 20:00:00Z", 0, 2));
        db.insert("DeviceStateTable", null, state(plug.mac, "2026-12-02 07:00:00Z", 1, 3));
        db.close();
        // Read after close, so the bytes hold everything written.
        return Files.readAllBytes(f.toPath());
    }

    /** Logs in as Admin and syncs (the plug's rating, 100 W, is unknown until the report asks the stand-in); the rate is $2 per kWh, storage may be written. */
    protected void loginAndSetUp() throws Exception {
        // Kept in main because openReport starts from this activity.
        main = open(MainActivity.class, loginToHome("Admin", "00000000"));
        DeviceScanTest.sync(main);
        gatewayIndex = GatewayManager.getInstance().getGateways(false).get(0).getGatewayDatabaseIndex();
        await(() -> tableDevice("Plug") != null);
        // Granted before any download, so the report may write the log under its external files
        // directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PreferenceStore prefs = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        prefs.setScaleFactor(2f);
        // Every cost field the report tests read carries this "$" as its prefix.
        prefs.setServerAddress("$");
        log = writeLog();
        // Must follow writeLog: the cloud serves exactly these bytes for the first gateway's MAC.
        cloud.putLog(GatewayManager.getInstance().getGateways(false).get(0).getMacAddressBytes(), log);
    }

    /** Taps the home's "energy report" row (the last one) and opens the report it starts. */
    protected SystemReportActivity openReport() {
        main.findViewById(R.id.mainTabSetting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rows = main.findViewById(R.id.fragmentRecyclerView);
        // The report row is last, and RecyclerView only holds views for visible rows, so it is
        // scrolled into view before the children are searched.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        String title = main.getString(R.string.energyReport);
        // Clicks every visible row whose title matches. With no match nothing starts, and
        // getNextStartedActivity gives null.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.settingTitle);
            if (t != null && title.equals(t.getText().toString())) rows.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Opens the activity from the intent that the row click started.
        return open(SystemReportActivity.class, shadowOf(main).getNextStartedActivity());
    }

    /** Taps refresh and waits for the month's figures on the gauge. */
    protected void download(SystemReportActivity report) throws InterruptedException {
        WaveLoadingView wave = report.findViewById(R.id.wave_loading_view);
        // Every call counts as a refresh for the report's 10 s limit.
        report.findViewById(R.id.report_refresh_view).performClick();
        // The unit suffix appears only once figures are drawn; the offline visit leaves the title
        // empty.
        awaitLong(() -> wave.getCenterTitle().endsWith(report.getString(R.string.txt_unit_degree)));
    }
}
