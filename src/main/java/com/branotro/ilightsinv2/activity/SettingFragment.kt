/*
 * Shows the settings list and tallies password-change results that arrive on EventBus. Each
 * FlagMessage bumps the result counter, and once as many results have come as changes were sent,
 * one toast reports either success or time-out. The final comparison needs failCount and
 * newPassword to be set before the results arrive.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseListFragment
import com.branotro.ilightsinv2.connection.GatewayManager
import com.branotro.ilightsinv2.message.FlagMessage
import com.branotro.ilightsinv2.util.PreferenceStore
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Home settings list. failCount is the number of password changes sent, retryState the number of
 * results back and retryFlag the number of those that succeeded.
 */
class SettingFragment : BaseListFragment() {
    var failCount = 0
    var retryFlag = 0
    var retryState = 0
    /** The password the last change sends: a remembered login password becomes it once a gateway takes it. */
    var newPassword = ""
    val gatewayManager: GatewayManager = GatewayManager.getInstance()

    /**
     * Casts on every read, so it throws if the fragment is detached or hosted by any other
     * activity.
     */
    val mainActivity: MainActivity
        get() = activity as MainActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.fragmentRecyclerView)
        list.layoutManager = LinearLayoutManager(mainActivity)
        list.adapter = SettingAdapter(this)
        showContent()
    }

    /** One password change result: true when a gateway accepted it, false when it went unanswered. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPasswordChangeResult(event: FlagMessage) {
        retryState++
        if (event.flag) retryFlag++
        PreferenceStore.getInstance(mainActivity).run { if (event.flag && isLoggedIn()) setPassword(newPassword) }
        // Example: with failCount 3 and results true, false, true, the third result passes this
        // check with retryFlag 2, so the time-out toast shows instead of success.
        if (retryState < failCount) return
        mainActivity.showToastByResOnUi(
            if (retryFlag == failCount) R.string.passwordModifySuccess else R.string.modifyAccountPasswordOverTime
        )
    }
}
