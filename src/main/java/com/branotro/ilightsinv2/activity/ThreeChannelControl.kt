/*
 * Drives a three-channel light from a LightControlPanel2 dialog by turning slider drags, ±3 steps
 * and switch toggles into three-byte commands sent through the adapter's sendCommand on the
 * device's gateway connection. Levels are clamped to 1..254, 255 is sent for a switched-off
 * channel and 0 for channels a command is not setting. applyProgress is the shared path for the
 * sliders. Drag events pass fromUser=true and are throttled by commandDelayMs against
 * lastUpdateTime. Other events always send, then copy the sent bytes and switch states into the
 * device and save it. Each slider handler then turns on the channel it sent on if that channel was
 * off.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.widget.SeekBar
import com.branotro.ilightsinv2.dialog.LightControlPanel2

/**
 * Every field below is read from the clicked device once, when the control is built, so later
 * changes to that device object do not reach these fields.
 */
class ThreeChannelControl(private val clickListener: AreaDeviceListActivity.DeviceAdapter.SettingClickListener) : LightControlPanel2() {
    private val commandDelayMs = clickListener.adapter.activity.commandDelayMs
    /**
     * Gateway picked by the device's gatewayDatabaseIndex; every command this class sends goes out
     * on it.
     */
    private val connection = clickListener.adapter.activity.gateways[clickListener.device.gatewayDatabaseIndex]
    private var initialOneWayValue = clickListener.device.brightness
    private var initialTwoWayValue = clickListener.device.brightness2
    private var initialThreeWayValue = clickListener.device.brightness3
    /**
     * On/off bytes for the three channels, 0 for off and 1 for on, kept in step with the three
     * switches by the handlers below.
     */
    private var oneWayState = clickListener.device.isActive
    private var twoWayState = clickListener.device.onoff2
    private var threeWayState = clickListener.device.onoff3
    private var endPoint = clickListener.device.endPoint
    private val deviceAddress = clickListener.device.deviceAddress



    override fun getOneWayState() = oneWayState
    override fun setOneWayState(x : Byte) {
        oneWayState = x
    }

    override fun getTwoWayState()  = twoWayState
    override fun setTwoWayState(y : Byte) {
         twoWayState = y
    }

    override fun getThreeWayState()  = threeWayState
    override fun setThreeWayState(z : Byte) {
        threeWayState = z
    }

    /**
     * getDeviceState answers with the device's endPoint and getCommandPacket with its
     * deviceAddress, both captured at construction.
     */
    override fun getDeviceState()  = endPoint

    override fun getCommandPacket() = deviceAddress

    /**
     * Starting levels as stored on the device; they are not updated when new levels are sent.
     */
    override fun getOneWayValue() = initialOneWayValue
    override fun getTwoWayValue() = initialTwoWayValue
    override fun getThreeWayValue() = initialThreeWayValue

    override fun onOneWayProgressChanged(
        seekBar: SeekBar,
        progress: Int,
        fromUser: Boolean
    ) {
        // A drag on the first bar sends a throttled opt 1 command, so the other two bytes come
        // from the second and third switches.
        super.onOneWayProgressChanged(seekBar, progress, fromUser)
        applyProgress(seekBar, progress, true, 1)
        if (oneWayState == 0.toByte()) {
            oneWayState = 1
            oneWaySwitch.setCheck(true)
        }
    }

    // The first bar's release (SeekBarChangeListener calls onTwoWayTouchStart for it) sends its level.
    override fun onTwoWayTouchStart(seekBar: SeekBar) {
        super.onTwoWayTouchStart(seekBar)
        // Unthrottled opt 1 send, which also stores the result in the device and saves it.
        applyProgress(seekBar, seekBar.progress, false, 1)
        if (oneWayState == 0.toByte()) {
            oneWayState = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onOneWayTouchStop(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar)
        // Steps the first bar up by 3 before sending; for example 100 goes out as 103, and a
        // result past 254 is sent as 254.
        seekBar.progress += 3
        applyProgress(seekBar, seekBar.progress, false, 1)
        if (oneWayState == 0.toByte()) {
            oneWayState = 1
            oneWaySwitch.setCheck(true)
        }
    }

    override fun onOneWayReleased(seekBar: SeekBar) {
        super.onOneWayReleased(seekBar)
        // Sends the bar's current level on the second channel, with the first and third bytes 0.
        applyProgress(seekBar, seekBar.progress, false, 2)
        if (twoWayState == 0.toByte()) {
            twoWayState = 1
            twoWaySwitch.setCheck(true)
        }
    }

    override fun onOneWayTouchEnd(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar)
        // Steps down by 3 and sends on the third channel; a result of 0 or below goes out as 1.
        seekBar.progress -= 3
        applyProgress(seekBar, seekBar.progress, false, 3)
        if (threeWayState == 0.toByte()) {
            threeWayState = 1
            threeWaySwitch.setCheck(true)
        }
    }



