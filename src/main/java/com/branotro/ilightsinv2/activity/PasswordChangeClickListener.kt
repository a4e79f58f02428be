/*
 * Opens the main activity's input dialog, whose confirm callback checks the three fields and then
 * asks the gateway manager for one password-change packet per connection. A connection gets a
 * packet only if its stored account password matches the entered old one and its account number is
 * non-zero; otherwise it gets a toast and null. The fragment's retry fields are reset and the new
 * password stored before sending, then the dialog is dismissed and a PendingRequestMessage is
 * posted.
 */
package com.branotro.ilightsinv2.activity

import android.app.Dialog
import android.view.View
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.dialog.SimpleDialogCallback
import com.branotro.ilightsinv2.message.PendingRequestMessage
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.command2.PasswordChangePacket
import com.branotro.ilightsinv2.util.ByteUtils

/**
 * Shows the password change dialog and sends the new password to the gateways.
 */
internal class PasswordChangeClickListener(private val settingAdapter: SettingAdapter) :
    View.OnClickListener {
    override fun onClick(v: View) {
        settingAdapter.settingFragment.mainActivity.showInputDialog(object : SimpleDialogCallback() {
            override fun onConfirm(
                oldPassword: String, newPassword: String,
                newPasswordAgain: String,
                dialog: Dialog
            ) {
                // Checks run in order; the first failure shows its toast and returns, leaving the
                // dialog open.
                if (oldPassword == "") {
                    settingAdapter.settingFragment.mainActivity
                        .showToastByResOnUi(R.string.pleaseEnterPassword)
                    return
                }
                if (newPassword == "") {
                    settingAdapter.settingFragment.mainActivity
                        .showToastByResOnUi(R.string.pleaseEnterNewPassword)
                    return
                }
                if (newPasswordAgain == "") {
                    settingAdapter.settingFragment.mainActivity
                        .showToastByResOnUi(R.string.pleaseEnterNewPasswordAgain)
                    return
                }
                if (newPassword != newPasswordAgain) {
                    settingAdapter.settingFragment.mainActivity
                        .showToastByResOnUi(R.string.theTwoPasswordIsDifferent)
                    return
                }
                // Reset before sending because the factory below increments failCount once per
                // packet built, so two matching gateways leave it at 2.
                settingAdapter.settingFragment.failCount = 0
                settingAdapter.settingFragment.retryFlag = 0
                settingAdapter.settingFragment.retryState = 0
                settingAdapter.settingFragment.newPassword = newPassword
                settingAdapter.settingFragment.gatewayManager.sendPacketsTo(
                    object : (GatewayConfig, GatewayConnection) -> BasePacket? {
                        override fun invoke(
                            gateway: GatewayConfig,
                            gatewayConnection: GatewayConnection
                        ): BasePacket? {
                            val packet: PasswordChangePacket?
                            if (ByteUtils.bytesToStringWithoutNul(gatewayConnection.accountPassword) != oldPassword) {
                                settingAdapter.settingFragment.mainActivity
                                    .showToastByResOnUi(R.string.passwordError)
                                packet = null
                            } else if (gatewayConnection.accountNum.toInt() == 0) {
                                settingAdapter.settingFragment.mainActivity
                                    .showToastByResOnUi(R.string.canNotGetThisAccountNum)
                                packet = null
                            } else {
                                settingAdapter.settingFragment.failCount++
                                val accountNum = gatewayConnection.accountNum
                                // The new password is passed with a length of 16.
                                val passwordBytes = ByteUtils.stringToBytes(
                                    newPassword,
                                    16
                                )
                                packet = PasswordChangePacket.FACTORY
                                    .createPasswordChange(gatewayConnection, accountNum, passwordBytes)
                            }
                            return packet
                        }
                    }
                )
                // Dismissed whether or not any connection produced a packet.
                dialog.dismiss()
                settingAdapter.settingFragment
                    .postEvent(PendingRequestMessage())
            }
        })
    }
}
