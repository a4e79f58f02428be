/*
 * Wraps a state packet that has no device fields of its own. Construction runs only the base
 * parsing, and create logs the start and the outcome of the parse under the tag StateDeviceState.
 */
package com.branotro.ilightsinv2.packet2

import android.util.Log
import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

//状态,被控设备：无
class DeviceStatePacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    /**
     * Returns ByteBuffers.twoBytes because this packet parses no device address.
     */
    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
    }

    companion object Factory {
        fun create(packetData: ByteArray): DeviceStatePacket? {
            Log.i("StateDeviceState", "开始解析")
            // Unlike the other factories here, this call is not wrapped in a try, so any exception
            // from the constructor reaches the caller instead of yielding null.
            val packet = DeviceStatePacket(packetData)
            val isValid: Boolean = isValid(packet)
            return if (isValid && !packet.isBroken) {
                Log.i("StateDeviceState", "解析成功")
                packet
            } else {
                Log.i("StateDeviceState", "解析失败，返回空")
                null
            }
        }

        fun isValid(packet: DeviceStatePacket): Boolean {
            return packet.packetDataCheck()
        }
    }

    init {
        val contentData = initBaseValues(packetData)
        initValues(packetData, contentData)
    }
}
