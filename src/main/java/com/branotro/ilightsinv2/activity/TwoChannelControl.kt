/*
 * Drives a two-channel light from the same LightControlPanel2 dialog, turning slider drags, ±3
 * steps and switch toggles into commands that carry the two levels in the first two bytes. The
 * third byte is always 0. Commands go through the adapter on the device's gateway connection.
 * applyProgress clamps levels to 1..254, uses 255 for a second channel that is switched off and 0
 * for a channel a command is not setting. It throttles drags by commandDelayMs and, for other
 * events, stores the sent bytes and switch states in the device and saves it. The panel's
 * third-way hooks are overridden too and send on the first or second channel.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.widget.SeekBar
import com.branotro.ilightsinv2.dialog.LightControlPanel2

/**
 * Every starting value is read from the device once, when the control is built.
 */
class TwoChannelControl(private val clickListener: AreaDeviceListActivity.DeviceAdapter.SettingClickListener) : LightControlPanel2() {
    private val commandDelayMs = clickListener.adapter.activity.commandDelayMs
    private val connection = clickListener.adapter.activity.gateways[clickListener.device.gatewayDatabaseIndex]
    private var initialOneWayValue = clickListener.device.brightness
    private var initialTwoWayValue = clickListener.device.brightness2
    /**
     * 0 for off and 1 for on; set to 1 when a handler sends a level for that channel while it is
     * off.
     */
    private var oneWayState = clickListener.device.isActive
    private var twoWayState = clickListener.device.onoff2
    private var endPoint = clickListener.device.endPoint
    private val deviceAddress = clickListener.device.deviceAddress
    /** Fixed at 0 because this device has no third channel. */
    private var initialThreeWayValue: Byte = 0
    private var threeWayState: Byte = 0

    override fun getOneWayState() = oneWayState
    override fun setOneWayState(x : Byte) {
        oneWayState = x
    }
    override fun getTwoWayState()  = twoWayState
    override fun setTwoWayState(y : Byte) {
        twoWayState = y
    }

    /**
     * Nothing in this class assigns threeWayState after construction, so the panel always sees 0
     * here.
     */
    override fun getThreeWayState()  = threeWayState

    override fun getDeviceState()  = endPoint

    override fun getCommandPacket() = deviceAddress

    override fun getOneWayValue() = initialOneWayValue
    override fun getTwoWayValue() = initialTwoWayValue
    override fun getThreeWayValue() = initialThreeWayValue

