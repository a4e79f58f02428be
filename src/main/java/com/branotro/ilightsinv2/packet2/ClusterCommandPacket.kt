/*
 * Turns a raw gateway packet into a cluster command with typed fields. The init block asks
 * initBaseValues for the content section and passes it to initValues, which reads fixed offsets:
 * address, endpoint, cluster ID, command type, command flag, then a command format block. parse
 * returns null when the packet is marked broken or packetDataCheck fails.
 */
package com.branotro.ilightsinv2.packet2

import android.util.Log
import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteUtils
import java.util.Arrays

class ClusterCommandPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    lateinit var deviceAddress: ByteArray
    var endPoint: Byte=0x00
    lateinit var clusterID: ByteArray
    var commandType: Byte=0
    var commandFlag: Byte=0
    lateinit var cmdFormat: ByteArray

    companion object {
        fun parse(packetData: ByteArray): ClusterCommandPacket? {
            Log.i("StateDeviceState","开始解析")
            val packet = ClusterCommandPacket(packetData)
            return if (packet.isBroken || !isValid(packet)) {
                Log.i("StateDeviceState","解析失败，返回空")
                null
            } else {
                Log.i("StateDeviceState","解析成功")
                packet
            }
        }

        /*
        源数据包是否有效
         */
        private fun isValid(packet: ClusterCommandPacket): Boolean {
            return packet.packetDataCheck()
        }
    }


    init {
        val contentData = initBaseValues(packetData) // 该方法返回content中的数据
        initValues(packetData, contentData)
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return deviceAddress
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        log("数据返回结果，进入解析")
        deviceAddress = contentData.copyOfRange(0, 2)
        log("解析了设备地址")
        // The stored address and cluster ID are the results of reverseBytes2, not the bytes as
        // they were copied.
        deviceAddress = ByteUtils.reverseBytes2(deviceAddress)
        endPoint = contentData[2]
        clusterID = contentData.copyOfRange(3, 5)
        clusterID = ByteUtils.reverseBytes2(clusterID)
        commandType = contentData[5]
        commandFlag = contentData[6]
        // Java's copyOfRange pads with zeros when the content is shorter than 50 bytes
        cmdFormat = Arrays.copyOfRange(contentData,7,50)
        log("基础数据解析完成")
    }
}
