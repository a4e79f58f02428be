package com.branotro.ilightsinv2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.GatewayScanActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.connection.GatewayManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.CloudStandIn;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the screen tests: the gateway stand-in on 127.0.0.1 (accounts Admin and User), screens opened and closed
 * per test, a bounded poll of the main looper, and the search and login the app starts with.
 * GatewayManager keeps the first test's database for the life of the JVM (one JVM per class), so a
 * test that reads tables through it is the only test of its class.
 */
public abstract class StandInTest {
    protected static GatewayStandIn gateway;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new GatewayStandIn(58907, 58888);
        gateway.addAccount("User", "11111111");
        gateway.start();
    }

    @Before
    public void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        GatewayManager.getInstance().disconnectAll();
    }

    /**
     * Each test's application gets a new default EventBus, as a new process would: a main-thread post
     * (from an earlier test's timers or listeners) whose message Robolectric drops with that test's looper
     * would leave the old bus's main delivery stalled.
     */
    @Before
    public void newEventBus() throws ReflectiveOperationException {
        java.lang.reflect.Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        EventBus.getDefault().register(RuntimeEnvironment.getApplication());
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Starts the cloud stand-in on its default port and names that port in the setting (firmware and log tests). */
    protected static CloudStandIn cloudStandIn() throws java.io.IOException {
        System.setProperty("gateway.host", "127.0.0.1:" + CloudStandIn.DEFAULT_PORT);
        CloudStandIn cloud = new CloudStandIn(CloudStandIn.DEFAULT_PORT);
        cloud.start();
        return cloud;
    }

    /** Turns each wheel of the latest picker dialog by its rows (from the value it starts at) and taps OK: the middle rows are the pick. */
    protected static void pickItem(int... rows) {
        shadowOf(Looper.getMainLooper()).idle();   // lays the wheels out
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup wheels = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < rows.length; i++) {
            RecyclerView wheel = (RecyclerView) wheels.getChildAt(i);
            wheel.scrollBy(0, rows[i] * wheel.getChildAt(0).getHeight());
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Declines the latest message dialog through its shown decline button. */
    protected static void declineDialog() {
        View decline = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, decline.getVisibility());
        decline.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the gateway search screen with the password the login screen passes it. */
    protected GatewayScanActivity startSearch(String password) {
        GatewayScanActivity scan = open(GatewayScanActivity.class, new Intent().putExtra("PASSWORD", password));
        scan.findViewById(R.id.gatewayScanStartScan).performClick();
        return scan;
    }

    /** Runs the gateway search screen until it counts the stand-in, then stops the search. */
    protected void search() throws InterruptedException {
        GatewayScanActivity scan = startSearch("00000000");
        TextView count = scan.findViewById(R.id.gatewayScanCountText);
        await(() -> count.getText().toString().startsWith("1 "));
        scan.findViewById(R.id.gatewayScanStartScan).performClick();
    }

    /** Runs the gateway search screen until it counts two stand-ins, then stops the search. */
    protected void searchBoth() throws InterruptedException {
        GatewayScanActivity scan = startSearch("00000000");
        TextView count = scan.findViewById(R.id.gatewayScanCountText);
        await(() -> count.getText().toString().startsWith("2 "));
        scan.findViewById(R.id.gatewayScanStartScan).performClick();
    }

    /** Fills the login screen and taps its button. */
    protected LoginActivity login(String account, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.loginAccount)).setText(account);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /** Finds the stand-in, logs in and returns the screen that the login starts. */
    protected Intent loginToHome(String account, String password) throws InterruptedException {
        search();
        LoginActivity login = login(account, password);
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }
}
