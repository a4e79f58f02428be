/*
 * Backs a two-channel light dialog. It copies the device's stored values at construction and
 * serves them through the getters. Seek-bar events go through applyBrightness, which clamps levels
 * to 1..0xFE and sends a (first, second) pair through the adapter. Zone 1 is the first channel and
 * zone 2 the second, and each handler turns on its zone's switch if that switch is off. Live
 * progress changes are throttled by threadCount ms, while touch and release events always send,
 * write the values back and save. Switch toggles send 0xFF for a channel whose switch is off.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.widget.SeekBar
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.LightControlPanel2

class TwoWayLightControl(private val toggleHandler: DeviceToggleHandler) : LightControlPanel2() {
    private val gatewayDevice: GatewayConnection? = getGateways(toggleHandler.clickListener.adapter.activity)!!.get(toggleHandler.clickListener.device.gatewayDatabaseIndex)
    private val threadCount: Int = getCommandDelayMs(toggleHandler.clickListener.adapter.activity)

    /**
     * Both start at 0 and are what getThreeWayState and getTwoWayValue return.
     */
    private var pendingState: Byte = 0x00
    private var lastState: Byte = 0x00

    private var brightness: Byte
    private var brightness2: Byte
    private var isActive: Byte
    private var onoff2: Byte
    private var endPoint: Byte
    private var deviceAddress: ByteArray

    /**
     * The copy is taken at construction; the getters serve endPoint as the device state and
     * deviceAddress as the command packet.
     */
    init {
        brightness = toggleHandler.clickListener.device.brightness
        brightness2 = toggleHandler.clickListener.device.brightness2
        isActive = toggleHandler.clickListener.device.isActive
        onoff2 = toggleHandler.clickListener.device.onoff2
        endPoint = toggleHandler.clickListener.device.endPoint
        deviceAddress = toggleHandler.clickListener.device.deviceAddress
    }

    override fun getOneWayState(): Byte {
        return isActive
    }

    override fun setOneWayState(state: Byte) {
        this.isActive = state
    }

    override fun getTwoWayState(): Byte {
        return onoff2
    }

    override fun setTwoWayState(state: Byte) {
        this.onoff2 = state
    }

    override fun getDeviceState(): Byte {
        return endPoint
    }

    override fun getOneWayValue(): Byte {
        return brightness
    }

    override fun getThreeWayState(): Byte {
        return pendingState
    }

    override fun getTwoWayValue(): Byte {
        return lastState
    }

    override fun getThreeWayValue(): Byte {
        return brightness2
    }

    override fun getCommandPacket(): ByteArray {
        return deviceAddress
    }

    /**
     * Runs when the dialog is shown, not when it is dismissed: saves the device at its row
     * position, calls deleteAreaInfo for groups, then refreshes the row.
     */
    override fun onDialogShown(dialog: Dialog) {
        super.onDialogShown(dialog)
        saveDeviceAt(toggleHandler.clickListener.adapter.activity, toggleHandler.clickListener.holder.adapterPosition)
        if (toggleHandler.clickListener.device.isGroup) {
            getGatewayManager(toggleHandler.clickListener.adapter.activity)!!
                    .deleteAreaInfo(toggleHandler.clickListener.device.databaseIndex,
                            netAreaInfo(toggleHandler.clickListener.adapter.activity, toggleHandler.clickListener.device))
        }
        toggleHandler.clickListener.adapter.refreshItem(toggleHandler.clickListener.holder.adapterPosition)
    }

    /**
     * Releasing the first bar sends for zone 2 and turns on the second switch if it was off.
     */
    override fun onOneWayReleased(seekBar: SeekBar) {
        super.onOneWayReleased(seekBar)
        applyBrightness(seekBar, seekBar.progress, false, 2)
        if (getTwoWayState() == 0.toByte()) {
            setTwoWayState(1.toByte())
            twoWaySwitch!!.setCheck(true)
        }
    }

    override fun onTwoWayReleased(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar)
        // The bar is lowered by 3 before sending; applyBrightness keeps it at 1 or above, so a bar
        // at 2 sends 1 in the second position.
        seekBar.progress = seekBar.progress - 3
        applyBrightness(seekBar, seekBar.progress, false, 2)
        if (getTwoWayState() == 0.toByte()) {
            setTwoWayState(1.toByte())
            twoWaySwitch!!.setCheck(true)
        }
    }

    override fun onThreeWayReleased(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar)
        // Raised by 3 before sending; any result above 0xFE is sent and kept as 0xFE.
        seekBar.progress = seekBar.progress + 3
        applyBrightness(seekBar, seekBar.progress, false, 2)
        if (getTwoWayState() == 0.toByte()) {
            setTwoWayState(1.toByte())
            twoWaySwitch!!.setCheck(true)
        }
    }

    /**
     * A live drag sends zone 1 through the throttled path of applyBrightness, so nothing is
     * written back to the device.
     */
    override fun onOneWayProgressChanged(seekBar: SeekBar, progress: Int, byUser: Boolean) {
        super.onOneWayProgressChanged(seekBar, progress, byUser)
        applyBrightness(seekBar, progress, true, 1)
        if (getOneWayState() == 0.toByte()) {
            setOneWayState(1.toByte())
            oneWaySwitch!!.setCheck(true)
        }
    }

    override fun onTwoWayTouchStart(seekBar: SeekBar) {
        super.onTwoWayTouchStart(seekBar)
        applyBrightness(seekBar, seekBar.progress, false, 1)
        if (getOneWayState() == 0.toByte()) {
            setOneWayState(1.toByte())
            oneWaySwitch!!.setCheck(true)
        }
    }

    override fun onThreeWayProgressChanged(seekBar: SeekBar, progress: Int, byUser: Boolean) {
        super.onThreeWayProgressChanged(seekBar, progress, byUser)
        applyBrightness(seekBar, progress, true, 2)
        if (getTwoWayState() == 0.toByte()) {
            setTwoWayState(1.toByte())
            twoWaySwitch!!.setCheck(true)
        }
    }

    override fun onThreeWayTouchStart(seekBar: SeekBar) {
        super.onThreeWayTouchStart(seekBar)
        seekBar.progress = seekBar.progress - 3
        applyBrightness(seekBar, seekBar.progress, false, 1)
        if (getOneWayState() == 0.toByte()) {
            setOneWayState(1.toByte())
            oneWaySwitch!!.setCheck(true)
        }
    }

    override fun onOneWayTouchStop(seekBar: SeekBar) {
        super.onOneWayTouchStop(seekBar)
        seekBar.progress = seekBar.progress + 3
        applyBrightness(seekBar, seekBar.progress, false, 1)
        if (getOneWayState() == 0.toByte()) {
            setOneWayState(1.toByte())
            oneWaySwitch!!.setCheck(true)
        }
    }

    /**
     * Sends both channels at once. First is the first bar's progress as it stands, or 0xFF when
     * this switch is off. Second is the second bar clamped to 1..0xFE when its switch is checked,
     * otherwise 0xFF. For example, this switch off and the second switch on at progress 0 sends
     * (0xFF, 0x01, 0x00). The device is not updated here.
     */
    override fun onOneWaySwitchChanged(switchState: Boolean, action: Boolean) {
        super.onOneWaySwitchChanged(switchState, action)
        var first = oneWaySeekBar!!.progress
        var second = 0x01
        if (!switchState) {
            setOneWayState(0x00)
            first = 0xFF
        } else {
            setOneWayState(0x01)
        }
        if (twoWaySwitch.isCheck()) {
            second = twoWaySeekBar!!.progress
            if (second <= 0) {
                second = 0x01
            } else if (second > 0xFE) {
                second = 0xFE
            }
        } else {
            second = 0xFF
        }
        toggleHandler.clickListener.adapter.sendCommand(gatewayDevice,
                toggleHandler.clickListener.device, first.toByte(), second.toByte(), 0x00.toByte())
    }

    /**
     * Sends 0 in the first position and the second bar's unclamped progress, or 0xFF when this
     * switch is off; the device is neither updated nor saved.
     */
    override fun onTwoWaySwitchChanged(switchState: Boolean, action: Boolean) {
        super.onTwoWaySwitchChanged(switchState, action)
        var second = 0x00
        var progress = twoWaySeekBar!!.progress
        if(!switchState) {
            setTwoWayState(0x00.toByte())
            progress = 0xFF
        } else {
            setTwoWayState(0x01.toByte())
        }
        toggleHandler.clickListener.adapter.sendCommand(gatewayDevice,
                toggleHandler.clickListener.device, 0x00.toByte(), progress.toByte(), second.toByte())
    }

    /**
     * Builds the (first, second) pair and sends it. In zone 1, first is the clamped level and
     * second comes from the second bar, or is 0xFF if its switch is off. In zone 2, the clamped
     * level moves to second and first becomes 0; any other zone sends (0, 0). With updateLocal
     * true the send is throttled and nothing is stored; with false it always sends and writes
     * back.
     */
    fun applyBrightness(seekBar: SeekBar, level: Int, updateLocal: Boolean, zone: Int) {
        var first = level
        var second: Int = 0

        // The level is clamped to 1..0xFE, so 0 becomes 1 and 300 becomes 254; the bar itself is
        // clamped to the same range below.
        if (first <= 0) {
            first = 0x01
        } else if (first > 0xFE) {
            first = 0xFE
        }

        if(seekBar.progress > 0xFE) {
            seekBar.progress = 0xFE
        } else if(seekBar.progress <= 0){
            seekBar.progress = 0x01
        }

        // Zone 1 drives the first channel, zone 2 the second one
        if(zone == 1) {
            if (twoWaySwitch.isCheck()) {
                second = twoWaySeekBar!!.progress
                if (second <= 0) {
                    second = 0x01
                } else if (second > 0xFE) {
                    second = 0xFE
                }
            } else {
                second = 0xFF
            }
        } else {
            if (zone == 2) {
                second = first
            }
            first = 0
        }

        if (updateLocal) {
            // Sends only if more than threadCount ms have passed since the last send of either
            // path; values dropped here are not kept.
            if (currentTimeMillis() - lastUpdateTime > threadCount) {
                lastUpdateTime = currentTimeMillis()
                toggleHandler.clickListener.adapter.sendCommand(gatewayDevice,
                        toggleHandler.clickListener.device, first.toByte(), second.toByte(), 0x00.toByte())
                updateLastSendTimeOf(toggleHandler.clickListener.adapter.activity)
            }
        } else {
            // Resetting lastUpdateTime here means a live change right after a release waits a full
            // threadCount.
            lastUpdateTime = currentTimeMillis()
            toggleHandler.clickListener.adapter.sendCommand(gatewayDevice,
                    toggleHandler.clickListener.device, first.toByte(), second.toByte(), 0x00.toByte())
            updateLastSendTimeOf(toggleHandler.clickListener.adapter.activity)
            // Writes the sent bytes back; for zone 2 the first channel's stored brightness is kept
            // rather than overwritten with the 0 sent in the first position.
            if (zone == 1) {
                toggleHandler.clickListener.device.brightness = first.toByte()
            }
            // In zone 1, with the second switch off, this stores 0xFF as brightness2.
            toggleHandler.clickListener.device.brightness2 = second.toByte()
            // The flags are read before the calling handler turns its switch on, so the save made
            // by the first move of a switched-off channel still records that channel as off.
            toggleHandler.clickListener.device.isActive = (if (oneWaySwitch.isCheck()) 0x01 else 0x00).toByte()
            toggleHandler.clickListener.device.onoff2 = (if (twoWaySwitch.isCheck()) 0x01 else 0x00).toByte()
            saveDeviceAt(toggleHandler.clickListener.adapter.activity, toggleHandler.clickListener.holder.adapterPosition)
        }
    }

}
