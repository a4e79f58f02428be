/*
 * Runs a device scan on a chosen local gateway: once a gateway is picked in a separate screen, the
 * start button asks it to scan, and a status packet reply starts a one-second countdown that
 * finishes the scan. Results arrive as EventBus events on the main thread and are gathered into
 * one set of database indices. When the scan is stopped by hand or the countdown reaches zero,
 * that set is passed to the result screen and this activity closes. The flag `scanning`, the
 * `countdown` value and `timeTask` are shared between click handlers, event handlers and the timer
 * thread.
 */
package com.branotro.ilightsinv2.activity

import android.animation.Animator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.command2.ByteValuePacket
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.message.DatabaseIndexMessage
import com.branotro.ilightsinv2.message.NetworkAckMessage
import com.branotro.ilightsinv2.message.ReservedMessage
import com.branotro.ilightsinv2.message.ValueMessage
import com.branotro.ilightsinv2.packet.StatusPacket3
import com.branotro.ilightsinv2.util.ByteUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Timer
import java.util.TimerTask

class DeviceScanActivity : BaseToolbarActivity() {

    /**
     * Becomes true only when the gateway confirms the scan through a status packet or when the
     * timer ticks, not when the start button is first pressed; the start/stop click and the
     * timeout handler both branch on it.
     */
    private var scanning = false
    private var gateway: GatewayConnection? = null
    private var newDeviceCount = 0
    private var updateDeviceCount = 0
    /**
     * Seconds left in the scan; the timer thread decrements it and shows it in the radar time
     * text.
     */
    private var countdown = 0
    /**
     * Every this many ticks the timer re-sends the remaining time to the gateway.
     */
    private var updateInterval = 10
    /**
     * Scan length sent to the gateway on start, and the upper limit the countdown is clamped to.
     */
    private var scanTimeout = 180

    /**
     * Request code for the gateway picker, checked again in onActivityResult.
     */
    private var gatewaySelectRequestCode = 1

    /**
     * Holds both new-device database indices and updated-device values, so a number seen from one
     * event kind is skipped when it arrives from the other.
     */
    private val scannedDevices = HashSet<Int>()


    /**
     * The three radar animators share one target image; the start and stop helpers run some of
     * them and cancel the others.
     */
    private lateinit var inAnimator: Animator
    private lateinit var keepAnimator: Animator
    private lateinit var outAnimator: Animator

    /**
     * `timer` is created once in onCreate and cancelled in onDestroy; `timeTask` is the single
     * task scheduled on it.
     */
    private lateinit var timer: Timer
    private lateinit var timeTask: TimerTask

    private fun refreshCountTexts() {
        updateCountTexts()
    }

    private fun updateCountTexts() {
        val countText = "${newDeviceCount} ${getString(R.string.new_device_found)}"
        val updateCountText = "${updateDeviceCount} ${getString(R.string.device_updated)}"
        findViewById<TextView>(R.id.deviceScanCountText).setText(countText)
        findViewById<TextView>(R.id.deviceScanUpdateCountText).setText(updateCountText)
    }

    /**
     * The set is passed as a Serializable extra, and finish() then closes this screen so the scan
     * cannot run on behind the result screen.
     */
    private fun openResultActivity() {
        val intent = Intent(this, DeviceScanResultActivity::class.java)
        intent.putExtra("DeviceScanResult", scannedDevices)
        startActivity(intent)
        finish()
    }

    private fun startRadarAnimation() {
        inAnimator.start()
        keepAnimator.start()
        outAnimator.cancel()
        findViewById<TextView>(R.id.deviceScanCountText).visibility = View.VISIBLE
        findViewById<TextView>(R.id.deviceScanUpdateCountText).visibility = View.VISIBLE
    }

    private fun stopRadarAnimation() {
        inAnimator.cancel()
        keepAnimator.cancel()
        outAnimator.start()
        findViewById<TextView>(R.id.deviceScanCountText).visibility = View.GONE
        findViewById<TextView>(R.id.deviceScanUpdateCountText).visibility = View.GONE
    }

    private fun initToolbar() {
        // Does nothing when called from onCreate, because `gateway` is set only after a gateway is
        // picked.
        gateway?.dropSceneStatusPackets()
    }

    private fun initAnimators() {
        inAnimator = loadAnimator(R.animator.gateway_scan_in_animator)
        outAnimator = loadAnimator(R.animator.gateway_scan_out_animator)
        keepAnimator = loadAnimator(R.animator.gateway_scan_keep_animator)
        inAnimator.setTarget(findViewById<ImageView>(R.id.deviceScanRadarWave))
        outAnimator.setTarget(findViewById<ImageView>(R.id.deviceScanRadarWave))
        keepAnimator.setTarget(findViewById<ImageView>(R.id.deviceScanRadarWave))
    }

