/*
 * Sets up the app's shared services when the process starts: it registers itself on the EventBus,
 * builds the database helper, tracks activities, creates one shared Timer, registers Wi‑Fi and
 * screen receivers, starts the gateway manager's workers and sends a broadcast to the current
 * broadcast address. Several inner TimerTask classes each post a single event, and their restart
 * methods cancel the current task, swap in a new instance and schedule it after a short delay, so
 * repeated calls in quick succession post one event. The toast, dialog and device-check helpers
 * all act through stackTopActivity, which is set only when an activity resumes. broadcastAddress
 * starts as the host setting or the limited broadcast address, and Wi‑Fi state changes recompute
 * it.
 */
package com.branotro.ilightsinv2.application

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.command2.NumberPacket
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.data.DatabaseHelper
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.message.SceneTimerListUpdateEvent
import com.branotro.ilightsinv2.message.GroupListUpdateEvent
import com.branotro.ilightsinv2.message.DeviceListUpdateEvent
import com.branotro.ilightsinv2.message.AccountListUpdateEvent
import com.branotro.ilightsinv2.message.AreaListUpdateEvent
import com.branotro.ilightsinv2.message.PositionSpecC
import com.branotro.ilightsinv2.message.PositionSpecK
import com.branotro.ilightsinv2.util.BackgroundService
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.util.DeviceStatePacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.UsageTracker
import java.net.NetworkInterface
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MyApplication : Application() {
    var retryCount = 0
    /**
     * Delay in milliseconds for every restart method. Group-list restarts use twice this value,
     * 600 ms.
     */
    private val retryDelay: Long = 300
    /**
     * Period in milliseconds of the self-rescheduling ResetTimerTask chain.
     */
    val timeoutDelay: Long = 30000
    // 以下是所有Task的定义
    private var managerTask = ManagerTask()
    private var areaListUpdateTask = AreaListUpdateTask()
    private var sceneTimerListUpdateTask = SceneTimerListUpdateTask()
    private var accountListUpdateTask = AccountListUpdateTask()
    private var deviceListUpdateTask = DeviceListUpdateTask()
    private var groupListUpdateTask = GroupListUpdateTask()
    private var syncTask = SyncTask()
    var currentUser = Device()
    var bufferSize = 10240
    /**
     * Computed once at construction from bufferSize's initial value, so later changes to
     * bufferSize do not change this key.
     */
    var encryptKey: ByteArray? = ByteUtils.shortToBytes(bufferSize)

    val smallBufferSize = 1024
    /**
     * Fixed at construction from smallBufferSize and never reassigned.
     */
    val defaultKey: ByteArray = ByteUtils.shortToBytes(smallBufferSize)

    var initialized = false
    var connectedList: ArrayList<Device>? = null
    var groupMap: Map<String, ArrayList<UsageTracker>>? = null
    var deviceMap: Map<String, ArrayList<DeviceStatePacket>>? = null

    // 广播地址，默认255.255.255.255; the "gateway.host" setting points it (and every other fixed
    // address of the app) at one host, such as 127.0.0.1 for runs and tests on this machine.
    var broadcastAddress = hostSetting ?: "255.255.255.255"
    var networkConnected = false
    private lateinit var screenOffReceiver: ScreenReceiver
    private lateinit var wifiStateReceiver: WifiStateReceiver
    lateinit var applicationTimer: Timer
    lateinit var databaseHelper: DatabaseHelper
    /**
     * Set in onActivityResumed. Calling any helper that uses it before an activity has resumed
     * throws UninitializedPropertyAccessException.
     */
    lateinit var stackTopActivity: BaseActivity

    /**
     * instance is assigned at the start of onCreate, so getInstance() throws if it is called
     * before the application has been created.
     */
    companion object {
        private lateinit var instance: MyApplication
        fun getInstance() = instance
        val hostSetting: String? = System.getProperty("gateway.host")?.substringBefore(':')
        // "127.0.0.1:PORT" also names the cloud (firmware) server's port; without it the gateway's is used.
        val cloudPortSetting: Int? = System.getProperty("gateway.host")?.substringAfter(':', "")?.toIntOrNull()
    }

    /**
     * Created on first access, which in onCreate happens inside startApplicationTimer. Kotlin's
     * default lazy is synchronized, so timer threads that reach it see the same instance.
     */
    private val managerLazy : GatewayManager by lazy {
        GatewayManager.getInstance()
    }

    /**
     * The order is required. instance is set first so later steps can use getInstance(), and
     * createTimer must run before startApplicationTimer schedules work on applicationTimer. The
     * manager's workers are started before setupManager sends its first broadcast.
     */
    override fun onCreate() {
        super.onCreate()
        instance = this
        EventBus.getDefault().register(this)
        initDatabase()
        registerActivityCallbacks()
        createTimer()
        registerWifiReceiver()
        registerScreenReceiver()
        startApplicationTimer()
        setupManager()
    }

    private fun setupManager() {
        val manager = managerLazy
        // Uses broadcastAddress as it stands at startup. The Wi‑Fi receiver may replace it later,
        // but this call is not repeated here.
        manager.sendBroadcastTo(broadcastAddress)
    }

    /**
     * Marks every gateway's connection ready (after a login) or not (before one, or after a failed one).
     */
    fun resumeGateways(ready: Boolean) {
        // Applies the flag to each connection the manager returns, identified by its MAC address
        // bytes.
        for (connection in managerLazy.getGateways(false)) managerLazy.setGatewayEnabled(connection.macAddressBytes, ready)
    }

    private fun initDatabase() {
        databaseHelper = DatabaseHelper(this, null, 1)
    }

    private fun startApplicationTimer() {
        managerLazy.startWorkers()
        // First link of a chain in which each ResetTimerTask schedules the next one timeoutDelay
        // ms later, for as long as the timer lives.
        applicationTimer.schedule(ResetTimerTask(), timeoutDelay)
    }

    private fun registerScreenReceiver() {
        screenOffReceiver = ScreenReceiver()
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        // Screen on and off broadcasts reach only receivers registered at runtime like this, not
        // receivers declared in the manifest.
        registerReceiver(screenOffReceiver, filter)
    }

    /**
     * Holds activities that have been created but not yet destroyed, in creation order.
     * finishAllActivities walks this list.
     */
    private lateinit var activityList: LinkedList<Activity>

    private fun registerActivityCallbacks() {
        activityList = LinkedList<Activity>()
        registerActivityLifecycleCallbacks(object: ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                activityList.remove(activity)
            }

            override fun onActivitySaveInstanceState(
                activity: Activity,
                outState: Bundle
            ) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivityCreated(
                activity: Activity,
                savedInstanceState: Bundle?
            ) {
                activityList.add(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                // Every activity in the app must extend BaseActivity, or this cast throws when
                // that activity resumes.
                stackTopActivity = activity as BaseActivity
            }
        })
    }

    private fun createTimer() {
        applicationTimer = Timer()
    }

    private fun registerWifiReceiver() {
        wifiStateReceiver= WifiStateReceiver()
        val filter = IntentFilter()
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        // This network-state broadcast is sticky, so the receiver normally runs soon after
        // registration and fills in wifiSsid and broadcastAddress.
        registerReceiver(wifiStateReceiver, filter)
    }

    var gatewayConfig = GatewayConfig()

    private val accountPasswordMap = HashMap<Byte, ByteArray>()

    // 进行一次提醒
    fun showMessage(content: String) {
        // Posts to the top activity's UI thread, so timer and worker threads may call it.
        stackTopActivity.runOnUiThread {
            stackTopActivity.showShortToast(content)
        }
    }
    fun showStringResource(content: Int) {
        stackTopActivity.runOnUiThread {
            stackTopActivity.updateToastShort(stackTopActivity.getString(content))
        }
    }
    fun getPendingCommand(index: Int): Device? {
        return null
    }

    /**
     * After delay ms (3000 by default), DeviceTask checks whether the device still exists and, if
     * it does, prompts the user.
     */
    fun scheduleDeviceTask(deviceId: Int, deviceNum: ByteArray, delay: Long = 3000) {
        val task = DeviceTask(deviceId, deviceNum)
        applicationTimer.schedule(task, delay)
    }

    fun finishAllActivities() {
        // finish() only asks for destruction, and onActivityDestroyed removes each entry later.
        // The loop therefore does not change the list while iterating it, provided it runs on the
        // main thread.
        for (activity in activityList) {
            activity.finish()
        }
        // Executors are shut down only after every tracked activity has been asked to finish.
        managerLazy.shutdownExecutors()
    }

    fun postEvent(event: Any) {
        EventBus.getDefault().post(event)
    }

    @Subscribe
    fun onCommand(command: String) {

    }

    /**
     * Each of these tasks posts one event when it runs. EventBus's default posting mode delivers
     * the event on the thread that posts it, which is the timer thread when the task is scheduled.
     */
    private inner class AccountListUpdateTask : TimerTask() {
        override fun run() {
            postEvent(AccountListUpdateEvent())
        }
    }

    private inner class AreaListUpdateTask : TimerTask() {
        override fun run() {
            postEvent(AreaListUpdateEvent())
        }
    }

    private inner class ManagerTask : TimerTask() {
        override fun run() {
            postEvent(PositionSpecC())
        }
    }

    private inner class GroupListUpdateTask : TimerTask() {
        override fun run() {
            postEvent(GroupListUpdateEvent())
        }
    }

    private inner class DeviceListUpdateTask : TimerTask() {
        override fun run() {
            postEvent(DeviceListUpdateEvent());
        }
    }

    private inner class SceneTimerListUpdateTask : TimerTask() {
        override fun run() {
            postEvent(SceneTimerListUpdateEvent())
        }
    }

    private inner class SyncTask : TimerTask() {
        override fun run() {
            postEvent(PositionSpecK())
        }
    }

    /**
     * deviceId is used both as the gateway key for the database lookup and as the index for
     * fetching the gateway connection. deviceNum is converted with bytesToShort for the lookup.
     */
    inner class DeviceTask(private val deviceId: Int, val deviceNum: ByteArray) : TimerTask() {
        override fun run() {
            val deviceMatched: Device? = databaseHelper.getDeviceInGateway(
                deviceId,
                ByteUtils.bytesToShort(deviceNum)
            )
            // If the device is still in the database after the delay, the delete did not take
            // effect, so the user is shown a dialog.
            if (deviceMatched != null) {
                val gateway = managerLazy.getGatewayByIndex(deviceId)
                val deleteDeviceRunnable = DeleteDeviceRunnable(gateway)
                // Dialogs must be shown on the UI thread, and this method runs on the timer
                // thread.
                stackTopActivity.runOnUiThread(deleteDeviceRunnable)
            }
        }

        // 设备未响应删除时弹窗提示，关闭弹窗后向网关重新发送设备号
        inner class DeleteDeviceRunnable(private val gatewayConnection: GatewayConnection?) :
            Runnable {
            override fun run() {
                if (gatewayConnection != null) {

                    stackTopActivity.showMessageDialog(getString(R.string.deleteDeviceNotResponse), object:PanelLifecycle() {
                        override fun onClose() {
                            super.onClose()
                            // Runs only after the user closes the dialog. It then sends the device
                            // number to the same gateway again.
                            gatewayConnection.sendPacket(NumberPacket.FACTORY.createNumber(gatewayConnection, deviceNum))
                        }
                    })
                } else {
                    // No gateway is found at that index, so only a toast is shown.
                    showStringResource(R.string.noGatewayConnected)
                }
            }
        }
    }

    /**
     * A TimerTask cannot be scheduled again once it has been scheduled or cancelled;
     * Timer.schedule throws IllegalStateException. That is why each restart creates a fresh
     * instance. For example, three calls 100 ms apart cancel the first two tasks, and only the
     * last posts its event, 300 ms after the final call.
     */
    fun restartDeviceListUpdateTask() {
        deviceListUpdateTask.cancel()
        deviceListUpdateTask = DeviceListUpdateTask()
        applicationTimer.schedule(deviceListUpdateTask, retryDelay)
    }

    private inner class ResetTimerTask : TimerTask() {
        override fun run() {
            // Schedules a new instance because the one that is running cannot be scheduled again.
            applicationTimer.schedule(ResetTimerTask(), timeoutDelay)
        }
    }

    fun restartSyncTask() {
        syncTask.cancel()
        syncTask = SyncTask()
        applicationTimer.schedule(syncTask, retryDelay)
    }

    fun restartSceneTimerListUpdateTask() {
        sceneTimerListUpdateTask.cancel()
        sceneTimerListUpdateTask = SceneTimerListUpdateTask()
        applicationTimer.schedule(sceneTimerListUpdateTask, retryDelay)
    }

    fun restartAreaListUpdateTask() {
        areaListUpdateTask.cancel()
        areaListUpdateTask = AreaListUpdateTask()
        applicationTimer.schedule(areaListUpdateTask, retryDelay)
    }

    fun restartAccountListUpdateTask() {
        accountListUpdateTask.cancel()
        accountListUpdateTask = AccountListUpdateTask()
        applicationTimer.schedule(accountListUpdateTask, retryDelay)
    }

    /**
     * Cancels any pending area-list update, then runs the new task's body on the calling thread instead
     * of the timer thread. The new task is never scheduled, so it only stands in as the current
     * reference for a later restart to cancel.
     */
    fun runAreaListUpdateTaskNow() {
        areaListUpdateTask.cancel()
        areaListUpdateTask = AreaListUpdateTask()
        areaListUpdateTask.run()
    }

    var wifiSsid = ""

    fun restartGroupListUpdateTask() {
        groupListUpdateTask.cancel()
        groupListUpdateTask = GroupListUpdateTask()
        // Waits twice retryDelay, which is 600 ms.
        applicationTimer.schedule(groupListUpdateTask, retryDelay*2)
    }

    // 先让原计划取消，然后执行计划
    fun runGroupListUpdateTaskNow() {
        groupListUpdateTask.cancel()
        groupListUpdateTask = GroupListUpdateTask()
        // Runs on the caller's thread, so the event is posted on that thread before this method
        // returns.
        groupListUpdateTask.run()
    }

    fun restartManagerTask() {
        managerTask.cancel()
        managerTask = ManagerTask()
        applicationTimer.schedule(managerTask, retryDelay)
    }

    /**
     * Cancels any pending manager task, then posts its event right away on the calling thread.
     */
    fun runManagerTaskNow() {
        managerTask.cancel()
        managerTask = ManagerTask()
        managerTask.run()
    }

    private inner class WifiStateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                logDebug("==================== 网络状态改变 =====================")
                val networkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
                if (networkInfo != null && networkInfo.extraInfo != null) {
                    var ssid = networkInfo.extraInfo
                    // If the name contains a quote anywhere, the first and last characters are
                    // dropped. For example, "\"MyNet\"" becomes MyNet.
                    if (ssid.indexOf('"') != -1) {
                        ssid = ssid.substring(1, ssid.length - 1)
                    }
                    wifiSsid = ssid
                }
                // Recomputed on every network state change, whether the network went up or down.
                broadcastAddress = getLocalBroadcastAddress()
            }
        }
    }

    /**
     * Returns the host setting when one is given, else the first broadcast address found on any non-loopback interface; interface order
     * decides which one wins when several networks are up. Falls back to the limited broadcast
     * address when none has one.
     */
    fun getLocalBroadcastAddress(): String {
        hostSetting?.let { return it }
        val networkInterfaces = NetworkInterface.getNetworkInterfaces()     // 获取设备中的网络接口
        while (networkInterfaces.hasMoreElements()) {
            val ni = networkInterfaces.nextElement()
            if (!ni.isLoopback) {
                for (address in ni.interfaceAddresses) {
                    if (address.broadcast == null) {
                        continue
                    }
                    val fullString = address.broadcast.toString()
                    return fullString.substring(1)
                }
            }
        }
        return "255.255.255.255"
    }

    fun getAppVersionName(): String {
        // Reads the version name that PackageManager holds for this app's own package.
        return packageManager.getPackageInfo(packageName, 0).versionName
    }

    fun readWifiSsid(): String? {
        val wifiManager: WifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
        var currentSSID: String? = null
        // When Wi‑Fi is off, this stays null and wifiSsid keeps its previous value.
        if (wifiManager.isWifiEnabled) {
            val wifiInfo: WifiInfo = wifiManager.connectionInfo
            currentSSID = wifiInfo.ssid
            // Uses the same quote stripping as the Wi‑Fi receiver: "\"MyNet\"" becomes MyNet.
            if (currentSSID != null && currentSSID!!.indexOf('"') != -1) {
                currentSSID = currentSSID!!.substring(1, currentSSID!!.length - 1)
            }
        }
        if (currentSSID != null) {
            wifiSsid = currentSSID!!
            logDebug("================ 调用 getWifiSSID 得到 " + wifiSsid + " =============")
        }
        return currentSSID
    }

    private inner class ScreenReceiver : BroadcastReceiver() {
        /**
         * One intent is built per receiver and reused, so stopService stops the same service that
         * startForegroundService started.
         */
        val screenIntent = Intent(this@MyApplication, BackgroundService::class.java)
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                logDebug("================ 屏幕熄灭了 =============")
                // A service started this way must call startForeground soon after it starts, or
                // the platform stops it.
                ContextCompat.startForegroundService(this@MyApplication, screenIntent)
            } else if (intent.action == Intent.ACTION_SCREEN_ON) {
                logDebug("================ 屏幕亮了 =============")
                stopService(screenIntent)
            }
        }
    }

    fun logDebug(content: String) {
        // Writes at error level under the tag MyApplication, so these debug lines appear in
        // error-filtered logs.
        Log.e(MyApplication::class.java.simpleName, content)
    }

    fun getAccountPassword(accountNum:Byte): ByteArray {
        return if (accountPasswordMap.containsKey(accountNum)) {
            // The value is non-null here because the key was just found and the map's value type
            // is non-nullable. Unknown account numbers get ByteBuffers.sixteenBytes instead.
            accountPasswordMap[accountNum]!!
        } else {
            ByteBuffers.sixteenBytes
        }
    }
}
