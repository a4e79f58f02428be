/*
 * Turns one device's three brightness bars and switches into three-channel sends through the
 * adapter's sendBrightness. Bar drags go through applyBrightness on a throttled path timed against
 * lastUpdateTime. Touch start, stop and release events send at once, then write the levels and
 * switch states back to the device and save it. The panel's getters return copies of device fields
 * taken at construction, and the progress and touch callbacks turn a channel's switch on when its
 * copy is still 0. When the dialog is shown, the device is saved, group devices pass their area
 * info to deleteAreaInfo, and the row is redrawn.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.widget.SeekBar
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.LightControlPanel2
import kotlin.math.min

class BrightnessSeekListener(private val handler: DeviceToggleHandler) : LightControlPanel2() {

    /**
     * Minimum gap in milliseconds between throttled drag sends, compared in applyBrightness
     * against the time since lastUpdateTime.
     */
    private val threshold = getCommandDelayMs(handler.clickListener.adapter.activity)
    /**
     * Gateway picked by the device's gatewayDatabaseIndex. A null entry gives a null gatewayDevice
     * through the nullable cast, while an entry of another type throws ClassCastException when the
     * listener is built.
     */
    private val gatewayDevice = getGateways(handler.clickListener.adapter.activity)[handler.clickListener.device.gatewayDatabaseIndex] as GatewayConnection?
    private var brightness = handler.clickListener.device.brightness
    private var brightness2 = handler.clickListener.device.brightness2
    private var brightness3 = handler.clickListener.device.brightness3
    private var isActive = handler.clickListener.device.isActive
    private var onoff2 = handler.clickListener.device.onoff2
    private var onoff3 = handler.clickListener.device.onoff3
    private var endPoint = handler.clickListener.device.endPoint
    private var deviceAddress = handler.clickListener.device.deviceAddress

    override fun getCommandPacket(): ByteArray = deviceAddress

    override fun getOneWayState(): Byte = isActive
    override fun setOneWayState(state: Byte) { isActive = state }

    override fun getTwoWayState(): Byte = onoff2
    override fun setTwoWayState(state: Byte) { onoff2 = state }

    override fun getThreeWayState(): Byte = onoff3
    override fun setThreeWayState(state: Byte) { onoff3 = state }

    override fun getDeviceState(): Byte = endPoint

    override fun getOneWayValue() = brightness

    /**
     * The second bar reads brightness3 and the third reads brightness2, matching the channels
     * their progress callbacks send on (3 and 2).
     */
    override fun getTwoWayValue() = brightness3

    override fun getThreeWayValue() = brightness2

    override fun onOneWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        super.onOneWayProgressChanged(seekBar, progress, fromUser)
        applyBrightness(seekBar, progress, sendCommand = true, controlChannel = 1)
        // Only ever switches the channel on; a drag never turns one off.
        if (isActive == 0.toByte()) {
            isActive = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onTwoWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        super.onTwoWayProgressChanged(seekBar, progress, fromUser)
        // A drag on the second bar is sent on channel 3 and turns on onoff3 and threeWaySwitch.
        applyBrightness(seekBar, progress, sendCommand = true, controlChannel = 3)
        if (onoff3 == 0.toByte()) {
            onoff3 = 1
            threeWaySwitch.setCheck(true)
        }
    }

    override fun onThreeWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        super.onThreeWayProgressChanged(seekBar, progress, fromUser)
        // A drag on the third bar goes out on channel 2 and turns on onoff2 and twoWaySwitch.
        applyBrightness(seekBar, progress, sendCommand = true, controlChannel = 2)
        if (onoff2 == 0.toByte()) {
            onoff2 = 1
            twoWaySwitch.setCheck(true)
        }
    }

    // The first bar's release (SeekBarChangeListener calls onTwoWayTouchStart for it) sends its level.
    override fun onTwoWayTouchStart(seekBar: SeekBar) {
        super.onTwoWayTouchStart(seekBar)
        // With sendCommand = false the send skips the threshold check and the result is stored on
        // the device.
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 1)
        if (isActive == 0.toByte()) {
            isActive = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onThreeWayTouchStart(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar)
        // Steps the bar down by 3 before sending, e.g. progress 100 becomes 97. At progress 2 the
        // result -1 is clamped by the SeekBar to its minimum, and applyBrightness then lifts it to
        // 1.
        seekBar.progress = seekBar.progress - 3
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 1)
        if (isActive == 0.toByte()) {
            isActive = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onTwoWayReleased(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar);
        seekBar.progress = seekBar.progress - 3
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 2)
        if (onoff2 == 0.toByte()) {
            onoff2 = 1
            twoWaySwitch.setCheck(true)
        }
    }

    override fun onOneWayReleased(seekBar: SeekBar) {
        super.onOneWayReleased(seekBar)
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 2)
        if (onoff2 == 0.toByte()) {
            onoff2 = 1
            twoWaySwitch.setCheck(true)
        }
    }

    override fun onThreeWayReleased(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar)
        seekBar.progress = seekBar.progress + 3
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 2);
        if (onoff2 == 0.toByte()) {
            onoff2 = 1
            twoWaySwitch.setCheck(true)
        }
    }

    override fun onOneWayTouchStop(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar)
        // Steps the bar up by 3. 253 becomes 256 only if the bar's max allows it, and
        // applyBrightness then caps both the bar and the level at 254.
        seekBar.progress = seekBar.progress + 3
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 1)
        if (isActive == 0.toByte()) {
            isActive = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onTwoWayTouchEnd(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar);
        seekBar.progress = seekBar.progress + 3
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 3)
        if (onoff3 == 0.toByte()) {
            onoff3 = 1
            threeWaySwitch.setCheck(true)
        }
    }

    override fun onThreeWayTouchStop(seekBar: SeekBar) {
        super.onThreeWayTouchStop(seekBar)
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 3)
        if (onoff3 == 0.toByte()) {
            onoff3 = 1
            threeWaySwitch.setCheck(true)
        }

    }

    override fun onOneWayTouchEnd(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar);
        seekBar.progress = seekBar.progress - 3
        applyBrightness(seekBar, seekBar.progress, sendCommand = false, controlChannel = 3)
        if (onoff3 == 0.toByte()) {
            onoff3 = 1
            threeWaySwitch.setCheck(true)
        }
    }

    /**
     * Saves the device first. Then, for group devices only, it passes the device's netAreaInfo to
     * the gateway manager's deleteAreaInfo under its databaseIndex, and finally redraws the row.
     */
    override fun onDialogShown(dialog: Dialog) {
        super.onDialogShown(dialog)
        saveDeviceAt(handler.clickListener.adapter.activity, handler.clickListener.holder.adapterPosition)
        if (handler.clickListener.device.isGroup) {
            getGatewayManager(handler.clickListener.adapter.activity).deleteAreaInfo(handler.clickListener.device.databaseIndex, netAreaInfo(handler.clickListener.adapter.activity, handler.clickListener.device))
        }
        handler.clickListener.adapter.notifyItemChanged(handler.clickListener.holder.adapterPosition)
    }

    /**
     * Builds the three channel levels for one send. The chosen channel gets the bar level clamped
     * to 1..254 and the others get 0. Channel 1 is the exception: it also carries the level of
     * whichever of the second or third switch is on. sendCommand = true is the throttled drag
     * path; false always sends and stores the result.
     */
    private fun applyBrightness(seekBar: SeekBar, progress: Int, sendCommand: Boolean, controlChannel: Int) {
        // These locals shadow the class fields of the same names, so the copies made at
        // construction are not touched here.
        var brightness = progress
        // Clamps to 1..254, e.g. 0 becomes 1 and 300 becomes 254; the bar itself is clamped the
        // same way on the next line.
        if (brightness <= 0) brightness = 1 else if (brightness > 254) brightness = 254
        if (seekBar.progress > 254) seekBar.progress = 254 else if (seekBar.progress <= 0) seekBar.progress = 1
        var brightness2: Int
        var brightness3 = when (controlChannel) {
            1 -> {
                // twoWaySwitch wins over threeWaySwitch. With the second switch on at progress 300
                // this gives brightness2 254 and brightness3 0; with both off, both other channels
                // get 255.
                if (twoWaySwitch.isCheck()) {
                    val progress1 = twoWaySeekBar.progress
                    if (progress1 <= 0) {
                        brightness2 = 1
                        0
                    } else {
                        brightness2 = min(progress1, 254)
                        0
                    }
                } else if (threeWaySwitch.isCheck()) {
                    val progress1 = threeWaySeekBar.progress
                    brightness2 = 0
                    if (progress1 <= 0) {
                        1
                    } else {
                        min(progress1, 254)
                    }
                } else {
                    brightness2 = 255
                    255
                }
            }
            // Channels 2 and 3 move the clamped level into their own slot and zero the rest, e.g.
            // channel 3 at progress 0 sends (0, 0, 1).
            2 -> {
                brightness2 = brightness
                brightness = 0
                0
            }
            3 -> {
                brightness2 = 0
                val channelValue = brightness
                brightness = 0
                channelValue
            }
            else -> {
                brightness2 = 0
                brightness = 0
                0
            }
        }
        if (sendCommand) {//continuous change of brightness while dragging
            // lastUpdateTime moves only when a send happens, so drag events inside the window are
            // dropped, not queued. With a 200 ms threshold and a send at 1000 ms, an event at 1150
            // is skipped and one at 1250 goes out.
            if (currentTimeMillis() - lastUpdateTime > threshold) {//ignore if time is less than threshold
                lastUpdateTime = currentTimeMillis()
                handler.clickListener.adapter.sendBrightness(gatewayDevice, handler.clickListener.device, brightness.toByte(), brightness2.toByte(), brightness3.toByte())
                updateLastSendTimeOf(handler.clickListener.adapter.activity)
            }
        } else {//single step: send and keep the values on the device
            // Resetting the time here also holds off drag sends for threshold ms after a
            // touch-event send.
            lastUpdateTime = currentTimeMillis()
            handler.clickListener.adapter.sendBrightness(gatewayDevice, handler.clickListener.device, brightness.toByte(), brightness2.toByte(), brightness3.toByte())
            updateLastSendTimeOf(handler.clickListener.adapter.activity)
            val device = handler.clickListener.device
            // A 0 (leave this channel) keeps the stored level.
            if (brightness != 0) device.brightness = brightness.toByte()
            if (brightness2 != 0) device.brightness2 = brightness2.toByte()
            if (brightness3 != 0) device.brightness3 = brightness3.toByte()
            // The on/off flags come from the switches, not from the copies.
            device.isActive =
                if (oneWaySwitch.isCheck()) 1.toByte()
                else 0.toByte()
            device.onoff2 =
                if (twoWaySwitch.isCheck()) 1.toByte()
                else 0.toByte()
            device.onoff3 =
                if (threeWaySwitch.isCheck()) 1.toByte()
                else 0.toByte()
            saveDeviceAt(handler.clickListener.adapter.activity, handler.clickListener.holder.adapterPosition)
        }
    }

    /**
     * Sends at once, with no throttle and no write to the device. Channel 1 gets the raw first-bar
     * progress when on, or 255 when off. The other channels follow applyBrightness's
     * second-before-third rule, e.g. off with only threeWaySwitch on at 0 sends (255, 0, 1).
     */
    override fun onOneWaySwitchChanged(checked: Boolean, fromUser: Boolean) {
        super.onOneWaySwitchChanged(checked, fromUser)
        var brightness1 = oneWaySeekBar.progress
        var brightness2 = 0
        var brightness3 = 255
        if (!checked) {
            isActive = 0
            brightness1 = 255
        } else {
            isActive = 1
        }
        if (twoWaySwitch.isCheck()) {
            val progress = twoWaySeekBar.progress
            brightness3 = 0
            brightness2 = when {
                progress <= 0 -> 1
                else -> min(progress, 254)
            }
        } else if (threeWaySwitch.isCheck()) {
            val progress = threeWaySeekBar.progress
            brightness3 = if (progress <= 0)
                1
            else
                min(progress, 254)
        } else {
            brightness2 = 255
        }
        handler.clickListener.adapter.sendBrightness(gatewayDevice, handler.clickListener.device, brightness1.toByte(), brightness2.toByte(), brightness3.toByte())
    }

    /**
     * Only the middle channel carries a value: 255 when off, the raw second-bar progress when on,
     * with 0 in the other slots.
     */
    override fun onTwoWaySwitchChanged(checked: Boolean, fromUser: Boolean) {
        super.onTwoWaySwitchChanged(checked, fromUser)
        val brightness = twoWaySeekBar.progress
        when {
            !checked -> {
                onoff2 = 0
                handler.clickListener.adapter.sendBrightness(gatewayDevice, handler.clickListener.device, 0.toByte(), 255.toByte(), 0.toByte())
            }
            else -> {
                onoff2 = 1
                handler.clickListener.adapter.sendBrightness(gatewayDevice, handler.clickListener.device, 0.toByte(), brightness.toByte(), 0.toByte())
            }
        }
    }

    /**
     * Same pattern on the third channel: 255 when off, the raw third-bar progress when on.
     */
    override fun onThreeWaySwitchChanged(checked: Boolean, fromUser: Boolean) {
        super.onThreeWaySwitchChanged(checked, fromUser)
        val brightness = threeWaySeekBar.progress
        when {
            !checked -> {
                onoff3 = 0
                handler.clickListener.adapter.sendBrightness(gatewayDevice, handler.clickListener.device, 0.toByte(), 0.toByte(), 255.toByte())
            }
            else -> {
                onoff3 = 1
                handler.clickListener.adapter.sendBrightness(gatewayDevice, handler.clickListener.device, 0.toByte(), 0.toByte(), brightness.toByte())
            }
        }
    }
}
