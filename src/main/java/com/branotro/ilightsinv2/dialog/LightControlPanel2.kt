/*
 * Base for a three-channel light panel. bindControls stores the three seek bars, brightness labels
 * and switches, fills them from the overridable value and state getters, and subscribes the panel
 * to EventBus. After that, matching DeviceStatusRecord events set the switches on the main thread.
 * Subclasses override the getters and the empty touch, progress and switch hooks, and can use
 * clampProgress and stepProgress to keep a bar within 1..254.
 */
package com.branotro.ilightsinv2.dialog

import android.app.Dialog
import android.widget.SeekBar
import android.widget.TextView
import com.branotro.ilightsinv2.message.DeviceStatusRecord
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.view.FixIOSSwitch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Arrays

abstract class LightControlPanel2 {
    /**
     * 一路的滑动条
     */
    lateinit var oneWaySeekBar: SeekBar
    /**
     * 二路的滑动条
     */
    lateinit var twoWaySeekBar: SeekBar
    /**
     * 三路的滑动条
     */
    lateinit var threeWaySeekBar: SeekBar
    /**
     * 一路的当前值
     */
    lateinit var oneWayBrightnessTV: TextView
    /**
     * 二路的当前值
     */
    lateinit var twoWayBrightnessTV: TextView
    /**
     * 三路的当前值
     */
    lateinit var threeWayBrightnessTV: TextView

    /**
     * 1路开关
     */
    lateinit var oneWaySwitch: FixIOSSwitch

    /**
     * 2路开关
     */
    lateinit var twoWaySwitch: FixIOSSwitch

    /**
     * 3路开关
     */
    lateinit var threeWaySwitch: FixIOSSwitch



    //region 灯的状态
    var lastUpdateTime: Long = 0L

    /**
     * Per-channel on/off state read by applyStates. A switch is checked only when its state is
     * exactly 1, so the default 0 leaves it off.
     */
    open fun getOneWayState(): Byte = 0

    open fun setOneWayState(state: Byte) {}

    open fun getTwoWayState(): Byte = 0

    open fun setTwoWayState(state: Byte) {}

    open fun getThreeWayState(): Byte = 0

    open fun setThreeWayState(state: Byte) {}

    /**
     * Starting brightness per channel. 127 is neither 0 nor 255, so applyStates passes it on
     * instead of forcing progress 1.
     */
    open fun getOneWayValue(): Byte = 127

    open fun getThreeWayValue(): Byte = 127

    open fun getTwoWayValue(): Byte = 127

    /**
     * Byte sequence that an event's address must equal for onDevicePrivateBackEvent to act on it.
     */
    open fun getCommandPacket(): ByteArray = ByteBuffers.twoBytes


    /**
     * 接收到设备的返回报文，同步三路开关 (on the main thread: it sets the switches)
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDevicePrivateBackEvent(event: DeviceStatusRecord) {
        // Both the address bytes and the type must match. Switch one then follows event.endpoint,
        // and switches two and three follow macAddress bytes 6 and 7, each turned on only by the
        // value 1.
        if (Arrays.equals(event.address, getCommandPacket()) && event.type == getDeviceState()) {
            oneWaySwitch.setCheck(event.endpoint== 1.toByte())
            twoWaySwitch.setCheck(event.macAddress[6] == 1.toByte())
            threeWaySwitch.setCheck(event.macAddress[7] == 1.toByte())
        }
    }

    /**
     * 刷新三路亮度的显示文字
     */
    open fun updateValueTexts() {
        // Progress is narrowed to a signed Byte first, so progress 200 reaches toPercentString as
        // -56.
        oneWayBrightnessTV.setText(ByteUtils.toPercentString(oneWaySeekBar.getProgress().toByte()))
        twoWayBrightnessTV.setText(ByteUtils.toPercentString(twoWaySeekBar.getProgress().toByte()))
        threeWayBrightnessTV.setText(ByteUtils.toPercentString(threeWaySeekBar.getProgress().toByte()))
    }

    open fun getDeviceState(): Byte = 0

