/*
 * Handles the save click for the device's name. It refuses while parameter edits are unsaved and
 * requires a non-empty name. If the switch state was edited, it first sends a save-state query. It
 * then sends a rename packet only when the name changed and the database does not already list
 * that name for the device's gateway index. The activity finishes when the rename packet is built,
 * or at once when the name is unchanged.
 */
package com.branotro.ilightsinv2.activity

import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.data.DatabaseHelper
import com.branotro.ilightsinv2.command.QueryPacket
import com.branotro.ilightsinv2.command2.SetDeviceOrGroupDataPacket
import com.branotro.ilightsinv2.util.ByteUtils

class NameSaveClickListener(private val deviceEditActivity: DeviceEditActivity) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        // Pending parameter edits must be saved first, and this click then does nothing else.
        if (deviceEditActivity.isNeedSave) {
            deviceEditActivity.showToastByResOnUi(R.string.need_save)
            return
        }
        val deviceName = deviceEditActivity.findViewById<EditText>(
            R.id.deviceEditDeviceName
        )
        // The empty check uses the text as returned by trimNul, and the same text is encoded
        // below.
        val deviceNameString = ByteUtils.trimNul(deviceName.text.toString())
        if (deviceNameString == "") {
            val negativeResultString = deviceEditActivity.getString(R.string.pleaseEnterDeviceName)
            deviceEditActivity.updateToastShort(
                negativeResultString
            )
            return
        }
        // An edited switch state goes to the front of the send queue, before any
        // name check.
        if (deviceEditActivity.isSwitchStateEdited) {
            val tempConnection = deviceEditActivity.mGatewayConnectionItem
            val tempNodeAddress = deviceEditActivity.device.deviceAddress
            val tempEndPoint = deviceEditActivity.device.endPoint
            val tempSwitchState = deviceEditActivity.findViewById<CheckBox>(
                R.id.deviceEditIsSaveStateCheckBox
            )
            // The checkbox maps to a 1 or 0 byte. The packet is sent with the true flag before the
            // name is checked or sent.
            val querySaveState = QueryPacket.create(
                tempConnection, tempNodeAddress,
                tempEndPoint, (if (tempSwitchState.isChecked) 1 else 0).toByte()
            )
            tempConnection.sendPacket(
                querySaveState.setIsNoCommandOrder(deviceEditActivity.device.deviceAddress), true
            )
        }
        // Encoded into a 24-byte field, which both the duplicate lookup and the rename packet
        // receive.
        val deviceNameBytes = ByteUtils.stringToBytes(
            deviceNameString,
            24
        )
        if (deviceEditActivity.isNameChanged()) {
            val repository: DatabaseHelper = deviceEditActivity.database
            if (repository.hasDeviceGroupName(
                    deviceNameBytes,
                    deviceEditActivity.device.gatewayDatabaseIndex
                )
            ) {
                // The toast is posted to the UI thread, and the activity stays open so the name
                // can be changed.
                deviceEditActivity.runOnUiThread {
                    deviceEditActivity.showToastByResOnUi(R.string.name_already_exists)
                }
                return
            }

            //send command
            deviceEditActivity.sendCommand { connection ->
                deviceEditActivity.finish()
                // finish is called inside the builder before the packet is returned, so the screen
                // closes when sendCommand runs the lambda.
                return@sendCommand SetDeviceOrGroupDataPacket
                    .create(
                        connection,
                        deviceEditActivity.device.num,
                        deviceEditActivity.device.deviceAddress,
                        deviceEditActivity.device.endPoint,
                        deviceNameBytes,
                        deviceEditActivity.device.profileID,
                        deviceEditActivity.device.deviceID,
                        deviceEditActivity.device.factoryID,
                        deviceEditActivity.device.firmwareID,
                        deviceEditActivity.device.deviceVersion,
                        deviceEditActivity.device.macAddress
                    )
            }
        } else {
            deviceEditActivity.finish()
        }
    }
}
