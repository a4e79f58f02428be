/*
 * Holds a raw packet and its sending settings, and splits the packet into fields during
 * construction. The constructor calls parse, which passes the bytes through initBaseValues and
 * hands that result to initValues; both can be overridden. An exception there sets isBroken
 * instead of escaping. packetDataCheck later tests the length bounds and a one-byte additive
 * checksum. The setters return the packet so they can be chained.
 */
package com.branotro.ilightsinv2.protocol

import android.util.Log
import com.branotro.ilightsinv2.util.ByteUtils

abstract class BasePacket(packerData: ByteArray) {

    /**
     * 数据类型*/
    var dataType: Byte = packerData[0]
    /**
     * 鉴权字节，取数据包最后一个字节*/
    var authByte: Byte = packerData[packerData.size - 1]
    /**
     * 原始数据包*/
    var packetData: ByteArray = packerData
        private set
    /**
     * 数据包是否已损坏，如果为true，则无法解析*/
    var isBroken = false

    open var isNoDataReturn = false

    private val LENGTH_MIN: Int = 12
    private val LENGTH_MAX: Int = Integer.MAX_VALUE

    /**
     * This runs while BasePacket is being built, before any subclass property initializers apply.
     * A failing parse, such as an index past the end, only flags the packet as broken.
     */
    init {
        try {
            parse()
        } catch (e: Exception) {
            isBroken = true
        }
    }

    /**
     * 发送时间戳*/
    var sendTimeStamp: Long = 0L
    /**
     * 执行的包的重试次数，默认3次*/
    var retryCount: Int = 3
    /**
     * 远程设备MAC地址ID，默认为0*/
    var remoteMacAddressID: Long = 0
    /**
     * 该指令是否是在远程模式执行的*/
    var isRemote = false

    /**
     * The reply timeout is chosen from the type byte: type 16 waits 3000 ms, and types 1, 4 and
     * any other value wait 1000 ms.
     */
    var overTimeMillis: Int = when (packerData[0]) {
        1.toByte() -> 1000
        4.toByte() -> 1000
        16.toByte() -> 3000
        else -> 1000
    }

    var isNoCommandOrder: Boolean = false
    var isDrop: Boolean = false
    var isOTA: Boolean = false
    var packetDeviceAddress = ByteArray(2)
    val packetDeviceAddressID
        get() = ByteUtils.bytesToShort(packetDeviceAddress)


    protected open fun getLENGTH_MAX(): Int {
        return LENGTH_MAX
    }

    protected open fun getLENGTH_MIN(): Int {
        return LENGTH_MIN
    }

    abstract fun getCommandDeviceAddress():ByteArray
    open fun getCommandOrder():Byte{
        return 0.toByte()
    }

    protected open fun initBaseValues(packetData: ByteArray):ByteArray {
        return packetData
    }

    protected open fun initValues(packetData: ByteArray, contentData: ByteArray) {}

    private fun parse() {
        val rawData = packetData
        initValues(rawData, initBaseValues(rawData))
    }

    protected open fun packetDataCheck():Boolean {
        if (isBroken) {
            Log.e("检查", "数据损坏")
            return false
        }
        if (packetData.size > getLENGTH_MAX() || packetData.size < getLENGTH_MIN()) {
            Log.e("检查", "数据长度异常")
            return false
        }
        // The sum of every byte except the last wraps at one byte and must equal the last byte.
        // For example, 0x10 and 0xF5 add to 0x105, which is kept as 0x05, so a final byte of 0x05
        // passes.
        var sum: Byte = 0
        for (i in 0 until packetData.size - 1) {
            sum = (sum + packetData[i]).toByte()
        }
        if (sum != packetData[packetData.size - 1]) {
            Log.e("检查", "数据校验不通过")
            return false
        }
        return true
    }

    /**
     * Flags the packet as having no command order and stores the given two-byte address, which
     * packetDeviceAddressID then reads as a short.
     */
    fun setIsNoCommandOrder(addressHighBitFirst: ByteArray): BasePacket {
        this.isNoCommandOrder = true
        this.packetDeviceAddress = addressHighBitFirst
        return this
    }

    fun setIsNoDataReturn(isNoDataReturn: Boolean): BasePacket {
        this.isNoDataReturn = isNoDataReturn
        return this
    }

    fun setPacketOverTimeMillis(overTimeMillis: Int): BasePacket {
        this.overTimeMillis = overTimeMillis
        return this
    }

    fun setPacketRetryCount(retryCount: Int): BasePacket {
        this.retryCount = retryCount
        return this
    }

    fun log(content:String) {
        Log.e(javaClass.simpleName, content)
    }

    override fun toString(): String {
        return ByteUtils.bytesToHex(packetData)
    }
}
