package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseActivity
import kotlin.jvm.internal.Ref

/**
 * Home screen after a login: names the logged-in account and hosts the home lists (areas, scenes, timers, settings).
 */
class MainActivity : BaseActivity() {
    private val areaFragment = AreaFragment()
    private val settingFragment = SettingFragment()
    private val sceneFragment = SceneFragment()
    private val timerFragment = TimerFragment()

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.mainTitle).text = manager2.getAccountName(this)
        findViewById<TextView>(R.id.mainTabArea).setOnClickListener { show(areaFragment) }
        findViewById<TextView>(R.id.mainTabSetting).setOnClickListener { show(settingFragment) }
        findViewById<TextView>(R.id.mainTabScene).setOnClickListener { show(sceneFragment) }
        findViewById<TextView>(R.id.mainTabTimer).setOnClickListener { show(timerFragment) }
        show(areaFragment)
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.mainContent, fragment).commitNow()
    }

    /**
     * Reads every local gateway's data into the database (devices, groups, versions, status,
     * accounts with their scenes, areas and timers, MAC bind) and calls onEnd once every send queue
     * has run empty and no request waits for its reply.
     */
    fun syncGateways(onEnd: () -> Unit) {
        manager2.sendPacketsTo(QueryInfoTaskFactory)
        manager2.sendPacketsTo(PowerTaskFactory(Ref.BooleanRef()))
        manager2.sendPacketsTo(QueryStatusTaskFactory)
        manager2.sendPacketsTo(ModeTaskFactory)
        manager2.sendPacketsTo(ScheduleTaskFactory(Ref.BooleanRef()))
        manager2.sendPacketsTo(PacketTaskFactory(Ref.BooleanRef()))
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (manager2.allConnected && manager2.getGateways(false).none { it.isAwaitingReply() }) onEnd()
                else handler.postDelayed(this, 300)
            }
        }, 300)
    }
}
