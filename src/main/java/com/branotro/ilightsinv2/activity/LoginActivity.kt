/*
 * Runs the login screen. It restores the saved credentials and shows an optional privacy dialog
 * before asking for location permission, which starts the gateway search. On the login button it
 * packs the account and password into fixed-size byte arrays and sends a login request to every
 * stored gateway. Each gateway's reply arrives as an EventBus event on the main thread, and the
 * handlers update shared counters under lock. checkLoginResult then decides, once every gateway
 * has answered, whether to open MainActivity or return to the form. The counters are reset on each
 * click, gatewayCount grows as each request is built, and loginInProgress makes the final decision
 * run once per attempt.
 */
package com.branotro.ilightsinv2.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.text.Selection
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.device.Gateway
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.dialog.DialogLifecycle
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.command2.LoginRequest
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.message.ControlMessage
import com.branotro.ilightsinv2.message.GatewayMessage
import com.branotro.ilightsinv2.message.GroupPacketMessage
import com.branotro.ilightsinv2.message.RemoteGatewayOfflineEvent
import com.branotro.ilightsinv2.message.TimerMessage
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.NetworkHelper
import com.branotro.ilightsinv2.util.PreferenceStore
import com.branotro.ilightsinv2.util.Y2kTimeEncoder
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale
import kotlin.system.exitProcess

class LoginActivity : BaseActivity() {
    /**
     * Refilled on each click by ByteUtils.stringToBytes at 24 bytes for the account and 16 for the
     * password; the same sizes are used again in onGetSystemUTCTimeBackEvent.
     */
    var accountBytes = ByteArray(24)
    var passwordBytes = ByteArray(16)
    private var passwordVisible = false
    private lateinit var emphasizeAnime: Animation
    private var loginInProgress = false
    private lateinit var prefHelper: PreferenceStore

    private val defaultAccount = "Admin"
    private val defaultPassword = "00000000"

    private val separator = " : "

    /**
     * gatewayCount counts the requests built by LoginConnectAction. responseCount counts every
     * reply, timeout or offline event, and successCount counts only time-back replies. All three
     * are read and changed under lock.
     */
    private var gatewayCount = 0
    private var responseCount = 0
    private var successCount = 0
    private val lock = Any()

    override fun getLayoutResId(): Int {
        return R.layout.activity_login
    }

    /**
     * Exiting needs confirmation; on confirm the activity finishes and the whole process is ended,
     * not just this screen.
     */
    override fun onBackPressed() {
        val confirm = getString(R.string.areYouSureToExitApplication)
        postConfirm(confirm, object : PanelLifecycle() {
            override fun onClose() {
                finish()
                System.exit(0)
            }
        })
    }

    /**
     * prefHelper must be set before restoreLoginFields and showPrivacyIfNeeded, which both read
     * preferences. emphasizeAnime is loaded before any gateway event can start it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logMessage("--------------------------LoginActivity onCreate-----------------------------")
        initAnimation()
        initPrefHelper()
        loadImages()
        restoreLoginFields()
        showPrivacyIfNeeded()
        setListeners()
        updateGatewayHint()
        myApplication.resumeGateways(false)
    }

    override fun onResume() {
        super.onResume()
        myApplication.resumeGateways(false)
    }

    /**
     * The dialog appears only for a Chinese default locale when the stored flag and
     * privacyCheckEnabled are both true; otherwise the permission request follows directly.
     * onStart ends the process. onStop clears the flag so the dialog is not shown again, then
     * continues to the permission request. onFinish shows a toast when the network type is 0 and
     * otherwise opens the privacy page.
     */
    private fun showPrivacyIfNeeded() {
        val locale = Locale.getDefault()
        if (locale.language == "zh" && (prefHelper.isNotificationEnabled() && privacyCheckEnabled)) {
            showPrivacyDialog(object : DialogLifecycle() {
                override fun onStart() {
                    super.onStart()
                    exitProcess(0)
                }

                override fun onStop() {
                    super.onStop()
                    prefHelper.setNotificationEnabled(false)
                    requestLocationPermission()
                }

                override fun onFinish() {
                    val networkHelper = NetworkHelper.getInstance(this@LoginActivity)
                    if (networkHelper.getNetworkType() == 0) {
                        showShortToast(getString(R.string.pleaseConnectToNetwork))
                    } else {
                        val intent = Intent(this@LoginActivity, AppPrivacyActivity::class.java)
                        startActivity(intent)
                    }
                }
            })
        } else {
            requestLocationPermission()
        }
    }