    private fun setupListeners() {
        // One button both starts and stops the scan, branching on `scanning`.
        findViewById<Button>(R.id.deviceScanStartScan).setOnClickListener {
            if (gateway == null) {
                showToastByResOnUi(R.string.no_gateway_has_selected)
                return@setOnClickListener
            } else {
                // This event is posted on every press once a gateway is set, whether the press
                // starts or stops the scan.
                postEvent(ReservedMessage())
            }
            if (scanning) {
                // Stop path: halts the countdown, re-enables gateway selection, sends a scan time
                // of 0 to a local gateway, and opens the results.
                scanning = false
                stopRadarAnimation()
                timeTask.cancel()
                countdown = 0
                findViewById<TextView>(R.id.deviceScanRadarTime).setText(countdown.toString())
                findViewById<Button>(R.id.deviceScanStartScan).text = getString(R.string.start)
                findViewById<Button>(R.id.deviceScanSelectGateway).isEnabled = true
                findViewById<Button>(R.id.deviceScanSelectGateway)
                    .setBackgroundResource(R.drawable.bg_selector_blue_round_style)
                gateway?.let {
                    if (!it.isRemote) {
                        gateway?.sendPacket(
                            ByteValuePacket.FACTORY.createByteValue(
                                it,
                                0
                            ), true
                        )
                    }
                }
                openResultActivity()
            } else {
                // Start path: only sends the request. The countdown itself is scheduled later,
                // when the confirming status packet arrives.
                countdown = scanTimeout
                if (scanning) {
                    timeTask.cancel()
                } else {
                    // A new task is built here because the task used by an earlier scan was
                    // cancelled when that scan stopped.
                    timeTask = ScanTimerTask()
                }
                // Both buttons stay disabled until the gateway answers, either with a status
                // packet that re-enables start or with a failure that re-enables both.
                findViewById<Button>(R.id.deviceScanStartScan).isEnabled = false
                findViewById<Button>(R.id.deviceScanStartScan).text = getString(R.string.requesting)
                findViewById<Button>(R.id.deviceScanSelectGateway).isEnabled = false
                findViewById<Button>(R.id.deviceScanSelectGateway)
                    .setBackgroundResource(R.drawable.bg_round_style_grey)
                gateway?.let {
                    if (!it.isRemote) {
                        gateway?.sendPacket(
                            ByteValuePacket.FACTORY.createByteValue(
                                it,
                                scanTimeout
                            ), true
                        )
                        // After this the countdown starts at 179. The first tick is not a multiple
                        // of 10, so nothing is re-sent until the countdown reaches 170.
                        countdown--
                    }
                }
            }
        }

        // The picker returns its choice through onActivityResult.
        findViewById<Button>(R.id.deviceScanSelectGateway).setOnClickListener {
            val intent = Intent(this, GatewaySelectedActivity::class.java)
            startActivityForResult(intent, gatewaySelectRequestCode)
        }
    }

    /**
     * Runs once a second on the Timer thread. Field changes happen here, while every view change
     * is posted to the UI thread.
     */
    private inner class ScanTimerTask : TimerTask() {
        override fun run() {
            // Re-send the remaining scan time to the gateway every updateInterval ticks
            if (countdown % updateInterval == 0) {
                gateway?.let {
                    if (!it.isRemote) {
                        gateway?.sendPacket(
                            ByteValuePacket.FACTORY.createByteValue(
                                it,
                                countdown
                            )
                        )
                    }
                }
                // Clamp: any value above 180 is brought back down to 180.
                if (countdown > scanTimeout) {
                    countdown = scanTimeout
                }
            }
            // For example, a countdown of 1 becomes 0 on one tick. On the next tick 0 % 10 is 0,
            // so 0 is sent to the gateway, then the else branch ends the scan and opens the
            // results.
            if (countdown > 0) {
                scanning = true
                countdown--
            } else {
                scanning = false
                runOnUiThread {
                    stopRadarAnimation()
                }

                countdown = 0
                timeTask.cancel()
                // Called from the timer thread; the activity starts the result screen and finishes
                // without switching to the UI thread.
                openResultActivity()
            }

            runOnUiThread {
                findViewById<TextView>(R.id.deviceScanRadarTime).setText(countdown.toString())
            }
        }
    }

    private fun initTimer() {
        timer = Timer()
        timeTask = ScanTimerTask()
    }

    private fun initTitle() {
        setTitle(R.string.scan_device)
    }

