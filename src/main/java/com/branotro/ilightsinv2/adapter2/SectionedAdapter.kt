/*
 * Shows one mixed list of section headers, areas, devices and timers in a single RecyclerView,
 * each row bound from whatever object sits at that position. getItemViewType picks a layout
 * resource from the element's class, onCreateViewHolder inflates that layout, and
 * SectionViewHolder looks up only the views that layout contains. onBindViewHolder then casts the
 * element and fills the row: headers and areas report expand toggles to the two listeners, devices
 * decode their sceneState bytes into a read-only switch and status text, and timers show times and
 * repeat settings. The adapter reads mDataArrayList but never changes it, so callers own
 * insertion, removal and change notification.
 */
package com.branotro.ilightsinv2.adapter2

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.view.DualStateTextView
import com.branotro.ilightsinv2.view.FixIOSSwitch
import kotlin.experimental.and

/**
 * Element order in mDataArrayList is display order. fourChannel only changes which sceneState byte
 * gives the on/off state for the multi-channel device types. Section header clicks go to
 * mSectionStateChangeListener and area clicks go to mAreaStateChangeListener.
 */
class SectionedAdapter(private val fourChannel: Boolean,
                       private val mContext: Context,
                       private val mDataArrayList: ArrayList<Any>,
                       private val mSectionStateChangeListener: ItemCheckListener,
                       private val mAreaStateChangeListener: DeviceCheckListener)
    : RecyclerView.Adapter<SectionedAdapter.SectionViewHolder>() {

    /**
     * viewType is the layout resource ID from getItemViewType. The init block assigns only the
     * lateinit fields belonging to that layout. Reading a field from another layout's group, for
     * example contentText on a timer holder, throws UninitializedPropertyAccessException.
     */
    class SectionViewHolder(itemView: View, val viewType: Int) : RecyclerView.ViewHolder(itemView) {
        lateinit var sectionNameTV: TextView
        lateinit var sectionContentTV: TextView
        lateinit var sectionToggleButton: ImageView
        lateinit var sectionLayout: FrameLayout

        lateinit var areaIconTitle: TextView
        lateinit var areaIconImage: ImageView
        lateinit var areaToggleButton: ImageView
        lateinit var areaLayout: FrameLayout

        //for device
        lateinit var deviceIconImage: ImageView
        lateinit var deviceIconTitle: TextView
        lateinit var contentText : TextView
        lateinit var iosSwitch: FixIOSSwitch

        lateinit var itemTimerName: TextView
        lateinit var itemTimerStartTime: TextView
        lateinit var itemTimerEndTime: TextView
        lateinit var repeatType: ImageView
        lateinit var repeatParams: TextView
        lateinit var mon: DualStateTextView
        lateinit var tue: DualStateTextView
        lateinit var wen: DualStateTextView
        lateinit var thu: DualStateTextView
        lateinit var fri: DualStateTextView
        lateinit var sat: DualStateTextView
        lateinit var sun: DualStateTextView
        lateinit var itemTimerShSwitch: FixIOSSwitch
        lateinit var itemTimerSelectedCheckbox: CheckBox

        /**
         * A viewType that matches none of the four layouts leaves every field unassigned. Binding
         * such a holder would fail on the first field access.
         */
        init {
            when(viewType) {
                // area item layout
                R.layout.item_area -> {
                    areaToggleButton = itemView.findViewById(R.id.areaToggleButton)
                    areaIconImage = itemView.findViewById(R.id.areaIconImage)
                    areaIconTitle = itemView.findViewById(R.id.areaIconTitle)
                    areaLayout = itemView.findViewById(R.id.areaLayout)
                }
                // device item layout
                R.layout.item_device -> {
                    //deviceIcon
                    deviceIconImage = itemView.findViewById(R.id.deviceIconImage)
                    deviceIconTitle = itemView.findViewById(R.id.deviceIconTitle)
                    contentText = itemView.findViewById(R.id.deviceIconContent)
                    iosSwitch = itemView.findViewById(R.id.deviceSwitch)
                }
                // section header layout
                R.layout.item_section -> {
                    sectionToggleButton = itemView.findViewById(R.id.sectionToggleButton)
                    sectionNameTV = itemView.findViewById(R.id.sectionNameTV)
                    sectionContentTV = itemView.findViewById(R.id.sectionContentTV)
                    sectionLayout = itemView.findViewById(R.id.sectionLayout)
                }
                // timer item layout
                R.layout.item_timer -> {
                    itemTimerName = itemView.findViewById(R.id.dualStateHolderTitleView)
                    itemTimerStartTime = itemView.findViewById(R.id.dualStateHolderSubtitleView)
                    itemTimerEndTime = itemView.findViewById(R.id.dualStateHolderStatusView)
                    repeatType = itemView.findViewById(R.id.dualStateHolderIconView)
                    repeatParams = itemView.findViewById(R.id.dualStateHolderFooterView)
                    mon = itemView.findViewById(R.id.dualStateHolderFirstStateView)
                    tue = itemView.findViewById(R.id.dualStateHolderSecondStateView)
                    wen = itemView.findViewById(R.id.dualStateHolderThirdStateView)
                    thu = itemView.findViewById(R.id.dualStateHolderFourthStateView)
                    fri = itemView.findViewById(R.id.dualStateHolderFifthStateView)
                    sat = itemView.findViewById(R.id.dualStateHolderSixthStateView)
                    sun = itemView.findViewById(R.id.dualStateHolderSeventhStateView)
                    itemTimerShSwitch = itemView.findViewById(R.id.dualStateHolderSwitchView)
                    itemTimerSelectedCheckbox = itemView.findViewById(R.id.dualStateHolderCheckBox)
                }
            }
        }

        /**
         * Uses contentText, which is set only for item_device holders. Device binding passes the
         * switch's checked state here, so the status line appears only while the device reads as
         * on.
         */
        fun setContentVisible(visible: Boolean) {
            if (visible) {
                contentText.visibility = View.VISIBLE
            } else {
                contentText.visibility = View.GONE
            }
        }

        /**
         * The three show*Mode methods differ only in the repeat icon and in which views appear.
         * Once and cycle modes hide the seven weekday views and show repeatParams. Week mode does
         * the reverse. Only item_timer holders have these views.
         */
        fun showOnceMode() {
            this.repeatType.setImageResource(R.drawable.timer_repeat_once)
            this.mon.visibility = View.GONE
            this.tue.visibility = View.GONE
            this.wen.visibility = View.GONE
            this.thu.visibility = View.GONE
            this.fri.visibility = View.GONE
            this.sat.visibility = View.GONE
            this.sun.visibility = View.GONE
            this.repeatParams.visibility = View.VISIBLE
        }

        fun showCycleMode() {
            this.repeatType.setImageResource(R.drawable.timer_repeat_cycle)
            this.mon.visibility = View.GONE
            this.tue.visibility = View.GONE
            this.wen.visibility = View.GONE
            this.thu.visibility = View.GONE
            this.fri.visibility = View.GONE
            this.sat.visibility = View.GONE
            this.sun.visibility = View.GONE
            this.repeatParams.visibility = View.VISIBLE
        }

        fun showWeekMode() {
            this.repeatType.setImageResource(R.drawable.timer_repeat_week)
            this.mon.visibility = View.VISIBLE
            this.tue.visibility = View.VISIBLE
            this.wen.visibility = View.VISIBLE
            this.thu.visibility = View.VISIBLE
            this.fri.visibility = View.VISIBLE
            this.sat.visibility = View.VISIBLE
            this.sun.visibility = View.VISIBLE
            this.repeatParams.visibility = View.GONE
        }
    }

    /**
     * Checks run in order: SelectableItem, then AreaInfo, then Timer2. Any other element falls through
     * to the device type and is later cast to Device, so any other class in the list fails
     * with a ClassCastException when bound.
     */
    override fun getItemViewType(position: Int): Int {

        // The returned layout ID is reused as the view type. This lets onCreateViewHolder inflate
        // it directly and the holder switch on it without a separate mapping.
        return when {
            isSectionItem(position) -> {
                R.layout.item_section
            }
            isAreaItem(position) -> {
                R.layout.item_area
            }
            isTimerItem(position) -> {
                R.layout.item_timer
            }
            else -> {
                R.layout.item_device
            }
        }

    }


    private fun isAreaItem(position: Int): Boolean {
        return  mDataArrayList[position] is AreaInfo
    }

    private fun isSectionItem(position: Int): Boolean {
        return mDataArrayList[position] is SelectableItem
    }

    private fun isTimerItem(position: Int): Boolean {
        return mDataArrayList[position] is Timer2
    }

    /**
     * Inflating with the parent but attachToRoot false gives the row the RecyclerView's layout
     * params without adding it to the parent. RecyclerView attaches it itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionedAdapter.SectionViewHolder {
        val view: View = LayoutInflater.from(mContext).inflate(viewType, parent, false)
        return SectionViewHolder(view, viewType)
    }

    override fun getItemCount(): Int {
        return mDataArrayList.size
    }

    private fun getResString(resId: Int): String{
        return mContext.getString(resId)
    }

    private fun logInfo(msg: String) {
        Log.i("SectionedAdapter", msg)
    }

    /**
     * Every branch casts the element to the class that getItemViewType matched, so the two methods
     * must test classes in agreement. Views are recycled, so each branch sets or hides the views
     * it uses on every bind.
     */
    override fun onBindViewHolder(holder: SectionedAdapter.SectionViewHolder, position: Int) {
        when (holder.viewType) {
            R.layout.item_section -> {
                val section: SelectableItem = mDataArrayList[position] as SelectableItem
                // expanded is copied from the item at bind time and captured by the click
                // listener. Each click flips only this local copy, turns the arrow to 180 or back
                // to 0 degrees, and passes the new value to the listener. section.isChecked itself
                // is not written here. Re-binding the row starts again from the item's field.
                var expanded = section.isChecked
                holder.sectionNameTV.text = section.name
                holder.sectionContentTV.text = section.address
                // setOnClickListener replaces the previous listener, so a recycled header never
                // reports clicks for the item it showed before.
                holder.sectionLayout.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        expanded = !expanded
                        if (expanded){
                            holder.sectionToggleButton.rotation = 180f
                        }else{
                            holder.sectionToggleButton.rotation = 0f
                        }
                        mSectionStateChangeListener.onItemChecked(section, expanded)
                    }
                })

            }
            R.layout.item_area -> {
                val area : AreaInfo = mDataArrayList[position] as AreaInfo
                // Works the same way as the section header. Clicks flip the captured copy of
                // area.isExpanded, rotate areaToggleButton, and report area with the new flag
                // through onDeviceChecked.
                var expanded = area.isExpanded
                holder.areaIconTitle.text = area.getDisplayName()
                holder.areaIconImage.setImageResource(R.drawable.area_icon)
                holder.areaLayout.setOnClickListener (object : View.OnClickListener{
                    override fun onClick(p0: View?) {
                        expanded = !expanded
                        if (expanded){
                            holder.areaToggleButton.rotation = 180f
                        }else{
                            holder.areaToggleButton.rotation = 0f
                        }
                        mAreaStateChangeListener.onDeviceChecked(area, expanded)
                    }
                })
            }
            R.layout.item_device -> {
                val deviceItem: Device = mDataArrayList[position] as Device
                holder.deviceIconTitle.text = deviceItem.getDisplayName(mContext)
                holder.deviceIconImage.setImageResource(deviceItem.displayImageID)

                // The switch only displays state. It is made non-clickable and forced visible here
                // because a recycled row may have had it hidden by the type 17 branch.
                holder.iosSwitch.isClickable = false
                holder.iosSwitch.visibility = View.VISIBLE

                // Logs the raw scene bytes as spaced hex on every bind of a device row.
                logInfo("${deviceItem.getDisplayName(mContext)} state ---> ${ByteUtils.bytesToSpacedHex(deviceItem.sceneState)}")
                // Each branch reads fixed indices of sceneState. The array must reach the highest
                // index that type uses, up to index 5 for type 10, or the bind throws
                // ArrayIndexOutOfBoundsException.
                val state = deviceItem.sceneState
                var contentText:String
                val isOpen: Boolean

                when (deviceItem.deviceType) {
                    // Byte 1 is brightness and bytes 2–3 hold the colour temperature. Those two
                    // bytes are byte-swapped by reverseBytes2 before bytesToColorTemp converts
                    // them. The device counts as on when byte 1 is non-zero. For example, state[1]
                    // = 0 unchecks the switch and hides the text.
                    2, 20002, 30002 -> {
                        val temperature = ByteUtils.bytesToColorTemp(ByteUtils.reverseBytes2(byteArrayOf(state[2], state[3])))
                        contentText = getResString(R.string.brightness) + " " + ByteUtils.toPercentString(state[1]) + "  " + getResString(R.string.colorTemperature) + " " + temperature
                        isOpen = state[1] != 0x00.toByte()
                        holder.contentText.text = contentText
                        holder.iosSwitch.setCheck(isOpen )
                        holder.setContentVisible(holder.iosSwitch.isCheck())
                    }
                    // Three-way and two-way lights read bytes 1–3 or 1–2 as separate channels.
                    // Such a light is on if any channel differs from 0xFF. A three-way light with
                    // all three bytes at 0xFF shows the off label three times and an unchecked
                    // switch. Other lights in this group use only the byte 1 brightness, with zero
                    // meaning off.
                    1, 40002, 50002 -> {
                        // a channel value of 0xFF is shown with its own label instead of a percentage
                        if (deviceItem.isThreeWayLight) {
                            contentText = (if (state[1].and(0xFF.toByte()) == 0xFF.toByte()) getResString(R.string.off) else ByteUtils.toPercentString(state[1])) +
                                    " " + (if (state[2].and(0xFF.toByte()) == 0xFF.toByte()) getResString(R.string.off) else ByteUtils.toPercentString(state[2])) +
                                    " " + (if (state[3].and(0xFF.toByte()) == 0xFF.toByte()) getResString(R.string.off) else ByteUtils.toPercentString(state[3]))
                            isOpen = (state[1].and(0xFF.toByte()) != 0xFF.toByte()
                                    || state[2].and(0xFF.toByte()) != 0xFF.toByte()
                                    || state[3].and(0xFF.toByte()) != 0xFF.toByte()
                                    )
                            holder.iosSwitch.setCheck(isOpen)
                        } else if (deviceItem.isTwoWayLight) {
                            //2 way light
                            contentText = (if (state[1].and(0xFF.toByte()) == 0xFF.toByte()) getResString(R.string.off) else ByteUtils.toPercentString(state[1])) +
                                    " " + (if (state[2].and(0xFF.toByte()) == 0xFF.toByte()) getResString(R.string.off) else ByteUtils.toPercentString(state[2]))
                            isOpen = (state[1].and(0xFF.toByte()) != 0xFF.toByte()
                                    || state[2].and(0xFF.toByte()) != 0xFF.toByte()
                                    )
                            holder.iosSwitch.setCheck(isOpen )
                        } else {
                            //others
                            isOpen = state[1] != 0x00.toByte()
                            contentText = "${getResString(R.string.brightness)} ${ByteUtils.toPercentString(state[1])}"
                            holder.iosSwitch.setCheck(isOpen )
                        }
                        // contentText is set in every sub-branch above, so the text view and
                        // visibility can be updated once after the switch state is chosen.
                        holder.contentText.text = contentText
                        holder.setContentVisible(holder.iosSwitch.isCheck())
                    }
                    // Byte 2 alone gives the on/off state, and no status text is shown.
                    16 -> {
                        holder.contentText.visibility = View.GONE
                        isOpen = state[2] != 0x00.toByte()
                        holder.iosSwitch.setCheck(isOpen)
                    }
                    // The switch is hidden and byte 1 chooses the up, down or stop label for the
                    // values 1, 2 or 3. Any other value leaves the text empty, but the text view
                    // is still made visible.
                    17 -> {
                        holder.iosSwitch.visibility = View.GONE
                        contentText =""
                        if (state[1] == 0x01.toByte()) {
                            contentText += getResString(R.string.up)
                        }else if (state[1] == 0x02.toByte()) {
                            contentText += getResString(R.string.down)
                        } else if (state[1] == 0x03.toByte()) {
                            contentText += getResString(R.string.stop)
                        }
                        holder.contentText.text = contentText
                        holder.contentText.visibility = View.VISIBLE
                    }
                    // Only the switch is shown. With fourChannel the state comes from byte 4,
                    // otherwise from byte 2. Any non-zero value counts as on.
                    3, 4, 5, 12, 13, 20001, 30001, 40001, 50001 -> {
                        if (fourChannel){
                            isOpen = state[4] != 0x00.toByte()
                            holder.iosSwitch.setCheck(isOpen)
                        }else{
                            isOpen = state[2] != 0x00.toByte()
                            holder.iosSwitch.setCheck(isOpen)
                        }
                        holder.contentText.visibility = View.GONE
                    }
                    // isOneSWitch uses byte 2 alone with no text. Otherwise bytes 2 and 3 are
                    // labelled open or closed, each label followed by two spaces. Any device that
                    // is not a two-switch also gets byte 4, so that case covers three channels.
                    14 -> {
                        if (deviceItem.isOneSWitch){
                            isOpen = state[2] != 0x00.toByte()
                            holder.iosSwitch.setCheck(isOpen)
                            holder.contentText.visibility = View.GONE
                        }else{
                            contentText = (if (state[2] != 0x00.toByte()) getResString(R.string.open) else getResString(R.string.closed)) +
                                    "  " + (if (state[3] != 0x00.toByte()) getResString(R.string.open) else getResString(R.string.closed)) +
                                    "  "
                            // The switch is on when any listed channel byte is non-zero. For
                            // example, bytes 2, 3, 4 = 0, 0, 1 on a three-channel device read
                            // "closed  closed  open" and check the switch.
                            if (deviceItem.isTwoSWitch){
                                isOpen = (state[2] != 0x00.toByte() || state[3] != 0x00.toByte())
                            }else{
                                contentText = contentText + (if (state[4] != 0x00.toByte()) getResString(R.string.open) else getResString(R.string.closed)) + "  "
                                isOpen = (state[2] != 0x00.toByte() || state[3] != 0x00.toByte() || state[4] != 0x00.toByte())
                            }
                            holder.iosSwitch.setCheck(isOpen)
                            holder.contentText.text = contentText
                            holder.setContentVisible(holder.iosSwitch.isCheck())
                        }
                    }
                    // Byte 1 is brightness and decides on/off. Bytes 2–5 hold either a colour
                    // temperature or a colour. The brightness prefix is always added in front of
                    // the result at the assignment further down.
                    10 -> {
                        isOpen = state[1] != 0x00.toByte()
                        contentText =
                            if (state[4] == 0x00.toByte() && state[5] == 0x00.toByte()) {
                                val temper = ByteUtils.bytesToColorTemp(ByteUtils.reverseBytes2(byteArrayOf(state[2], state[3])))
                                getResString(R.string.colorTemperature)+" $temper"
                            } else if (state[2] != 0x00.toByte() && state[3] != 0x00.toByte() && state[4] != 0x00.toByte() && state[5] != 0x00.toByte()) {
                                // Each coordinate's two bytes are passed to bytesToShort in
                                // swapped order: byte 3 before byte 2, and byte 5 before byte 4.
                                // xyToRgb then returns the red, green and blue values shown in the
                                // text.
                                val ledXBytes = byteArrayOf(state[3], state[2])
                                val ledYBytes = byteArrayOf(state[5], state[4])
                                val rgbList = ByteUtils.xyToRgb(ByteUtils.bytesToShort(ledXBytes), ByteUtils.bytesToShort(ledYBytes))
                                "R:${rgbList[0]}G:${rgbList[1]}B:${rgbList[2]}"
                            }else{
                                ""
                            }
                        holder.iosSwitch.setCheck(isOpen )
                        contentText =
                            getResString(R.string.brightness) + " " + ByteUtils.toPercentString(state[1]) + " " + contentText
                        holder.contentText.text = contentText
                        holder.setContentVisible(holder.iosSwitch.isCheck())
                    }

                    else -> {
                        // Unknown device types show only the icon, name and switch, with the
                        // status text hidden.
                        holder.contentText.visibility = View.GONE
                    }
                }
            }
            // Timer rows show the name, start and end times, and a switch built from
            // sceneState[1], where non-zero means on. The switch is display-only, and the
            // selection checkbox is always hidden in this list.
            R.layout.item_timer -> {
                val timer: Timer2 = mDataArrayList[position] as Timer2
                holder.itemTimerSelectedCheckbox.visibility = View.GONE
                holder.itemTimerName.text = (timer.displayName)
                holder.itemTimerStartTime.text = ByteUtils.formatTimeFromBytes(timer.startHour, timer.startMinute)
                holder.itemTimerEndTime.text = ByteUtils.formatTimeFromBytes(timer.endHour, timer.endMinute)

                holder.itemTimerShSwitch.setCheck(timer.sceneState[1]!=0x00.toByte())
                holder.itemTimerShSwitch.isClickable = false


                //根据重复类型类调整 控件内容
                if (timer.repeatType == Timer2.NO_REPEAT){
                    // The branch is chosen by comparing repeatType with the three Timer2
                    // constants. A value matching none of them leaves the repeat icon and views as
                    // the recycled row last set them.
                    holder.showOnceMode()
                    holder.repeatParams.text = getResString(R.string.repeatNone)
                }else if (timer.repeatType == Timer2.ONCE){
                    holder.showCycleMode()
                    // repeatCycle is placed after a zero byte in a two-byte array, and that value
                    // becomes the day count in the activeIn_Days text.
                    holder.repeatParams.text = String.format(mContext.getString(R.string.activeIn_Days, ByteUtils.bytesToShort(byteArrayOf(0, timer.repeatCycle))))
                }else if (timer.repeatType == Timer2.REPEAT){
                    holder.showWeekMode()
                    holder.fri.setState(DualStateTextView.States.on)

                    // Bit i of repeatCycle marks one weekday, from bit 0 for Sunday to bit 6 for
                    // Saturday. weeksBtn below lists the views in the same order, so index i links
                    // each bit to its view. For example, repeatCycle 0x41 sets bits 0 and 6,
                    // turning on Sunday and Saturday only.
                    val daySelection = booleanArrayOf(ByteUtils.testBit(timer.repeatCycle, 0), //Sun
                        ByteUtils.testBit(timer.repeatCycle, 1), //Mon
                        ByteUtils.testBit(timer.repeatCycle, 2), //Tue
                        ByteUtils.testBit(timer.repeatCycle, 3), //Wen
                        ByteUtils.testBit(timer.repeatCycle, 4), //Thu
                        ByteUtils.testBit(timer.repeatCycle, 5), //Fri
                        ByteUtils.testBit(timer.repeatCycle, 6) //Sat
                    )
                    val weeksBtn = arrayOf(holder.sun,
                                holder.mon,
                            holder.tue,
                            holder.wen,
                            holder.thu,
                            holder.fri,
                            holder.sat
                        )

                    // Every weekday view is set explicitly to on or off. This clears states left
                    // over from the timer a recycled row showed before.
                    for(i in daySelection.indices){
                        if(daySelection[i]){
                            weeksBtn[i].setState(DualStateTextView.States.on)
                        }else
                            weeksBtn[i].setState(DualStateTextView.States.off)
                    }
                }
            }
        }
    }


    companion object


}
