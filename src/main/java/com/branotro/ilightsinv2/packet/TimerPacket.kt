/*
 * Decodes a timer definition: mode, a 24-byte name, status, start and end times, weekday bits,
 * enable and repeat settings, then a counted list of 23-byte device records turned into DeviceInfo
 * objects. The repeat fields feed derived properties: repeatRounds comes from repeatCount, and
 * isRepeatActive compares it with the mask after ByteUtils.clearHighBit. Parsing runs in the
 * constructor, and Factory.parse keeps only packets passing the base checks.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import com.branotro.ilightsinv2.g.message.DeviceInfo

/**
 * 定时器
 *
 */
class TimerPacket(packetData: ByteArray) : GatewayParamsPacket(packetData) {
    // 模式
    var mode = 0.toByte()
    // 定时器名称     24个字节
    lateinit var timerName: ByteArray
    // 开关状态
    var status = 0.toByte()
    // 开始时间   小时
    var startHour = 0.toByte()
    // 开始时间   分钟
    var startMinute = 0.toByte()
    // 结束时间   小时
    var endHour = 0.toByte()
    // 结束时间   分钟
    var endMinute = 0.toByte()
    // 星期位
    var weekdays = 0.toByte()
    // 启用标识
    var enabled = 0.toByte()
    // 重复次数
    var repeatCount = 0.toByte()
    // 重复标志
    private var repeatMask = 0.toByte()
    //条目个数
    private var entryCount = 0.toByte()
    // 设备集合
    var entries = arrayListOf<DeviceInfo>()
        private set

    // 将高位清零
    val decodedRepeatMask: Byte get() = ByteUtils.clearHighBit(repeatMask)

    // 轮数：重复次数除以10向上取整
    val repeatRounds: Byte
        get() {
            val isMultipleOfTen = repeatCount % 10 == 0
            val result = repeatCount / 10 + if (isMultipleOfTen xor true) 1 else 0
            return result.toByte()
        }

    // 最高位是否置位
    val isRepeatEnabled: Boolean
        get() = ByteUtils.isHighBitSet(repeatMask)

    /**
     * True when the decoded mask has reached the round count; for example, 3 rounds needs a
     * decoded mask of at least 3.
     */
    val isRepeatActive: Boolean
        get() = decodedRepeatMask >= repeatRounds

    override fun getCommandDeviceAddress(): ByteArray = ByteBuffers.twoBytes

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        this.mode = contentData[0]
        // Fixed header: mode is at 0 and the name at 1-24, then status through entryCount sit at
        // 25-34, so 35 bytes come before the records.
        this.timerName = contentData.copyOfRange(0 + 1, 0 + 1 + 24)
        this.status = contentData[1 + 24 + 0]
        this.startHour = contentData[1 + 24 + 1]
        this.startMinute = contentData[1 + 24 + 2]
        this.endHour = contentData[1 + 24 + 3]
        this.endMinute = contentData[1 + 24 + 4]
        this.weekdays = contentData[1 + 24 + 5]
        this.enabled = contentData[1 + 24 + 6]
        this.repeatCount = contentData[1 + 24 + 7]
        this.repeatMask = contentData[1 + 24 + 8]
        this.entryCount = contentData[1 + 24 + 9]
        this.entries = arrayListOf()
        // 按实际内容长度限制可读取的条目个数
        val availableCount = ((contentData.size - (1 + 24 + 9 + 1)) / 23).coerceAtLeast(0)
        (0 until minOf(entryCount.toInt(), availableCount)).map {
            // 每次循环23个字节
            val startIndex = 1 + 24 + 9 + 1 + it * 23
            DeviceInfo(
                    // 设备地址   2个字节
                    contentData.copyOfRange(startIndex, startIndex + 0 + 2),
                    // 设备类型   1个字节
                    contentData[startIndex + 0 + 2],
                    // 设备参数   10个字节
                    contentData.copyOfRange(startIndex + 0 + 3, startIndex + 0 + 3 + 10),
                    // 设备状态    10个字节
                    contentData.copyOfRange(startIndex + 0 + 3 + 10, startIndex + 0 + 3 + 10 + 10),
                    -1,
                    -1,
                    0
            )
        }.forEach { entries.add(it) }
    }

    companion object Factory {

        fun parse(packetData: ByteArray): TimerPacket? {
            val packet = TimerPacket(packetData)
            return if (packet.packetDataCheck() and !packet.isBroken) {
                packet
            } else null

        }
    }


}
