package com.branotro.ilightsinv2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import com.branotro.ilightsinv2.activity.GatewayScanActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.command2.GatewayLogin;
import com.branotro.ilightsinv2.command2.MacBind;
import com.branotro.ilightsinv2.command2.PasswordChangePacket;
import com.branotro.ilightsinv2.command2.QueryDeviceListPacket;
import com.branotro.ilightsinv2.command2.QueryGroupPacket;
import com.branotro.ilightsinv2.command2.QueryVersionPacket;
import com.branotro.ilightsinv2.command2.StatusQuery;
import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.connection.GatewayManager;
import com.branotro.ilightsinv2.data.DataRecords;
import com.branotro.ilightsinv2.data.DatabaseHelper;
import com.branotro.ilightsinv2.device.AreaInfo;
import com.branotro.ilightsinv2.device.Device;
import com.branotro.ilightsinv2.message.FlagMessage;
import com.branotro.ilightsinv2.message.PositionSpecB;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.GatewayStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J60 sync and J53 own-password change, against the gateway stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static GatewayStandIn gateway;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private final Events events = new Events();

    /** Records the events the dispatcher posts. */
    public static class Events {
        volatile Boolean passwordResult;
        volatile int areaRefreshes;

        @Subscribe
        public void onFlag(FlagMessage message) { passwordResult = message.getFlag(); }

        @Subscribe
        public void onAreasChanged(PositionSpecB message) { areaRefreshes++; }
    }

    @BeforeClass
    public static void startGateway() throws Exception {
        gateway = new GatewayStandIn(58907, 58888);
        gateway.addAccount("User", "11111111");
        gateway.start();
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        for (ActivityController<?> controller : controllers) {
            controller.pause().stop().destroy();
        }
        GatewayManager.getInstance().disconnectAll();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Finds the stand-in through the search screen, logs in and returns the connection. */
    private GatewayConnection login(String account, String password) throws InterruptedException {
        GatewayScanActivity scan = open(GatewayScanActivity.class, new Intent().putExtra("PASSWORD", "00000000"));
        scan.findViewById(R.id.gatewayScanStartScan).performClick();
        TextView count = scan.findViewById(R.id.gatewayScanCountText);
        await(() -> count.getText().toString().startsWith("1 "));
        scan.findViewById(R.id.gatewayScanStartScan).performClick();
        LoginActivity login = open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.loginAccount)).setText(account);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return GatewayManager.getInstance().getGateways(false).get(0);
    }

    private static DatabaseHelper database() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper;
    }

    private static String name(byte[] bytes) {
        return ByteUtils.bytesToStringWithoutNul(bytes);
    }

    @Test
    public void syncFillsTheTablesFromTheGatewayState() throws Exception {
        GatewayConnection connection = login("Admin", "00000000");
        // The packets of activity/QueryInfoTaskFactory, PowerTaskFactory, QueryStatusTaskFactory,
        // ModeTaskFactory, ScheduleTaskFactory and PacketTaskFactory (not in the build yet), in that order.
        GatewayManager manager = GatewayManager.getInstance();
        manager.sendPacketsTo((g, c) -> QueryDeviceListPacket.FACTORY.create(c), false, true);
        manager.sendPacketsTo((g, c) -> QueryGroupPacket.FACTORY.create(c), false, true);
        manager.sendPacketsTo((g, c) -> QueryVersionPacket.FACTORY.create(c), false, true);
        manager.sendPacketsTo((g, c) -> StatusQuery.Factory.create(c), false, true);
        manager.sendPacketsTo((g, c) -> GatewayLogin.Factory.create(c, (byte) 1), false, true);
        manager.sendPacketsTo((g, c) -> {
            MacBind packet = MacBind.Factory.create(c, c.getMacAddressBytes());
            packet.setPort(c.getGatewayInfo().localPort);
            packet.setPacketRetryCount(1);
            return packet;
        }, false, true);

        DatabaseHelper db = database();
        int gatewayIndex = connection.getGatewayDatabaseIndex();
        int accountIndex = connection.getAccountDatabaseIndex();
        await(() -> db.getAreaList(gatewayIndex, accountIndex).size() == 1
                && db.getAreaDevices(db.getAreaList(gatewayIndex, accountIndex).get(0)).size() == 2
                && events.areaRefreshes > 0);

        List<String> lights = new ArrayList<>();
        Device group = null;
        for (Device device : db.getDevicesByGateway(gatewayIndex)) {
            if (device.isGroup()) group = device;
            else {
                lights.add(name(device.getDeviceName()));
                assertEquals("dimmable light", 1, device.getDeviceType());
            }
        }
        assertEquals(List.of("Light 1", "Light 2"), lights);
        assertEquals("Group 1", name(group.getDeviceName()));
        List<String> members = new ArrayList<>();
        for (Device device : db.getDevicesInGroupsOfGateway(group.getDatabaseIndex(), gatewayIndex)) {
            members.add(name(device.getDeviceName()));
        }
        assertEquals(List.of("Light 1", "Light 2"), members);

        AreaInfo area = db.getAreaList(gatewayIndex, accountIndex).get(0);
        assertEquals("Living room", name(area.getAreaName()));
        List<String> inArea = new ArrayList<>();
        for (DataRecords.AreaDeviceRecord record : db.getAreaDevices(area)) {
            inArea.add(name(db.getDeviceByIndex(record.getDeviceDatabaseIndex()).getDeviceName()));
        }
        assertEquals(List.of("Light 1", "Light 2"), inArea);
        assertEquals("both accounts of the gateway", 2, db.getAccountList(gatewayIndex).size());
    }

    private static void changePassword(String newPassword) {
        GatewayManager.getInstance().sendPacketsTo((gatewayConfig, connection) ->
                PasswordChangePacket.FACTORY.createPasswordChange(connection, connection.getAccountNum(),
                        ByteUtils.stringToBytes(newPassword, 16)), false, true);
    }

    @Test
    public void passwordChangeIsTakenByGatewayAndConnection() throws Exception {
        GatewayConnection connection = login("User", gateway.getAccount("User").password);
        changePassword("22222222");
        await(() -> events.passwordResult != null);
        assertTrue(events.passwordResult);
        assertEquals("22222222", gateway.getAccount("User").password);
        assertEquals("22222222", ByteUtils.bytesToStringWithoutNul(connection.getAccountPassword()));

        // The gateway no longer holds the password the connection sends: no answer, then the time-out.
        events.passwordResult = null;
        gateway.addAccount("User", "33333333");
        changePassword("44444444");
        await(() -> events.passwordResult != null);
        assertEquals(Boolean.FALSE, events.passwordResult);
        assertEquals("33333333", gateway.getAccount("User").password);
    }
}