    /**
     * Only coarse location is checked, but both coarse and fine are requested. The answer comes
     * back in onRequestPermissionsResult under the same requestCode.
     */
    private fun requestLocationPermission() {
        if (!hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
        } else {
            startGatewaySearch()
        }
    }

    private fun initPrefHelper() {
        prefHelper = PreferenceStore.getInstance(this)
    }

    /**
     * The account is always restored, and the password only when the remember flag was saved. A
     * timestamp of 0 marks first use: the built-in account and password are filled in, remember is
     * checked and the password is shown in clear text. checkLoginResult sets the timestamp when an
     * attempt completes, so the defaults stop appearing after that.
     */
    private fun restoreLoginFields() {
        val savedRememberState = prefHelper.isLoggedIn()
        findViewById<CheckBox>(R.id.loginRememberCheckBox).isChecked = prefHelper.isLoggedIn()
        findViewById<EditText>(R.id.loginAccount).setText(prefHelper.getUsername(""))

        if (savedRememberState) {
            findViewById<EditText>(R.id.loginPassword).setText(prefHelper.getPassword())
        }

        // 首次使用应用程序，自定义默认的账号和密码
        if (prefHelper.getTimestamp() == 0L) {
            passwordVisible = true
            findViewById<EditText>(R.id.loginAccount).setText(defaultAccount)
            findViewById<EditText>(R.id.loginPassword).setText(defaultPassword)
            findViewById<CheckBox>(R.id.loginRememberCheckBox).isChecked = true
        }

        updatePasswordVisibility(passwordVisible)
    }

    /**
     * Uses the same myApplication.readWifiSsid() call that the login click makes to get the
     * current SSID.
     */
    private fun startGatewaySearch() {
        myApplication.readWifiSsid()
    }

    /**
     * Decodes accountBytes as UTF-8 and strips the NUL padding, so a padded 24-byte "Admin"
     * compares equal. The comparison is case-sensitive.
     */
    private val isAdminAccount: Boolean
        get() {
            val account = ByteUtils.trimNul(String(accountBytes, Charsets.UTF_8))
            return "Admin" == account
        }

