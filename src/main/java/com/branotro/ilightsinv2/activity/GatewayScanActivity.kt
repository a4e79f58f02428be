/*
 * Runs a timed gateway discovery scan: a button toggles a 20-second countdown driven by a
 * java.util.Timer, animates a radar view while it runs, and counts the distinct gateway MACs
 * reported through GatewayMacHolder events. A ScanTask ticks once per second on the timer thread,
 * sends PasswordChange broadcasts built from a fixed user name and the password from the PASSWORD
 * extra, and posts its UI changes through runOnUiThread. The scanning flag, countdown and round
 * are shared between the click handler and that thread. onCreate must create the timer, task and
 * animators before wiring the button, because the click handler uses all of them.
 */
package com.branotro.ilightsinv2.activity

import android.animation.Animator
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity
import com.branotro.ilightsinv2.command2.PasswordChange
import com.branotro.ilightsinv2.message.GatewayMacHolder
import com.branotro.ilightsinv2.util.ByteUtils
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GatewayScanActivity : BaseToolbarActivity() {
    /**
     * Counts the ticks where countdown was a multiple of 5; only rounds 0 and 1 send, carrying
     * round bytes 1 and 2.
     */
    private var round: Int = 0
    private val scanDuration: Int = 20
    /**
     * Seconds left in the current scan; 0 means idle or finished.
     */
    private var countdown: Int = 0
    private var scanning: Boolean = false
    private lateinit var timer: Timer
    private lateinit var timeTask: TimerTask
    private val userNameBytes: ByteArray = ByteUtils.stringToBytes("Admin", 24)
    private var passwordBytes: ByteArray = ByteUtils.stringToBytes("00000000", 16)
    /**
     * A set, so repeated reports of the same MAC are counted once.
     */
    private var foundGateways = HashSet<String>()
    private lateinit var inAnimator: Animator
    private lateinit var outAnimator: Animator
    private lateinit var keepAnimator: Animator
    /**
     * Each of these getters calls findViewById on every access instead of caching the view.
     */
    private val gatewayScanRadarWave: View get() = findViewById(R.id.gatewayScanRadarWave)
    private val gatewayScanStartScan: Button get() = findViewById(R.id.gatewayScanStartScan)
    private val gatewayScanRadarTime: TextView get() = findViewById(R.id.gatewayScanRadarTime)
    private val gatewayScanCountText: TextView get() = findViewById(R.id.gatewayScanCountText)

    private fun setupTitle() {
        setTitle(getString(R.string.gateway_scan_main_title))
    }

    /**
     * stopAnimations mirrors this: in and keep run while scanning, and out runs only when the scan
     * stops.
     */
    private fun startAnimations() {
        inAnimator.start()
        keepAnimator.start()
        outAnimator.cancel()
    }

    private fun stopAnimations() {
        inAnimator.cancel()
        keepAnimator.cancel()
        outAnimator.start()
    }

    private fun initAnimators() {
        inAnimator = loadAnimator(R.animator.gateway_scan_in_animator)
        outAnimator = loadAnimator(R.animator.gateway_scan_out_animator)
        keepAnimator = loadAnimator(R.animator.gateway_scan_keep_animator)
        inAnimator.setTarget(gatewayScanRadarWave)
        outAnimator.setTarget(gatewayScanRadarWave)
        keepAnimator.setTarget(gatewayScanRadarWave)
    }

    /**
     * Called from onCreate and on every button click, both when starting and when stopping a scan.
     */
    private fun startSearch() {
        logDebug("application().currentBroadcastIp " + myApplication.broadcastAddress)
        manager2.sendBroadcastTo(myApplication.broadcastAddress)
    }

    private fun setupStartButton() {
        gatewayScanStartScan.setOnClickListener {
            startSearch()
            if (scanning) { //立即停止扫描
                scanning = false
                stopAnimations()
                timeTask.cancel()
                countdown = 0
                gatewayScanRadarTime.text = countdown.toString()
                gatewayScanStartScan.setText(R.string.gateway_scan_start_scan)
            } else {
                // Resetting round lets a new scan send its two broadcasts again.
                round = 0
                foundGateways.clear()
                countdown = scanDuration
                if (scanning) {
                    timeTask.cancel()
                    stopAnimations()
                } else {
                    // A fresh ScanTask is needed because java.util.Timer refuses to schedule a
                    // TimerTask that has already been cancelled.
                    timeTask = ScanTask()
                }
                scanning = true
                val text = foundGateways.size.toString() + " " + getString(R.string.gateway_scan_text)
                gatewayScanCountText.visibility = View.VISIBLE
                gatewayScanCountText.text = text
                gatewayScanStartScan.setText(R.string.gateway_scan_stop_scan)
                startAnimations()
                // With delay 0 the first tick runs at once at countdown 20, then every 1000 ms.
                timer.schedule(timeTask, 0, 1000)
            }
        }
    }

    private fun loadPassword() {
        // Falls back to "00000000" when the PASSWORD extra is absent.
        passwordBytes =
            ByteUtils.stringToBytes(getStringExtraOr("PASSWORD", "00000000"), 16)
    }

    private fun initTimer() {
        timer = Timer()
        timeTask = ScanTask()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupTitle()
        loadPassword()
        initTimer()
        initAnimators()
        setupStartButton()
        startSearch()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFindGatewayResultEvent(event: GatewayMacHolder) {
        foundGateways.add(event.gatewayMac)
        val text = foundGateways.size.toString() + " " + getString(R.string.gateway_scan_text)
        gatewayScanCountText.text = text
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_gateway_scan
    }

    private inner class ScanTask : TimerTask() {
        override fun run() {
            /**
             每 5 秒发一次 Gateway User Name、PassWord 和广播次数，最多发两次；
             */
            if (countdown % 5 == 0) {
                if (round < 2)
                    manager2.sendBroadcast(
                        PasswordChange.build(
                            userNameBytes,
                            passwordBytes,
                            (round + 1).toByte()
                        )
                    )
                round += 1
            }
            // Trace: at countdown 1 the tick lowers it to 0 and the UI block below resets the
            // button; the next tick finds 0, stops the animations and cancels the task.
            if (countdown > 0) {
                scanning = true
                countdown--
            } else {
                scanning = false

                // run executes on the timer thread, so animator calls must be posted to the UI
                // thread.
                runOnUiThread { stopAnimations() }

                countdown = 0
                // timeTask refers to this running task, so the cancel ends its own repeat
                // schedule.
                timeTask.cancel()
            }

            // Runs on every tick, including the last, so the label always shows the value left
            // after this tick's change.
            runOnUiThread {
                if (countdown == 0) {
                    scanning = false
                    gatewayScanStartScan.setText(R.string.gateway_scan_start_scan)
                }
                gatewayScanRadarTime.text = countdown.toString()
            }
        }
    }
}