    /**
     * Must run before anything touches the lateinit views. Labels are refreshed last so they show
     * the progress applyStates has just set.
     */
    fun bindControls(
        title: String,
        oneWaySeekBar: SeekBar,
        twoWaySeekBar: SeekBar,
        threeWaySeekBar: SeekBar,
        oneWayBrightness_tv: TextView,
        twoWayBrightness_tv: TextView,
        threeWayBrightness_tv: TextView,
        oneWaySwitch: FixIOSSwitch,
        twoWaySwitch: FixIOSSwitch,
        threeWaySwitch: FixIOSSwitch
    ) {
        this.oneWaySeekBar = oneWaySeekBar
        this.twoWaySeekBar = twoWaySeekBar
        this.threeWaySeekBar = threeWaySeekBar
        this.oneWayBrightnessTV = oneWayBrightness_tv
        this.twoWayBrightnessTV = twoWayBrightness_tv
        this.threeWayBrightnessTV = threeWayBrightness_tv
        this.oneWaySwitch = oneWaySwitch
        this.twoWaySwitch = twoWaySwitch
        this.threeWaySwitch = threeWaySwitch

        /**
         * 同步界面状态
         */
        applyStates(getOneWayValue(), getTwoWayValue(), getThreeWayValue())
        updateValueTexts()
    }

    /**
     * Clamps and writes back: 300 becomes 254, 0 or -5 becomes 1, and 100 stays. The result is
     * narrowed, so 254 returns as -2.
     */
    fun clampProgress(seekBar: SeekBar): Byte {
        var progress = seekBar.getProgress()
        if (progress > 254) {
            progress = 254
        } else if (progress <= 0) {
            progress = 1
        }
        seekBar.setProgress(progress)
        return progress.toByte()
    }

    /**
     * 根据灯的当前状态去设置界面
     */
    private fun applyStates(oneWay: Byte, twoWay: Byte, threeWay: Byte) {
        // Subscribing here means the status handler gets events only after bindControls has set
        // the switches it writes.
        EventBus.getDefault().register(this)
        //一路
        if (oneWay == 0.toByte() || oneWay == 255.toByte()) {
            oneWaySeekBar.setProgress(ByteUtils.unsignedByte(1.toByte()))
        } else {
            oneWaySeekBar.setProgress(ByteUtils.unsignedByte(oneWay))
        }
        oneWaySwitch.setCheck(getOneWayState() == 1.toByte())

        //二路
        if (twoWay == 0.toByte() || twoWay == 255.toByte()) {
            twoWaySeekBar.setProgress(ByteUtils.unsignedByte(1.toByte()))
        } else {
            twoWaySeekBar.setProgress(ByteUtils.unsignedByte(twoWay))
        }
        twoWaySwitch.setCheck(getTwoWayState() == 1.toByte())

        //三路
        if (threeWay == 0.toByte() || threeWay == 255.toByte()) {
            threeWaySeekBar.setProgress(ByteUtils.unsignedByte(1.toByte()))
        } else {
            threeWaySeekBar.setProgress(ByteUtils.unsignedByte(threeWay))
        }
        threeWaySwitch.setCheck(getThreeWayState() == 1.toByte())
    }

    fun currentTimeMillis(): Long = System.currentTimeMillis()

    /**
     * Step of 3 with the same 1..254 clamp: 253 up gives 254, 2 down gives 1. The value is read
     * back from the bar after setProgress.
     */
    fun stepProgress(seekBar: SeekBar, increase: Boolean): Byte {
        var progress = seekBar.getProgress()
        progress += if (increase) 3 else -3
        if (progress > 254) {
            progress = 254
        } else if (progress <= 0) {
            progress = 1
        }
        seekBar.setProgress(progress)
        return seekBar.getProgress().toByte()
    }

    /**
     * The base class leaves every dialog, touch, progress and switch hook below empty.
     */
    open fun onDialogShown(dialog: Dialog){

    }
    open fun onOneWayTouchStart(seekBar: SeekBar){

    }
    open fun onOneWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean){

    }
    open fun onOneWaySwitchChanged(isChecked: Boolean, pressed: Boolean){

    }

    open fun onTwoWayTouchStart(seekBar: SeekBar){

    }
    open fun onTwoWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean){

    }
    open fun onTwoWaySwitchChanged(isChecked: Boolean, pressed: Boolean){

    }

    open fun onThreeWayTouchStart(seekBar: SeekBar){

    }
    open fun onThreeWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean){

    }
    open fun onThreeWaySwitchChanged(isChecked: Boolean, pressed: Boolean){

    }

    open fun onOneWayTouchStop(seekBar: SeekBar){

    }
    open fun onTwoWayTouchStop(seekBar: SeekBar){

    }
    open fun onThreeWayTouchStop(seekBar: SeekBar){

    }


    open fun onOneWayTouchEnd(seekBar: SeekBar){

    }
    open fun onTwoWayTouchEnd(seekBar: SeekBar){

    }
    open fun onThreeWayTouchEnd(seekBar: SeekBar){

    }
    open fun onOneWayReleased(seekBar: SeekBar){

    }
    open fun onTwoWayReleased(seekBar: SeekBar){

    }
    open fun onThreeWayReleased(seekBar: SeekBar){

    }


}