    override fun getLayoutResId(): Int = R.layout.activity_device_scan

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initTitle()
        initTimer()
        initAnimators()
        setupListeners()
        refreshCountTexts()
        initToolbar()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only acts on the picker's result code 1 with data; index 0 is used if the extra is
        // missing.
        if (requestCode == gatewaySelectRequestCode && resultCode == 1 && data != null) {
            val index = data.getIntExtra("GatewayDatabaseIndex", 0)
            val tmpGateway = database.getGatewayByIndex(index)
            if (tmpGateway != null) {
                // The database record gives the MAC, and the live connection is looked up by that
                // MAC. With no connection the gateway counts as offline.
                val conn = manager2.getGateway(tmpGateway.macAddress)
                if (conn != null) {
                    gateway = conn
                    // The stored name is raw bytes, decoded as UTF-8 with NUL characters trimmed
                    // before display.
                    findViewById<Button>(R.id.deviceScanSelectGateway).text = ByteUtils.trimNul(tmpGateway.gatewayName.toString(Charsets.UTF_8))

                    // When the new-device address read from the database, taken as a short, is
                    // zero or negative, scanning is blocked and a toast names the gateway.
                    if(ByteUtils.bytesToShort(database.getNewDeviceAddress(conn.gatewayInfo)) <= 0){
                        findViewById<Button>(R.id.deviceScanStartScan).isEnabled = false
                        findViewById<Button>(R.id.deviceScanStartScan).setBackgroundResource(R.drawable.bg_style_circle_grey)
                        updateToastShort(String.format(getString(R.string.no_device_foundf), conn.gatewayNameText, getString(R.string.area)))
                    }


                    else {
                        // Remote gateways can be selected but cannot scan. This matches the
                        // `isRemote` checks that skip every scan packet.
                        if (conn.isRemote) {
                            showToastByResOnUi(R.string.remote_gateway_currently_cannot_scan)
                            findViewById<Button>(R.id.deviceScanStartScan).isEnabled = false
                            findViewById<Button>(R.id.deviceScanStartScan).setBackgroundResource(R.drawable.bg_style_circle_grey)
                        } else {
                            findViewById<Button>(R.id.deviceScanStartScan).isEnabled = true
                            findViewById<Button>(R.id.deviceScanStartScan).setBackgroundResource(R.drawable.bg_style_circle_blue)
                        }
                    }
                } else {
                    showToastByResOnUi(R.string.gateway_offline)
                    findViewById<Button>(R.id.deviceScanStartScan).isEnabled = false
                    findViewById<Button>(R.id.deviceScanStartScan).setBackgroundResource(R.drawable.bg_style_circle_grey)
                }
            } else {
                showToastByResOnUi(R.string.no_gateway_selected)
                findViewById<Button>(R.id.deviceScanStartScan).isEnabled = false
                findViewById<Button>(R.id.deviceScanStartScan).setBackgroundResource(R.drawable.bg_style_circle_grey)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceDetectedUpdateEvent(message: ValueMessage) {
        if (scannedDevices.contains(message.value)) {
            logMessage("扫描到的设备已经存在")
            return
        } else {
            logMessage("更新已存在的设备")
            scannedDevices.add(message.value)
            updateDeviceCount++
            updateCountTexts()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNewDeviceDetectedEvent(message: DatabaseIndexMessage) {
        logMessage("DeviceScanActivity  探测到新设备！")
        database.getDeviceByIndex(message.databaseIndex)?.let {
            logMessage("扫描设备接收到的MAC ADDRESS ${ByteUtils.bytesToSpacedHex(it.macAddress)}")
            if (scannedDevices.contains(message.databaseIndex)) {
                logMessage("扫描到的设备已经存在")
                return
            } else {
                logMessage("扫描到的设备不存在，添加到扫描到的新设备里面")
                scannedDevices.add(message.databaseIndex)
                newDeviceCount++
                updateCountTexts()
            }
            logMessage("扫描设备接收到的MAC ADDRESS ${ByteUtils.bytesToSpacedHex(it.macAddress)}")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onResultSearchDeviceState(packet: StatusPacket3) {
        // The `!scanning` check keeps repeated confirmations from scheduling the same task a
        // second time.
        if (packet.parse() != 0.toByte() && ByteUtils.unsignedByte(packet.parse()) > 0 && !scanning) {
            scanning = true
            findViewById<Button>(R.id.deviceScanStartScan).isEnabled = true
            findViewById<Button>(R.id.deviceScanStartScan).text = getString(R.string.stop)

            startRadarAnimation()

            findViewById<Button>(R.id.deviceScanStartScan).text = getString(R.string.stop)
            timer.schedule(timeTask, 0, 1000)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchDeviceOverTime(message: NetworkAckMessage) {
        if(!scanning){
            updateToastShort(getString(R.string.requestScanFail))
            findViewById<Button>(R.id.deviceScanSelectGateway).isEnabled = true
            findViewById<Button>(R.id.deviceScanSelectGateway).setBackgroundResource(R.drawable.bg_selector_blue_round_style)

            findViewById<Button>(R.id.deviceScanStartScan).isEnabled = true
            findViewById<Button>(R.id.deviceScanStartScan).text = getString(R.string.start)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the countdown first, so no tick touches the views after destruction.
        timer.cancel()
        if (scanning) {
            scanning = false
            // The event is posted only if a scan was running, matching the event sent when
            // scanning starts or stops.
            postEvent(ReservedMessage())
        }
        initToolbar()
        // Tells a local gateway to stop by sending a scan time of 0, the same value the stop
        // button sends.
        gateway?.let {
            if (!it.isRemote) {
                gateway?.sendPacket(
                    ByteValuePacket.FACTORY.createByteValue(
                        it,
                        0
                    )
                )
            }
        }
    }
}
