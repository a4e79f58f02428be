package com.branotro.ilightsinv2.activity

import android.view.View
import android.widget.Button
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseActivity
import com.branotro.ilightsinv2.command.SceneBindCommand
import com.branotro.ilightsinv2.command.SetChannelAddressesCommand
import com.branotro.ilightsinv2.command.ValuePacket
import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.dialog.PanelLifecycle
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.util.ByteBuffers

class DeviceEditActivity : BaseActivity() {

    // 绑定
    inner class ClearBindClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            showMessageDialog(getString(R.string.areYouSureclearbindinfor), ClearBindAction())
        }

        inner class ClearBindAction : PanelLifecycle() {
            override fun onClose() {
                val deviceType = device.deviceType

                // Types 5, 3, 13, 30001 and 50001 are cleared with a scene-bind packet whose four
                // address slots are empty and whose counts are 0. Types not named in any branch
                // get no packet and no button change.
                if (deviceType == 5 ||deviceType == 3 || deviceType == 13 || deviceType == 30001 || deviceType == 50001) {
                    // The Runnable is posted before the packet is sent, so the 3000 ms timer
                    // starts even if sending fails. The button is then disabled, which blocks a
                    // second clear while one is pending.
                    handler.postDelayed(clearBindRunnable, 3000)
                    findViewById<Button>(R.id.deviceEditClearBind).isEnabled = false
                    // The disabled look is set by a raw resource id, not by an R constant.
                    findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(2131230821)

                    sendCommandFor(SendClearBindOrder())
                } else if (deviceType == 6 || deviceType == 7 || deviceType == 8 || deviceType == 9 || deviceType == 15 || deviceType == 16) {
                    handler.postDelayed(clearBindRunnable, 3000)
                    findViewById<Button>(R.id.deviceEditClearBind).isEnabled = false
                    findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(2131230821)

                    sendCommandFor(SendSceneClearOrder())
                } else if (deviceType == 11) {
                    // Type 11 shows a second confirmation first. Nothing is sent and the button
                    // stays enabled until that dialog closes.
                    showMessageDialog(getString(R.string.remotecontrolbindinfor), RemoteControlBindAction())
                } else if (deviceType == 18) {
                    handler.postDelayed(clearBindRunnable, 3000)
                    findViewById<Button>(R.id.deviceEditClearBind).isEnabled = false
                    findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(2131230821)

                    // 6路触屏开关 先清地址
                    if (device.isSixSceneTouchPanelWithScreen) {
                        gatewayConnectionItem.sendPacket(
                            SetChannelAddressesCommand.FACTORY.create(
                                gatewayConnectionItem,
                                device.deviceAddress,
                                device.endPoint,
                                ByteBuffers.twoBytes,
                                0,
                                ByteBuffers.twoBytes,
                                0,
                                ByteBuffers.twoBytes,
                                0,
                                ByteBuffers.twoBytes,
                                0
                            ).setIsNoCommandOrder(device.deviceAddress)
                        )
                    }
                    
                    // Every type-18 device gets this single-byte value packet, 63 with length 1,
                    // whether or not its addresses were cleared above.
                    sendCommandFor(SendUnbindOrder())
                }
            }

            /**
             * Each packet builder reads device when invoked, not when constructed. This gives the
             * current address and endpoint at send time.
             */
            inner class SendClearBindOrder : (GatewayConnection) -> BasePacket {
                override fun invoke(connection: GatewayConnection): BasePacket =
                    SceneBindCommand.FACTORY.create(
                        connection,
                        device.deviceAddress,
                        device.endPoint,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0
                    ).setIsNoCommandOrder(device.deviceAddress)
            }

            /**
             * The payload byte 63 is sent with a declared length of 1, matching the array size.
             */
            inner class SendUnbindOrder : (GatewayConnection) -> BasePacket {
                override fun invoke(connection: GatewayConnection): BasePacket =
                    ValuePacket.create(
                        connection,
                        device.deviceAddress,
                        device.endPoint,
                        byteArrayOf(63.toByte()),
                        1
                    ).setIsNoCommandOrder(device.deviceAddress)

            }

            inner class SendSceneClearOrder : (GatewayConnection) -> BasePacket {
                override fun invoke(connection: GatewayConnection): BasePacket =
                    SetChannelAddressesCommand.FACTORY.create(
                        connection,
                        device.deviceAddress,
                        device.endPoint,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0,
                        ByteBuffers.twoBytes,
                        0
                    ).setIsNoCommandOrder(device.deviceAddress)
            }

            /**
             * This action runs only for type 11, after the user confirms the second dialog. It
             * applies the same timer and button lock as the other branches.
             */
            inner class RemoteControlBindAction : PanelLifecycle() {
                override fun onClose() {
                    handler.postDelayed(clearBindRunnable, 3000)
                    findViewById<Button>(R.id.deviceEditClearBind).isEnabled = false
                    findViewById<Button>(R.id.deviceEditClearBind).setBackgroundResource(2131230821)

                    sendCommandFor(SendRemoteClearOrder())
                }

                /**
                 * The packet is the same as SendSceneClearOrder, an all-empty channel-address set
                 * with count 0 in every slot.
                 */
                inner class SendRemoteClearOrder : (GatewayConnection) -> BasePacket {
                    override fun invoke(connection: GatewayConnection): BasePacket =
                        SetChannelAddressesCommand.FACTORY.create(
                            connection,
                            device.deviceAddress,
                            device.endPoint,
                            ByteBuffers.twoBytes,
                            0,
                            ByteBuffers.twoBytes,
                            0,
                            ByteBuffers.twoBytes,
                            0,
                            ByteBuffers.twoBytes,
                            0
                        ).setIsNoCommandOrder(device.deviceAddress)

                }
            }

        }

    }
}
