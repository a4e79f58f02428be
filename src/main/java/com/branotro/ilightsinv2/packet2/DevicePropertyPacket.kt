/*
 * Decodes a device property report: a fixed header of MAC address, cluster type, cluster ID,
 * target count and device address, followed by a run of typed blocks. initValues walks the blocks
 * with a byte counter and fills the fields of each block type it meets. It sets flagA, flagB or
 * flagC to record which blocks were present. create turns any out-of-range read, a failed
 * packetDataCheck or a broken packet into null.
 */
package com.branotro.ilightsinv2.packet2

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

class DevicePropertyPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    /**
     * flagA, flagB and flagC stay false unless a type 1, 2 or 3 block was parsed; the fields of an
     * absent block keep their defaults.
     */
    var flagA = false
        private set
    var flagB = false
        private set
    var flagC = false
        private set
    var clusterType: Byte = 0
        private set
    var sceneCount: Byte = 0
        private set
    var sceneMode: Byte = 0
        private set
    var lightLevel: Byte = 0
        private set
    var colorTemp: Byte = 0
        private set
    var brightness: Byte = 0
        private set
    var timeout: Byte = 0
        private set
    var modeByte: Byte = 0
        private set
    var effectByte: Byte = 0
        private set
    var rawStatus: Byte = 0
        private set
    var deviceMacAddress: ByteArray = ByteBuffers.eightBytes
        private set
    var clusterID: ByteArray = ByteBuffers.twoBytes
        private set
    var deviceAddress: ByteArray = ByteBuffers.twoBytes
        private set
    var sceneBytes: ByteArray = ByteArray(8)
        private set
    var dateTime = ByteBuffers.twoBytes
        private set
    var yesterdayElectricity: ByteArray = ByteBuffers.twoBytes
        private set
    var yesterdayRunTime: ByteArray = ByteBuffers.twoBytes
        private set
    var todayElectricity: ByteArray = ByteBuffers.twoBytes
        private set
    var todayRuntime: ByteArray = ByteBuffers.twoBytes
        private set
    var todayCurrent: ByteArray = ByteBuffers.twoBytes
        private set
    var todayPower: ByteArray = ByteBuffers.twoBytes
        private set
    var powerRating: ByteArray = ByteBuffers.twoBytes
        private set

    override fun getCommandDeviceAddress(): ByteArray = deviceAddress

    override fun initValues(packetData: ByteArray,
                            contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // Counts bytes of block data consumed, not blocks: each case adds its whole block length,
        // type byte included.
        var index = 0
        //-----------解析MAC地址
        deviceMacAddress = contentData.copyOfRange(0, 8)
        //-----------解析设备类型
        clusterType = contentData[8]
        //-------------解析簇的地址。地址为网络字节序列，需要转换成本地字节序列
        clusterID = contentData.copyOfRange(9, 11)
        clusterID = ByteUtils.reverseBytes2(clusterID)
        //-------------解析目标设备的个数注
        val objectDeviceCount = contentData[11]
        //-------------解析目标设备的短地址
        deviceAddress = contentData.copyOfRange(12, 14)
        deviceAddress = ByteUtils.reverseBytes2(deviceAddress)
        //-------------解析属性包装数据的个数
        sceneCount = contentData[14]
        // sceneCount is compared against a byte total, so it acts as the length of the block area.
        // As a signed Byte, values from 0x80 up are negative and the loop does not run.
        while (sceneCount > index) {
            var isUnknowElse = false
            // Blocks start at content byte 15. For example, sceneCount 19 with a type 1 block then
            // a type 2 block: the first type byte is at 15 and index becomes 8; the second is at
            // 23 and index becomes 19, so the loop stops.
            var position = index + 14 + 1
            //属性包装
            val type = contentData[position]
            position += 1
            when (type.toInt()) {
                1 -> { //第一部分:8字节
                    contentData.copyOfRange(position, position + 4)
                    dateTime = contentData.copyOfRange(position, position + 2)
                    dateTime = ByteUtils.reverseBytes2(dateTime)
                    position += 2
                    sceneMode = contentData[position]
                    position += 1
                    lightLevel = contentData[position]
                    position += 1
                    colorTemp = contentData[position]
                    position += 1
                    brightness = contentData[position]
                    position += 1
                    timeout = contentData[position]
                    flagA = true
                    // 8 is the type byte plus the seven data bytes read above: two date bytes and
                    // five single bytes.
                    index += 8
                }
                2 -> { //第二部分
                    modeByte = contentData[position]
                    position += 1
                    effectByte = contentData[position]
                    position += 1
                    sceneBytes = contentData.copyOfRange(position, position + 8)
                    flagB = true
                    // 11 is the type byte, the mode and effect bytes, and the eight scene bytes.
                    index += 11
                }
                3 -> { //第三部分
                    yesterdayElectricity = contentData.copyOfRange(position, position + 2)
                    yesterdayElectricity = ByteUtils.reverseBytes2(yesterdayElectricity)
                    position += 2
                    yesterdayRunTime = contentData.copyOfRange(position, position + 2)
                    yesterdayRunTime = ByteUtils.reverseBytes2(yesterdayRunTime)
                    position += 2
                    todayElectricity = contentData.copyOfRange(position, position + 2)
                    todayElectricity = ByteUtils.reverseBytes2(todayElectricity)
                    position += 2
                    todayRuntime = contentData.copyOfRange(position, position + 2)
                    todayRuntime = ByteUtils.reverseBytes2(todayRuntime)
                    position += 2
                    todayCurrent = contentData.copyOfRange(position, position + 2)
                    todayCurrent = ByteUtils.reverseBytes2(todayCurrent)
                    position += 2
                    todayPower = contentData.copyOfRange(position, position + 2)
                    todayPower = ByteUtils.reverseBytes2(todayPower)
                    position += 2
                    rawStatus = contentData[position]
                    position += 1
                    // A block that ends before these last two bytes still parses: the failed copy
                    // is caught and powerRating falls back to ByteBuffers.twoBytes.
                    powerRating = try {
                        val powerRatingTemp = contentData.copyOfRange(position, position + 2)
                        ByteUtils.reverseBytes2(powerRatingTemp)
                    } catch (ex: Exception) {
                        ByteBuffers.twoBytes
                    }
                    flagC = true
                    // 16 is the type byte, six two-byte values, rawStatus and the two powerRating
                    // bytes.
                    index += 16
                }
                else -> isUnknowElse = true
            }
            // An unknown type gives no length to skip, so parsing stops and any later blocks are
            // ignored; fields already parsed stay set.
            if (isUnknowElse) { //出错！
                log("私有属性数据解析出错！没有找到对应的数据")
                break
            }
        }
    }

    companion object Factory {

        private fun isValid(packet: DevicePropertyPacket): Boolean {
            return packet.packetDataCheck()
        }

        /**
         * If sceneCount promises more bytes than the content holds, a read inside the loop throws
         * and this returns null.
         */
        fun create(packetData: ByteArray): DevicePropertyPacket? {
            val packet = try {
                DevicePropertyPacket(packetData)
            } catch (ex: IndexOutOfBoundsException) {
                return null
            }
            val isValid: Boolean = isValid(packet)
            return if (isValid && !packet.isBroken) {
                packet
            } else null
        }
    }

    /**
     * Must stay after the property declarations: Kotlin runs initializers and init blocks in
     * source order, so an earlier init would have its parsed values reset to the defaults.
     */
    init {
        val contentData: ByteArray = initBaseValues(packetData)
        initValues(packetData, contentData)
    }

}
