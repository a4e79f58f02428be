/*
 * Drives the firmware update button according to the activity's updateState. Without storage write
 * permission, it shows a message and requests the permission when that message closes. With
 * permission, state 0 sends a SecureRequest and grays the button. States 3, 5 and 6 send an
 * ExtendedSecureRequest carrying the activity's file data and key, then move to state 4. States 7
 * and 9 send a device-info query through sendCommand, and any other state does nothing.
 */
package com.branotro.ilightsinv2.activity

import android.Manifest
import android.view.View
import android.widget.Button
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.command.QueryDeviceInfoCommand
import com.branotro.ilightsinv2.protocol.sensor.ExtendedSecureRequest
import com.branotro.ilightsinv2.protocol.sensor.SecureRequest
import com.branotro.ilightsinv2.util.ByteUtils

class UpdateClickListener(private val deviceEditActivity: DeviceEditActivity) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // No state is read or changed until the permission is granted, and an exception from the
        // permission request is swallowed.
        if (!deviceEditActivity.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val errorText =
                deviceEditActivity.getString(R.string.requireStrogePermission)
            deviceEditActivity.showMessageDialog(errorText, object : PanelLifecycle() {
                override fun onClose() {
                    try {
                        deviceEditActivity.requestPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            deviceEditActivity.permissionRequestCode
                        )
                    } catch (ex: Exception) {
                        // ignored
                    }
                }
            })
            return
        }
        val tempFactoryID = deviceEditActivity.device.factoryID
        // The firmware ID is passed as the device ID argument in every request built here.
        val tempDeviceID = deviceEditActivity.device.firmwareID
        val updateState = deviceEditActivity.updateState
        // State 0 sends a SecureRequest for this factory and firmware ID to the cloud, then grays the
        // button so it cannot be pressed again.
        if (updateState == 0) {
            val connection = deviceEditActivity.mGatewayConnectionItem
            val requestPacket = SecureRequest.create(
                connection,
                connection.macAddressBytes,
                tempFactoryID,
                tempDeviceID,
                1
            )
            connection.sendOta(requestPacket)
            val update = deviceEditActivity.findViewById<Button>(
                R.id.deviceEditVersionUpdate
            )
            deviceEditActivity.setGrayButtonRes(
                update, R.string.deviceIsDeleted
            )
            return
        } else if (updateState == 3 || updateState == 5 || updateState == 6) {
            val update = deviceEditActivity.findViewById<Button>(
                R.id.deviceEditVersionUpdate
            )
            // The button turns red and shows the zero-percent text before the request goes out.
            deviceEditActivity.setRedButton(
                update, deviceEditActivity.getString(R.string.zeroPercent)
            )
            //send upgrade request
            val connection = deviceEditActivity.mGatewayConnectionItem
            // This request uses the gateway's MAC address, while state 0 uses the connection's MAC
            // bytes.
            val requestPacket = ExtendedSecureRequest.create(
                connection,
                deviceEditActivity.gateway.macAddress,
                tempFactoryID,
                tempDeviceID,
                1,
                deviceEditActivity.latestVersion,
                deviceEditActivity.fileData,
                deviceEditActivity.sizeBytes,
                deviceEditActivity.myApplication.encryptKey
            )
            connection.sendOta(requestPacket)
            // Moving to state 4 means a second click matches no branch and resends nothing, and
            // receivedPackets is emptied for this attempt.
            deviceEditActivity.updateState = 4
            deviceEditActivity.receivedPackets.clear()
            return
        } else if (updateState == 9 || updateState == 7) {
            // Unlike the two branches above, which call sendOta directly, this branch builds its
            // packet inside sendCommand.
            deviceEditActivity.sendCommand { connection ->
                val tempAddress = ByteUtils.reverseBytes2(
                    deviceEditActivity.device.deviceAddress
                )
                // Switch devices use endpoint 1 unless their endpoint is 128, and other devices
                // keep their own endpoint. Address, factory ID and firmware ID pass through
                // reverseBytes2, and the latest version through reverseBytes4, before packing.
                val tempEndPoint =
                    if (deviceEditActivity.device.isSWitch &&
                        deviceEditActivity.device.endPoint != 128.toByte()
                    )
                        1.toByte()
                    else deviceEditActivity.device.endPoint
                val tempFactoryID = ByteUtils.reverseBytes2(
                    deviceEditActivity.device.factoryID
                )
                val tempDeviceID = ByteUtils.reverseBytes2(
                    deviceEditActivity.device.firmwareID
                )
                val tempDeviceVersion = ByteUtils.reverseBytes4(
                    deviceEditActivity.latestVersion
                )
                QueryDeviceInfoCommand.create(
                    connection,
                    tempAddress,
                    tempEndPoint,
                    tempFactoryID, tempDeviceID, tempDeviceVersion
                )
            }
        }
    }
}
