/*
 * Shows a light control panel for every area sharing this area's name, then cancels the dialog
 * that held the button. The anonymous LightControlPanel collects, in onUpdate, the group devices
 * of those areas keyed by gateway database index, and restores the switch and brightness from the
 * first area with stored params. Switch changes send an on/off command to each collected device at
 * once. Brightness events send level commands, throttled except at seek start, stop and commit
 * end. On dismiss, and only if something changed, the final switch and brightness are written to
 * each device record and to every same-named area.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.view.View
import android.widget.SeekBar
import com.branotro.ilightsinv2.collection.MultiValueMap
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.data.DataRecords.AreaDeviceRecord
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.dialog.LightControlPanel
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.util.ByteUtils
import java.util.LinkedList

/**
 * Opens the light control panel for the group devices of an area and closes the dialog.
 */
internal class AreaApplyClickListener(
    private val af: AreaFragment,
    private val ai: AreaInfo,
    private val dialog: Dialog
) :
    View.OnClickListener {
    override fun onClick(v: View) {
        af.mainActivity.showColorAdjustDialogOptions(
            ai.getDisplayName(af.mainActivity),
            true,
            false,
            false,
            object : LightControlPanel() {
                // Minimum gap between two unforced level sends in applyLevel, compared against the
                // panel's timestamp.
                private val throttleMillis: Int = 1000

                // Filled only by onUpdate, so switch and level sends reach no device until it has
                // run; the key picks which gateway connection carries each device's commands.
                private val pendingDevices: MultiValueMap<Int, Device> =
                    MultiValueMap()
                // Set by any switch or level change; onDialogDismiss saves nothing while it stays
                // false.
                private var pendingUpdate: Boolean = false
                // Appended after the level in every level command; nothing here changes it, so
                // both bytes stay 0.
                private val transitionTime: ByteArray = byteArrayOf(0, 0)
                // Nothing here assigns it, so getDefaultBrightness returns 0.
                private var savedLevel: Byte = 0
                override fun getDefaultBrightness(): Byte {
                    return savedLevel
                }

                // Seek start, stop and commit end all force a send, so the level at those points
                // reaches the devices even inside a throttle window.
                override fun onSeekStart(seekBar: SeekBar) {
                    super.onSeekStart(seekBar)
                    applyLevel(seekBar.progress, seekBar.max, true)
                }

                override fun onSeekStop(seekBar: SeekBar) {
                    super.onSeekStop(seekBar)
                    applyLevel(seekBar.progress, seekBar.max, true)
                }

                override fun onSeekCommitEnd(seekBar: SeekBar) {
                    super.onSeekCommitEnd(seekBar)
                    applyLevel(seekBar.progress, seekBar.max, true)
                }

                override fun onSeekProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    super.onSeekProgressChanged(seekBar, progress, fromUser)
                    // Drag updates are unforced, so most are dropped by the throttle in
                    // applyLevel.
                    applyLevel(progress, seekBar.max, false)
                }

                override fun onUpdate() {
                    super.onUpdate()
                    var deviceStateSet: Boolean = false

                    val areaGatewayRecords =
                        af.gatewayManager.getAreasByName(
                            ai.areaName
                        )


                    for (area: AreaInfo in areaGatewayRecords) {

                        val gatewayDeviceRecords =
                            af.database.getAreaDevices(area)


                        for (dr: AreaDeviceRecord in gatewayDeviceRecords) {
                            val d: Device? = af.database.getDeviceByIndex(dr.deviceDatabaseIndex)
                            if (d == null) continue
                            // Only group devices whose type is 1, 40002 or 50002 are collected;
                            // all others and unknown indexes are skipped.
                            if (d.isGroup()) {
                                val type: Int = d.getDeviceType()
                                if (type == 1 || type == 40002 || type == 50002)
                                    pendingDevices.put(d.getGatewayDatabaseIndex(), d)
                            }
                        }

                        // The first area with a stored state sets the switch and brightness
                        if (!deviceStateSet) {
                            val levelBytes: ByteArray? =
                                af.database.getAreaParams3(area.databaseIndex)
                            // At least three bytes are required though only two are read; byte 0
                            // nonzero turns the switch on, and byte 1 is read unsigned, so a
                            // stored 0xC8 gives progress 200, not -56.
                            if (levelBytes != null && levelBytes.size > 2) {
                                deviceStateSet = true
                                iosSwitch?.setCheck(levelBytes[0].toInt() != 0)
                                brightnessSeekBar.progress =
                                    ByteUtils.unsignedByte(levelBytes[1])
                                        .toInt()
                            }
                        }
                    }
                    // Runs after the loop so the text matches any restored progress.
                    refreshBrightnessText()
                }

                // Devices whose gateway lookup returns null get no command but are still marked
                // active or inactive locally.
                override fun onSwitchStateChanged(isCheck: Boolean, onHeld: Boolean) {
                    pendingUpdate = true
                    super.onSwitchStateChanged(isCheck, onHeld)
                    pendingDevices.forEachEntry { key: Int, elementList: LinkedList<Device> ->
                        val gw: GatewayConnection? =
                            af.gatewayManager.getGatewayByIndex(key)
                        for (device: Device in elementList) {
                            if (gw != null) gw.sendPacket(
                                CommandPacket.createCommand(
                                    gw, device.deviceAddress,
                                    device.endPoint, byteArrayOf(0, 6), (if (isCheck) 1 else 0).toByte(),
                                    1, 0, 1,
                                    0, 0,
                                    ByteArray(0)
                                ).setIsNoDataReturn(true)
                            )
                            device.setIsActive((if (isCheck) 1 else 0).toByte())
                        }
                    }
                }

                override fun onDialogDismiss(dialog: Dialog) {
                    super.onDialogDismiss(dialog)
                    // With no switch or level change since opening, the stored state is left as it
                    // was.
                    if (!pendingUpdate) return
                    var byteArray = ByteArray(23)
                    pendingDevices.forEachEntry { _: Int, elementList: LinkedList<Device> ->
                        for (device: Device in elementList) {
                            // Each device gets a fresh 23-byte array; progress is narrowed to a
                            // byte, so 200 is stored as -56 and read back unsigned as 200 by
                            // onUpdate.
                            byteArray = ByteArray(23)
                            byteArray[0] =
                                (if (iosSwitch?.isCheck() == true)
                                    1
                                else
                                    0).toByte()
                            byteArray[1] = brightnessSeekBar.progress.toByte()
                            af.database.setDeviceParams(
                                device.databaseIndex,
                                byteArray
                            )
                        }
                    }

                    val areaGatewayRecords =
                        af.gatewayManager.getAreasByName(ai.areaName)

                    for (area: AreaInfo in areaGatewayRecords) {
                        // Every same-named area receives the array built for the last device; with
                        // no collected devices it gets the initial array, with no state set in it.
                        af.database.setAreaTempC(area.databaseIndex, byteArray)
                    }
                }

                // A progress of 0 is sent as 1. With the 1000 gap and a last send at 5000, an
                // unforced change at 5600 is dropped and one at 6100 is sent, making 6100 the new
                // timestamp.
                private fun applyLevel(l: Int, max: Int, force: Boolean) {
                    var usedProgress = l
                    pendingUpdate = true

                    if (usedProgress == 0) usedProgress = 1
                    // Sends are throttled unless forced
                    if (getCurrentTime() - timestamp > throttleMillis || force) {
                        timestamp = getCurrentTime()
                        pendingDevices.forEachEntry { key: Int, elementList: LinkedList<Device> ->
                            val gw: GatewayConnection? =
                                af.gatewayManager.getGatewayByIndex(key)
                            for (device: Device in elementList) {
                                if (gw != null)
                                    // Dropped levels are not queued, so the final level relies on
                                    // the forced stop or commit-end send.
                                    gw.sendPacket(
                                        CommandPacket.createSequenced(
                                            gw, device.deviceAddress, device.endPoint,
                                            byteArrayOf(0, 8), 0, 1, 0, 1,
                                            0,
                                            byteArrayOf(3),
                                            byteArrayOf(
                                                usedProgress.toByte(),
                                                transitionTime[0],
                                                transitionTime[1]
                                            )
                                        ).setIsNoDataReturn(true)
                                    )
                            }
                        }
                    }
                }
            },
            true
        )

        dialog.cancel()
    }
}