    override fun onOneWayProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        super.onOneWayProgressChanged(seekBar, progress, fromUser)
        // A drag on the first bar sends a throttled opt 1 command, then switches channel one on if
        // it was off.
        applyProgress(seekBar, progress, true, 1)
        if (oneWayState == 0.toByte()) {
            oneWayState = 1
            oneWaySwitch.setCheck(true)
        }
    }

    // The first bar's release (SeekBarChangeListener calls onTwoWayTouchStart for it) sends its level.
    override fun onTwoWayTouchStart(seekBar: SeekBar) {
        super.onTwoWayTouchStart(seekBar)
        // Unthrottled opt 1 send, which also stores the first level in the device and saves it.
        applyProgress(seekBar, seekBar.progress, false, 1)
        if (oneWayState == 0.toByte()) {
            oneWayState = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onOneWayTouchStop(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar)
        // Steps up by 3 before sending; a result above 254 is sent as 254.
        seekBar.progress += 3
        applyProgress(seekBar, seekBar.progress, false, 1)
        if (oneWayState == 0.toByte()) {
            oneWayState = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onOneWayReleased(seekBar: SeekBar) {
        super.onOneWayReleased(seekBar)
        // Sends the bar's current level on the second channel with the first byte 0.
        applyProgress(seekBar, seekBar.progress, false, 2)
        if (twoWayState == 0.toByte()) {
            twoWayState = 1
            twoWaySwitch.setCheck(true)
        }
    }


    override fun onTwoWayReleased(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar)
        // Steps down by 3 and sends on the second channel; a result at or below 0 goes out as 1.
        seekBar.progress -= 3
        applyProgress(seekBar, seekBar.progress, false, 2)
        if (twoWayState == 0.toByte()) {
            twoWayState = 1
            twoWaySwitch.setCheck(true)
        }
    }


    override fun onThreeWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        super.onThreeWayProgressChanged(seekBar, progress, fromUser)
        // This third-way drag hook sends on the second channel, throttled like the other drags.
        applyProgress(seekBar, progress, true, 2)
        if (twoWayState == 0.toByte()) {
            twoWayState = 1
            twoWaySwitch.setCheck(true)
        }
    }

    override fun onThreeWayTouchStart(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar)
        // Steps down by 3 and sends on the first channel.
        seekBar.progress -= 3
        applyProgress(seekBar, seekBar.progress, false, 1)
        if (oneWayState == 0.toByte()) {
            oneWayState = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onThreeWayReleased(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar)
        // Steps up by 3 and sends on the second channel.
        seekBar.progress += 3
        applyProgress(seekBar, seekBar.progress, false, 2)
        if (twoWayState == 0.toByte()) {
            twoWayState = 1
            twoWaySwitch.setCheck(true)
        }
    }

    override fun onOneWaySwitchChanged(b: Boolean, fromUser: Boolean) {
        super.onOneWaySwitchChanged(b, fromUser)

        // First byte is the first bar's raw level, or 255 when switched off. The second is the
        // clamped second level if that switch is on, else 255. Example: first off and second on at
        // 90 sends (255, 90, 0).
        var on: Int
        var isActive = oneWaySeekBar.progress

        if (!b) {
            oneWayState = 0
            isActive = 255
        } else {
            oneWayState = 1
        }

        if (twoWaySwitch.isCheck()) {
            val progress = twoWaySeekBar.progress
              if (progress <= 0) {
                on = 1
            } else {
                if (progress > 254) {
                    on = 254
                } else {
                    on = progress
                }
            }
        } else {
            on = 255
        }

        // Only sends; the device's stored values are not changed here.
        clickListener.adapter.sendCommand(connection, clickListener.device, isActive.toByte(), on.toByte(), 0)
    }

    override fun onTwoWaySwitchChanged(b: Boolean, fromUser: Boolean) {
        super.onTwoWaySwitchChanged(b, fromUser)

        // Sends (0, level, 0) when switched on and (0, 255, 0) when off, so the first byte carries
        // 0.
        var isActive = twoWaySeekBar.progress

        if (!b) {
            twoWayState = 0
            isActive = 255
        } else {
            twoWayState = 1

        }

        clickListener.adapter.sendCommand(connection, clickListener.device, 0, isActive.toByte(), 0)
    }

    override fun onDialogShown(dialog: Dialog) {
        super.onDialogShown(dialog)
        // Same save, group area cleanup and row refresh as the three-channel control.
        clickListener.adapter.activity.saveDeviceAt(clickListener.holder.adapterPosition)

        if (clickListener.device.isGroup) {
            clickListener.adapter.activity.database.deleteAreaInfo(clickListener.device.databaseIndex, clickListener.adapter.activity.getGroupIndexOfDevice(clickListener.device))
        }
        clickListener.adapter.refreshItem(clickListener.holder.adapterPosition)

    }

    /**
     * opt 1 sends (level, clamped second level or 255, 0), opt 2 sends (0, level, 0), and any
     * other opt sends (0, 0, 0).
     */
    private fun applyProgress(seekBar: SeekBar, progress: Int, fromUser: Boolean, opt: Int) {
        var brightness: Int = progress
        var brightness2: Int = 0

        // The level comes from the progress argument clamped to 1..254, for example 0 to 1 and 300
        // to 254, and the bar is clamped the same way.
        if (progress <= 0) {
            brightness = 1 // Minimum brightness
        } else if (progress > 254) {
            brightness = 254 // Maximum brightness
        }
        if (seekBar.progress > 254) {
            seekBar.progress = 254
        } else if (seekBar.progress <= 0) {
            seekBar.progress = 1
        }
        when (opt) {
            1 -> {
                if (twoWaySwitch.isCheck()) {
                    val progress = twoWaySeekBar.progress
                    if (progress <= 0) {
                        brightness2 = 1
                    } else {
                        if (progress > 254) {
                            brightness2 = 254
                        } else {
                            brightness2 = progress
                        }
                    }
                } else{
                    brightness2 = 255
                }
            }

            2 -> {
                brightness2 = brightness
                brightness = 0
            }

            else -> {
                brightness = 0
            }

        }


        if (fromUser) {
            // While dragging, send at most once per command delay
            val now = currentTimeMillis()
            val elapsed = now - lastUpdateTime

            // A drag within commandDelayMs of the last send is dropped, not queued.
            if (elapsed > commandDelayMs) {
                lastUpdateTime = currentTimeMillis()

                clickListener.adapter.sendCommand(connection, clickListener.device, brightness
                    .toByte(), brightness2.toByte(), 0)
                clickListener.adapter.activity.lastSendTime
            }
        } else {
            // Resets the throttle clock, so a following drag waits the full delay.
            lastUpdateTime = currentTimeMillis()

            clickListener.adapter.sendCommand(connection, clickListener.device, brightness
                .toByte(), brightness2.toByte(), 0)
            clickListener.adapter.activity.lastSendTime





            // Device bytes store the values just sent (the first byte only for opt 1), so 255 marks
            // the second channel as off.
            if (opt == 1) clickListener.device.brightness = brightness.toByte()
            clickListener.device.brightness2 = brightness2.toByte()
            // The on/off bytes are read from the switches before the calling handler turns its
            // channel on.
            clickListener.device.isActive = (if (oneWaySwitch.isCheck()) 1 else 0).toByte()
            clickListener.device.onoff2 = (if (twoWaySwitch.isCheck()) 1 else 0).toByte()

            // Saves the updated device at the holder's current adapter position.
            clickListener.adapter.activity.saveDeviceAt(clickListener.holder.adapterPosition)


        }
    }

}
