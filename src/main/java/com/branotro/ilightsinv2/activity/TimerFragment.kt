/*
 * Lists timers from manager and renders each row's start and end time, repeat mode and enabled
 * state. The row switch and the long-press menu go through enableTimer and deleteTimer, which fan
 * the action out to every gateway copy of the timer, found again by name. HomeListFragment
 * supplies items, manager and mainActivity; the overrides here give it the layout, add button,
 * editor screen, data and adapter.
 */
package com.branotro.ilightsinv2.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.command2.GatewayIdentityPacket
import com.branotro.ilightsinv2.command2.TimerSet
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.view.DualStateTextView
import com.branotro.ilightsinv2.view.FixIOSSwitch
import com.branotro.ilightsinv2.viewholder.TimerHolder

/**
 * Home list of the timers (ScheduleInfoTable) of the logged-in gateways, one row per name. The add
 * button opens TimerEditActivity; a tap opens TimerDetailActivity, the switch enables or disables
 * the timer (TimerSet with its flag), a long press offers edit and delete (GatewayIdentityPacket).
 */
class TimerFragment : HomeListFragment<Timer2>() {
    override val layoutId: Int
        get() = R.layout.fragment_timer_list
    override val addButtonId = R.id.timerAddButton
    override val editScreen: Class<*> = TimerEditActivity::class.java
    override val emptyHintId = R.string.tipsForTimer

    /**
     * One row per name; copies on other gateways are reached again by name when acting on the
     * timer.
     */
    override fun load(): List<Timer2> = manager.getTimers()

    override fun createAdapter(): RecyclerView.Adapter<*> = TimerAdapter()

    /** TimerSet with the enable flag to each local gateway holding a timer of this name. */
    private fun enableTimer(timer: Timer2, enable: Boolean) {
        // Each gateway keeps its own copy with its own num. A copy whose gateway has no connection
        // is skipped without notice.
        for (copy in manager.getTimersByName(timer.name, true)) {
            val connection = manager.getGatewayByIndex(copy.gatewayIndex) ?: continue
            // The copy's own num and name identify it on that gateway; the same enable flag goes
            // to every copy.
            connection.sendPacket(TimerSet.FACTORY.createWithFlag(connection, copy.num, copy.name, enable))
        }
    }

    /** GatewayIdentityPacket (delete timer) to each local gateway holding it; the replies clear the tables. */
    private fun deleteTimer(timer: Timer2) {
        for (copy in manager.getTimersByName(timer.name, true)) {
            val connection = manager.getGatewayByIndex(copy.gatewayIndex) ?: continue
            connection.sendPacket(GatewayIdentityPacket.FACTORY.create(connection, copy.num))
        }
    }

    private fun timerMenu(timer: Timer2) {
        AlertDialog.Builder(mainActivity)
            .setTitle(timer.displayName)
            .setItems(arrayOf(getString(R.string.sceneEdit), getString(R.string.sceneDelete))) { _, which ->
                if (which == 0) {
                    // diverType 0 together with the Timer extra opens the editor on this timer.
                    startActivity(Intent(mainActivity, TimerEditActivity::class.java).putExtra("diverType", 0).putExtra("Timer", timer))
                } else {
                    // Deletion runs from onClose, which the confirm button calls; cancelling calls
                    // onReset and sends nothing.
                    mainActivity.postConfirm(getString(R.string.timerDeleteConfirm, timer.displayName), object : PanelLifecycle() {
                        override fun onClose() = deleteTimer(timer)
                    })
                }
            }
            .show()
    }

    private inner class TimerAdapter : RecyclerView.Adapter<TimerHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            TimerHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_timer, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: TimerHolder, position: Int) {
            val timer = items[position]
            holder.name.text = timer.displayName
            // Hours and minutes are stored as bytes, and ByteUtils turns each pair into the
            // displayed time.
            holder.startTime.text = ByteUtils.formatTimeFromBytes(timer.startHour, timer.startMinute)
            holder.endTime.text = ByteUtils.formatTimeFromBytes(timer.endHour, timer.endMinute)
            // Repeat: 0 once, 2 every repeatCycle days, 1 weekly on the days of repeatCycle's bits 0 (Sun) .. 6 (Sat).
            when (timer.repeatType.toInt()) {
                1 -> {
                    holder.showWeekMode()
                    val days = arrayOf(holder.sundayView, holder.mondayView, holder.tuesdayView, holder.wednesdayView,
                        holder.thursdayView, holder.fridayView, holder.saturdayView)
                    // Example: repeatCycle 0x41 sets bits 0 and 6, so Sunday and Saturday show on
                    // and the other five days off.
                    for (i in days.indices) {
                        days[i].setState(if (ByteUtils.testBit(timer.repeatCycle, i)) DualStateTextView.States.on else DualStateTextView.States.off)
                    }
                }
                2 -> {
                    holder.showCycleMode()
                    // The cycle length is read unsigned, so a stored byte 0xC8 shows as 200 days
                    // rather than a negative number.
                    holder.repeatParams.text = getString(R.string.text_scene_timing_item_repeat_cycle, ByteUtils.unsignedByte(timer.repeatCycle))
                }
                else -> {
                    holder.showOnceMode()
                    holder.repeatParams.text = getString(R.string.text_scene_timing_item_once)
                }
            }
            // The listener is cleared before setCheck, so restoring a recycled row's state cannot
            // fire the previous row's listener.
            holder.mSwitch.setOnCheckChangeListener(null)
            holder.mSwitch.setCheck(timer.timerPower.toInt() != 0)
            holder.mSwitch.setOnCheckChangeListener(object : FixIOSSwitch.OnCheckChangeListener {
                override fun onCheckChanged(checked: Boolean, fromUser: Boolean) {
                    // Only changes made by the user send TimerSet to the copies.
                    if (fromUser) enableTimer(timer, checked)
                }
            })
            holder.itemView.setOnClickListener {
                startActivity(Intent(mainActivity, TimerDetailActivity::class.java).putExtra("Timer", timer))
            }
            holder.itemView.setOnLongClickListener {
                timerMenu(timer)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }
}
