/*
 * Covers gateway search and login on LoginActivity against StandInTest's gateway, which counts the
 * login requests it receives. Most tests call search first so that a gateway record exists, then
 * log in. Results are read through Robolectric shadows: the next started activity, the latest
 * toast and the message of the latest AlertDialog. One test binds its own UDP socket to count
 * resends to a gateway that never replies.
 */
package com.branotro.ilightsinv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.branotro.ilightsinv2.activity.GatewayScanActivity;
import com.branotro.ilightsinv2.activity.LoginActivity;
import com.branotro.ilightsinv2.activity.MainActivity;
import com.branotro.ilightsinv2.application.MyApplication;
import com.branotro.ilightsinv2.device.GatewayConfig;
import com.branotro.ilightsinv2.g.message.FlagPacket;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding the gateway and logging in to it, against the gateway stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GatewayLoginTest extends StandInTest {
    /**
     * Returns null while no dialog has been shown, so an await that compares a string with it just
     * stays false until a dialog appears.
     */
    private static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void searchFindsTheGatewayAndStoresIt() throws Exception {
        search();
        List<GatewayConfig> gateways = ((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper.getAllGateways();
        assertEquals(1, gateways.size());
        assertEquals(gateway.getName(), ByteUtils.bytesToStringWithoutNul(gateways.get(0).gatewayName));
        assertEquals("127.0.0.1", gateways.get(0).ipAddress);
        assertEquals(gateway.getListenPort(), gateways.get(0).localPort);
    }

    @Test
    public void searchWithAPasswordNoAccountHasFindsNothing() throws Exception {
        GatewayScanActivity scan = startSearch("12345678");
        // Success here is the absence of a result, so there is nothing to await. The main looper
        // is drained 30 times with 50 ms pauses, about 1.5 s, before the empty table is checked.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(((MyApplication) RuntimeEnvironment.getApplication()).databaseHelper.getAllGateways().isEmpty());
        // Tapping the scan button again ends the search that is still running.
        scan.findViewById(R.id.gatewayScanStartScan).performClick();
    }

    /** Logs in as Admin with the remember box as given, logs out and returns the login screen that the logout opens. */
    private LoginActivity loginAndLogout(boolean remember) throws InterruptedException {
        search();
        LoginActivity login = open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.loginAccount)).setText("Admin");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("00000000");
        ((CheckBox) login.findViewById(R.id.loginRememberCheckBox)).setChecked(remember);
        login.findViewById(R.id.loginButton).performClick();
        // The login result arrives off the main thread, so the home's start is awaited rather than
        // read at once.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity main = open(MainActivity.class, shadowOf(login).getNextStartedActivity());
        main.findViewById(R.id.mainTabSetting).performClick();
        // Idling lets the settings list lay out, so that its child at index 2, the row that logs
        // out, exists to be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) main.findViewById(R.id.fragmentRecyclerView)).getChildAt(2).performClick();
        return open(LoginActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rememberedPasswordIsRestoredAfterLogout() throws Exception {
        LoginActivity login = loginAndLogout(true);
        assertEquals("Admin", ((EditText) login.findViewById(R.id.loginAccount)).getText().toString());
        assertEquals("00000000", ((EditText) login.findViewById(R.id.loginPassword)).getText().toString());
        assertTrue(((CheckBox) login.findViewById(R.id.loginRememberCheckBox)).isChecked());
    }

    @Test
    public void passwordNotRememberedIsNotRestored() throws Exception {
        LoginActivity login = loginAndLogout(false);
        assertEquals("", ((EditText) login.findViewById(R.id.loginPassword)).getText().toString());
        assertFalse(((CheckBox) login.findViewById(R.id.loginRememberCheckBox)).isChecked());
    }

    @Test
    public void loginOpensTheHomeScreen() throws Exception {
        search();
        // Read before the login so that the check below expects exactly one more request.
        int logins = gateway.logins;
        LoginActivity login = login("Admin", "00000000");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(login.getString(R.string.loginSuccess), ShadowToast.getTextOfLatestToast());
        // The pause leaves time for a resend to reach the gateway before the count is compared.
        Thread.sleep(1500);
        assertEquals("the reply cleared the pending request: no resend", logins + 1, gateway.logins);
    }

    @Test
    public void wrongPasswordAndUnknownAccountAreRefused() throws Exception {
        search();
        LoginActivity wrongPassword = login("Admin", "12345678");
        await(() -> wrongPassword.getString(R.string.loginFailedPassword).equals(latestDialogMessage()));
        // Each await compares against the latest dialog, so the second one passes only once a
        // dialog with a different message has replaced the first.
        LoginActivity unknownAccount = login("Nobody", "00000000");
        await(() -> unknownAccount.getString(R.string.accountisnohave).equals(latestDialogMessage()));
        assertNull(shadowOf(unknownAccount).peekNextStartedActivity());
    }

    @Test
    public void unansweredLoginIsSentThreeTimesThenTimesOut() throws Exception {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        // Builds a record by hand that points at a local port where only this test's socket
        // listens, so no reply ever comes. Its ssid is the one the app reads itself, unlike
        // GatewayRemoteTest, which changes it.
        GatewayConfig silent = new GatewayConfig();
        silent.macAddress = new byte[]{2, 0, 0, 0, 0, 1};
        silent.ipAddress = "127.0.0.1";
        silent.localPort = 58990;
        silent.ssid = application.readWifiSsid();
        silent.domainAndIPList.add(new FlagPacket((byte) 1, "127.0.0.1".getBytes()));
        application.databaseHelper.syncGatewayFull(silent);
        // The socket is bound before the login so that no request is dropped, and
        // try-with-resources frees the port afterwards.
        try (DatagramSocket socket = new DatagramSocket(58990, InetAddress.getByName("127.0.0.1"))) {
            LoginActivity login = login("Admin", "00000000");
            await(() -> login.getString(R.string.loginFailed).equals(latestDialogMessage()));
            // The datagrams are counted only after the failure dialog. Each receive returns one
            // buffered request, and the 100 ms timeout ends the loop once none remain: three
            // requests give sends = 3, then the timeout.
            socket.setSoTimeout(100);
            int sends = 0;
            try {
                while (true) {
                    socket.receive(new DatagramPacket(new byte[1024], 1024));
                    sends++;
                }
            } catch (SocketTimeoutException drained) {
                assertEquals(3, sends);
            }
        }
    }

    @Test
    public void emptyFieldSendsNothing() throws Exception {
        // Counted before the attempt, because an empty password must be refused with a toast
        // without sending anything. The 300 ms pause gives any stray request time to arrive before
        // the count is compared.
        int logins = gateway.logins;
        LoginActivity login = login("Admin", "");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.pleaseEnterPassword), ShadowToast.getTextOfLatestToast());
        Thread.sleep(300);
        assertEquals(logins, gateway.logins);
    }
}