    override fun onTwoWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        super.onTwoWayProgressChanged(seekBar, progress, fromUser)
        // This drag hook sends on the third channel (opt 3), throttled like the other drags.
        applyProgress(seekBar, progress, true, 3)
        if (threeWayState == 0.toByte()) {
            threeWayState = 1
            threeWaySwitch.setCheck(true)
        }
    }

    // The third channel's "+" button (ThreeWayBrightnessAltClickListener).
    override fun onTwoWayTouchEnd(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar)
        // Steps up by 3 and sends on the third channel without throttling.
        seekBar.progress += 3
        applyProgress(seekBar, seekBar.progress, false, 3)
        if (threeWayState == 0.toByte()) {
            threeWayState = 1
            threeWaySwitch.setCheck(true)
        }
    }

    override fun onTwoWayReleased(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar)
        // Steps down by 3 and sends on the second channel.
        seekBar.progress -= 3
        applyProgress(seekBar, seekBar.progress, false, 2)
        if (twoWayState == 0.toByte()) {
            twoWayState = 1
            twoWaySwitch.setCheck(true)
        }
    }



    override fun onThreeWayProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        super.onThreeWayProgressChanged(seekBar, progress, fromUser)
        // This drag hook sends on the second channel (opt 2).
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

    override fun onThreeWayTouchStop(seekBar: SeekBar) {
        super.onThreeWayTouchStop(seekBar)
        // Sends the bar's level unchanged on the third channel.
        applyProgress(seekBar, seekBar.progress, false, 3)
        if (threeWayState == 0.toByte()) {
            threeWayState = 1
            threeWaySwitch.setCheck(true)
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
        // First byte is the first bar's raw level, or 255 when switched off. If the second switch
        // is on, it gets its clamped level and the third byte is 0. Otherwise, if the third switch
        // is on, it gets its level and the second byte is 0. With both off, the second and third
        // bytes are 255. Example: first on at 120 and only the third on at 0 sends (120, 0, 1).
        var on: Int
        var third = 255
        var isActive = oneWaySeekBar.progress

        if (!b) {
            oneWayState = 0
            isActive = 255
        } else {
            oneWayState = 1
        }



        if (twoWaySwitch.isCheck()) {
            third = 0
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
        } else if (threeWaySwitch.isCheck()) {
            on = 0
            val progress = threeWaySeekBar.progress
            if (progress <= 0) {
                third = 1
            } else {
                if (progress > 254) {
                    third = 254
                } else {
                    third = progress
                }
            }
        } else {
            on = 255
        }

        // Only sends; unlike applyProgress this writes no levels into the device and does not save
        // it.
        clickListener.adapter.sendCommand(connection, clickListener.device, isActive.toByte(), on.toByte(), third.toByte())
    }

    override fun onTwoWaySwitchChanged(b: Boolean, fromUser: Boolean) {
        super.onTwoWaySwitchChanged(b, fromUser)


        // Sends (0, level, 0) when switched on and (0, 255, 0) when off, so the first and third
        // bytes carry 0.
        var isActive = twoWaySeekBar.progress

        if (!b) {
            twoWayState = 0
            isActive = 255
        } else {
            twoWayState = 1

        }

        clickListener.adapter.sendCommand(connection, clickListener.device, 0, isActive.toByte(), 0)
    }

    override fun onThreeWaySwitchChanged(b: Boolean, fromUser: Boolean) {
        super.onThreeWaySwitchChanged(b, fromUser)
        // Same pattern for the third channel: (0, 0, level) when on, (0, 0, 255) when off.
        var isActive = threeWaySeekBar.progress

        if (!b) {
            threeWayState = 0
            isActive = 255
        } else {
            threeWayState = 1

        }

        clickListener.adapter.sendCommand(connection, clickListener.device, 0, 0, isActive.toByte())
    }


    override fun onDialogShown(dialog: Dialog) {
        super.onDialogShown(dialog)
        // Saves the device at the holder's adapter position. For a group device it deletes its
        // area info at the index getGroupIndexOfDevice returns, and then it refreshes that row.
        clickListener.adapter.activity.saveDeviceAt(clickListener.holder.adapterPosition)

        if (clickListener.device.isGroup) {
            clickListener.adapter.activity.database.deleteAreaInfo(clickListener.device.databaseIndex, clickListener.adapter.activity.getGroupIndexOfDevice(clickListener.device))
        }
        clickListener.adapter.refreshItem(clickListener.holder.adapterPosition)

    }

    /**
     * Turns one level into the three command bytes, sends them and, when not dragging, persists
     * them. opt 1 puts the level in the first byte and fills the others from the switches as
     * onOneWaySwitchChanged does. opt 2 sends (0, level, 0) and opt 3 sends (0, 0, level). Any
     * other opt sends (0, 0, 0).
     */
    private fun applyProgress(seekBar: SeekBar, progress: Int, fromUser: Boolean, opt: Int) {
        var brightness: Int = progress
        var brightness2: Int = 0
        var brightnessThird: Int = 255

        // The sent level comes from the progress argument clamped to 1..254, so 0 becomes 1 and
        // 300 becomes 254.
        if (progress <= 0) {
            brightness = 1 // Minimum brightness
        } else if (progress > 254) {
            brightness = 254 // Maximum brightness
        }
        // The bar is pulled back into 1..254 as well, so a step past either end shows the clamped
        // value.
        if (seekBar.progress > 254) {
            seekBar.progress = 254
        } else if (seekBar.progress <= 0) {
            seekBar.progress = 1
        }
        when (opt) {
            1 -> {
               if (twoWaySwitch.isCheck()) {
                    brightnessThird = 0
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
                } else if (threeWaySwitch.isCheck()) {
                    val progress = threeWaySeekBar.progress
                    if (progress <= 0) {
                        brightnessThird = 1
                    } else {
                        if (progress > 254) {
                            brightnessThird = 254
                        } else {
                            brightnessThird = progress
                        }
                    }
                } else {
                    brightness2 = 255
                }
            }

            2 -> {
                brightness2 = brightness
                brightness = 0
                brightnessThird = 0
            }

            3 -> {
                brightnessThird = brightness
                brightness = 0
            }

            else -> {
                brightness = 0
                brightnessThird = 0
            }
        }
    if (fromUser) {
            // While dragging, send at most once per command delay
            val now = currentTimeMillis()
            val elapsed = now - lastUpdateTime

            // Example with commandDelayMs 100 and the last send at 1000 ms: an event at 1050 sends
            // nothing and nothing is queued for it, while one at 1101 is sent.
            if (elapsed > commandDelayMs) {
                lastUpdateTime = currentTimeMillis()

                // Bytes go out through toByte, so 254 and 255 travel as the signed bytes -2 and
                // -1.
                clickListener.adapter.sendCommand(connection, clickListener.device, brightness
                    .toByte(), brightness2.toByte(), brightnessThird.toByte()
                )
                clickListener.adapter.activity.lastSendTime
            }

        } else {
            // Non-drag events reset the throttle clock, so a drag right after a step or release
            // waits the full delay.
            lastUpdateTime = currentTimeMillis()

            clickListener.adapter.sendCommand(connection, clickListener.device, brightness
                .toByte(), brightness2.toByte(), brightnessThird.toByte())
            clickListener.adapter.activity.lastSendTime





            // Stored device bytes mirror what was sent, including the 255 marker, not the slider
            // positions; a 0 (leave this channel) keeps the stored level.
            if (brightness != 0) clickListener.device.brightness = brightness.toByte()
            if (brightness2 != 0) clickListener.device.brightness2 = brightness2.toByte()
            if (brightnessThird != 0) clickListener.device.brightness3 = brightnessThird.toByte()
            // The on/off bytes are read from the switches before the calling handler turns its
            // channel on.
            clickListener.device.isActive = (if (oneWaySwitch.isCheck()) 1 else 0).toByte()
            clickListener.device.onoff2 = (if (twoWaySwitch.isCheck()) 1 else 0).toByte()
            clickListener.device.onoff3 = (if (threeWaySwitch.isCheck()) 1 else 0).toByte()

            // Saves the updated device at the holder's current adapter position.
            clickListener.adapter.activity.saveDeviceAt(clickListener.holder.adapterPosition)


        }
    }

}