    /**
     * Hides the button and extra options and locks both fields while replies are pending;
     * showLoginForm undoes each of these steps.
     */
    private fun showLoggingIn() {
        findViewById<Button>(R.id.loginButton).visibility = View.GONE
        findViewById<ProgressBar>(R.id.loginProgressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loginHintText).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.loginExtraOptionLayout).visibility = View.GONE
        findViewById<EditText>(R.id.loginAccount).isEnabled = false
        findViewById<EditText>(R.id.loginPassword).isEnabled = false
    }

    private fun showLoginForm() {
        findViewById<Button>(R.id.loginButton).visibility = View.VISIBLE
        findViewById<ProgressBar>(R.id.loginProgressBar).visibility = View.GONE
        findViewById<TextView>(R.id.loginHintText).visibility = View.GONE
        findViewById<FrameLayout>(R.id.loginExtraOptionLayout).visibility = View.VISIBLE
        findViewById<EditText>(R.id.loginAccount).isEnabled = true
        findViewById<EditText>(R.id.loginPassword).isEnabled = true
    }

    private fun initAnimation() {
        emphasizeAnime = loadAnimation(R.anim.emphasize_gateway)
    }

    private fun setListeners() {
        findViewById<Button>(R.id.loginButton).setOnClickListener(LoginClickListener())
        findViewById<ImageView>(R.id.loginPasswordVisible).setOnClickListener {
            passwordVisible = !passwordVisible
            updatePasswordVisibility(passwordVisible)
        }
        // Unchecking remember erases the stored password at once. Checking it stores nothing until
        // a gateway answers successfully in onGetSystemUTCTimeBackEvent.
        findViewById<CheckBox>(R.id.loginRememberCheckBox).setOnCheckedChangeListener { _: CompoundButton, checked: Boolean ->
            if (!checked) {
                prefHelper.setPassword("")
            }
        }
        // The scan screen receives the trimmed password under the extra "PASSWORD"; an empty field
        // blocks opening it.
        findViewById<TextView>(R.id.goToSearchGateway).setOnClickListener {
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.loginPassword).text.toString())) {
                showShortToast(getString(R.string.pleaseEnterPassword))
            } else {
                val intent = Intent(this@LoginActivity, GatewayScanActivity::class.java)
                intent.putExtra("PASSWORD", findViewById<EditText>(R.id.loginPassword).text.toString().trim())
                startActivity(intent)
            }
        }
    }

    /**
     * Shows the first stored gateway's name with its NUL bytes removed, or a not-found text when
     * the database holds no gateways.
     */
    @SuppressLint("SetTextI18n")
    private fun updateGatewayHint() {
        val databaseHelper = myApplication.databaseHelper
        val gatewayList = databaseHelper.getAllGateways()
        val hintText: String
        if (gatewayList.size > 0) {
            hintText = getString(R.string.loginGatewayPreHint) + separator + ByteUtils.bytesToStringWithoutNul(gatewayList[0].gatewayName)
            findViewById<TextView>(R.id.loginGatewayHint).text = hintText
        } else {
            findViewById<TextView>(R.id.loginGatewayHint).text = getString(R.string.loginGatewayNotFound)
        }
    }

    private fun loadImages() {
        setImage(findViewById(R.id.loginBackground), R.drawable.login_background)
        setImage(findViewById(R.id.loginIcon), R.drawable.home_logo)
    }

    /**
     * The icon and the input type are switched together. The cursor is then placed after the last
     * character.
     */
    private fun updatePasswordVisibility(visible: Boolean) {
        if (visible) {
            passwordVisible = true
            findViewById<ImageView>(R.id.loginPasswordVisible).setImageResource(R.drawable.ic_visible)
            findViewById<EditText>(R.id.loginPassword).inputType =
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        } else {
            passwordVisible = false
            findViewById<ImageView>(R.id.loginPasswordVisible).setImageResource(R.drawable.ic_invisible)
            findViewById<EditText>(R.id.loginPassword).inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        Selection.setSelection(findViewById<EditText>(R.id.loginPassword).text, findViewById<EditText>(R.id.loginPassword).text.length)
    }

    /**
     * Returns early unless an attempt is in progress and every gateway that got a request has
     * answered. For example, with gatewayCount 2 the first reply makes responseCount 1 and
     * returns; the second makes it 2 and continues. Clearing loginInProgress makes later stray
     * events do nothing.
     */
    private fun checkLoginResult(success: Boolean) {
        synchronized(lock) {
            val result = loginInProgress && responseCount > 0 && (responseCount >= gatewayCount)
            if (!result) {
                return
            }

            loginInProgress = false
            prefHelper.setTimestamp(System.currentTimeMillis()) // 哪个网关的初始化时间？ 第一次使用程序时需要进行初始化
            // With no successes, the generic failure text appears only when success is false.
            // onPasswordErrorEvent passes true after showing its own password or account message,
            // so the generic text is not added on top.
            if (successCount == 0) {
                runOnUiThread {
                    if (!success) {
                        val message = getString(R.string.loginFailed)
                        showLoginFailed(message)
                    }
                    myApplication.resumeGateways(false)
                    showLoginForm()
                }
            } else if (successCount == gatewayCount) {
                showShortToast(getString(R.string.loginSuccess))
                myApplication.resumeGateways(true)
                startActivityOf(MainActivity::class.java)
                manager2.setAccountCredentials(accountBytes, passwordBytes)
                myApplication.resumeGateways(true)
                finish()
            } else {
                showShortToast(getString(R.string.loginSuccess))
                startActivityOf(MainActivity::class.java)
                manager2.setAccountCredentials(accountBytes, passwordBytes)
                myApplication.resumeGateways(true)
                finish()
            }
        }
    }

    /**
     * Passed to manager2.sendPacketsTo and run once per gateway connection. Each run stores the
     * credentials on the connection and builds a LoginRequest with the connection's next sequence
     * number and the encoded current time. Because gatewayCount is incremented here,
     * checkLoginResult waits for exactly as many responses as requests were built.
     */
    private inner class LoginConnectAction : ((GatewayConfig, GatewayConnection) -> LoginRequest) {
        override fun invoke(gateway: GatewayConfig, connection: GatewayConnection): LoginRequest {
            connection.setAccountName(accountBytes)
            connection.setAccountPassword(passwordBytes)
            gatewayCount++
            return LoginRequest.create(
                accountBytes, passwordBytes,
                connection.nextSequence(),
                Y2kTimeEncoder.encodeTime()
            )
        }
    }

    private inner class LoginClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            val accountStr = findViewById<EditText>(R.id.loginAccount).text.toString()
            val passwordStr = findViewById<EditText>(R.id.loginPassword).text.toString()

            // Checks the raw text, so an account or password made only of spaces passes these
            // checks.
            if (accountStr == "") {
                showShortToast(getString(R.string.pleaseEnterAccountName))
                return
            } else if (passwordStr == "") {
                showShortToast(getString(R.string.pleaseEnterPassword))
                return
            }

            accountBytes = ByteUtils.stringToBytes(accountStr, 24)
            passwordBytes = ByteUtils.stringToBytes(passwordStr, 16)

            manager2.refreshAllGateways()

            // Admin resets every gateway's update flags to -1 only when the stored group count is
            // not already 1, then sets it to 1. Any other account always resets the flags and
            // turns a count of 1 back into 0. As a result, the first admin login after another
            // account forces a reset.
            if (isAdminAccount) {
                if (prefHelper.getGroupCount(0) != 1) {
                    for (gateway in database.getAllGateways()) {
                        database.setAllUpdateFlags(gateway.databaseIndex, -1)
                    }
                    prefHelper.setGroupCount(1)
                }
            } else {
                for (gateway in database.getAllGateways()) {
                    database.setAllUpdateFlags(gateway.databaseIndex, -1)
                }
                if (prefHelper.getGroupCount(0) == 1) {
                    prefHelper.setGroupCount(0)
                }
            }

            // Each gateway whose saved SSID differs from the current one is added with true as the
            // third argument.
            val ssid = myApplication.readWifiSsid()

            var sent = false
            for (gateway in database.getAllGateways()) {
                manager2.addGateway(
                    gateway.macAddress, gateway,
                    gateway.ssid != ssid
                )
                sent = true
            }

            // With no stored gateways, the attempt fails before the counters or the form are
            // touched.
            if (!sent) {
                showLoginFailedRes(R.string.gatewayNotFound)
                return
            }

            // Reset after the gateways are added but before sending, because LoginConnectAction
            // increments gatewayCount during sendPacketsTo.
            gatewayCount = 0
            responseCount = 0
            successCount = 0

            manager2.sendPacketsTo(LoginConnectAction(), false, false)
            findViewById<TextView>(R.id.loginHintText).setText(R.string.connectingToGateway)
            showLoggingIn()
            // checkLoginResult ignores responses until this flag is true.
            loginInProgress = true
        }

    }


    /**
     * Each found gateway replays the logo animation, replaces the hint with its name and becomes
     * myApplication.gatewayConfig, so the last event received wins.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun onGetNetworkGatewayResultEvent(event: GatewayMessage) {
        findViewById<ImageView>(R.id.loginIcon).startAnimation(emphasizeAnime)

        val hintText = getString(R.string.loginGatewayFound) + separator + ByteUtils.bytesToStringWithoutNul(event.gateway.gatewayName)
        findViewById<TextView>(R.id.loginGatewayHint).text = hintText

        myApplication.gatewayConfig = event.gateway
    }

    /**
     * Any status counts as a response. A specific message appears only for the two codes below,
     * and only while an attempt is in progress. failed is passed as checkLoginResult's success
     * argument, which keeps the generic message from being added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPasswordErrorEvent(event: ControlMessage) {
        val check = event.packet.status
        val failed: Boolean
        synchronized(lock) {
            responseCount++
            // 0xFE: wrong password, 0xFF: account does not exist
            failed = check == 0xFE.toByte() || check == 0xFF.toByte()
            if (loginInProgress) {
                runOnUiThread {
                    if (check == 0xFE.toByte()) {
                        val message = getString(R.string.loginFailedPassword)
                        showLoginFailed(message)
                    } else if (check == 0xFF.toByte()) {
                        val message = getString(R.string.accountisnohave)
                        showLoginFailed(message)
                    }
                }
            }
        }
        checkLoginResult(failed)
    }

    /**
     * Counts both a success and a response. The account row is found by gateway index, name and
     * recAccountNum, and added when missing. Index 0 is used when manager2 has no gateway for the
     * packet's MAC address. The name and password are read again from the fields rather than from
     * accountBytes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onGetSystemUTCTimeBackEvent(event: TimerMessage) {
        val packet = event.packet
        val tempAccount = Gateway()

        synchronized(lock) {
            successCount++
            responseCount++
        }

        tempAccount.name = ByteUtils.stringToBytes(findViewById<EditText>(R.id.loginAccount).text.toString(), 24)
        tempAccount.password = ByteUtils.stringToBytes(findViewById<EditText>(R.id.loginPassword).text.toString(), 16)
        val gateway = manager2.getGateway(packet.baseGatewayMacAddress)
        tempAccount.gatewayDatabaseIndex = if (gateway != null) gateway.gatewayDatabaseIndex else 0
        logMessage("网关序号  " + tempAccount.gatewayDatabaseIndex)
        var checkAccount = database.getAccountByNum(tempAccount.gatewayDatabaseIndex, tempAccount.name, event.packet.recAccountNum)
        if (checkAccount == null) {
            logMessage("checkAccount 为空！！！")
            checkAccount = database.addAccount(tempAccount.gatewayDatabaseIndex, tempAccount.name, event.packet.recAccountNum)
        }

        if (checkAccount != null) {
            logMessage("登录的账号的databaseIndex 。。。" + checkAccount.databaseIndex)
            checkAccount.password = ByteUtils.stringToBytes(findViewById<EditText>(R.id.loginPassword).text.toString(), 16)
            // The username is always saved. The password is saved only when remember is checked
            // and blanked otherwise, matching what restoreLoginFields reads back.
            prefHelper.setUsername(findViewById<EditText>(R.id.loginAccount).text.toString().trim())
            prefHelper.setLoggedIn(findViewById<CheckBox>(R.id.loginRememberCheckBox).isChecked)
            if (findViewById<CheckBox>(R.id.loginRememberCheckBox).isChecked) {
                prefHelper.setPassword(findViewById<EditText>(R.id.loginPassword).text.toString().trim())
            } else {
                prefHelper.setPassword("")
            }
            val g = manager2.getGateway(packet.baseGatewayMacAddress)
            g?.account = checkAccount
        } else {
            logMessage(">>> 账号添加到数据库异常")
        }

        checkLoginResult(false)
    }

    /**
     * A timeout counts as a response without a success, so the attempt can still complete on the
     * other gateways' replies.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSyncTimeOverTimeEvent(event: GroupPacketMessage) {
        synchronized(lock) {
            responseCount++
        }
        checkLoginResult(false)
    }

    /**
     * Handled like a timeout, with a long toast added.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRemoteGatewayOfflineEvent(event: RemoteGatewayOfflineEvent) {
        synchronized(lock) {
            responseCount++
        }
        showLongToast(getString(R.string.remoteGatewayOffline))
        checkLoginResult(false)
    }

    /**
     * Only results for this screen's requestCode are handled. An empty result array, as on cancel,
     * or a denial shows a toast and no search starts.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == this.requestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startGatewaySearch()
            } else {
                showShortToast(getString(R.string.noPermission))
            }
        }
    }

    /**
     * "Logout" sets loginInProgress, so checkLoginResult can act on the next counted event
     * whenever its response condition holds.
     */
    override fun handleCommand(command: String) {
        when (command) {
            "Logout" -> {
                loginInProgress = true
            }
        }
    }

    /**
     * Ties the permission request to its result. privacyCheckEnabled gates the privacy dialog
     * together with the locale and the stored flag.
     */
    private val requestCode = 200
    private val privacyCheckEnabled = true
}
