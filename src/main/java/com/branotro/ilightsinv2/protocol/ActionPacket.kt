package com.branotro.ilightsinv2.protocol

import android.util.Log
import com.branotro.ilightsinv2.util.ByteBuffers

open class ActionPacket protected constructor(packetData: ByteArray) :BasePacket(packetData) {
    private val minLength = 44
    override fun getLENGTH_MIN(): Int {
        return minLength
    }

    private var action:Byte = 0x80.toByte()
    private var commandOrder: Byte = 0
    private lateinit var paramsLength:ByteArray
    private lateinit var params:ByteArray

    // BasePacket parsed the header before the initialisers above reset action to 0x80, so it is
    // read again here.
    init {
        if (!isBroken) initBaseValues(packetData)
    }

    /**
     * The length is big-endian, as ByteCursor.toBytes writes it, so the bytes 0x00 0x10 give 16.
     */
    fun getParamsLength(): Int {
        val i:Int = ((paramsLength[0].toInt() and 0xff) shl 8) or
                (paramsLength[1].toInt() and 0xff)
        return i
    }

    override fun getCommandOrder(): Byte {
        return commandOrder
    }

    /**
     * Field order is: MAC over 24 bytes from offset 1, UUID over 16 bytes, action at 41, length at
     * 42 and 43, command at 44, then params. skip returns the offset before advancing, which makes
     * it suited to single-byte reads.
     */
    override fun initBaseValues(packetData: ByteArray):ByteArray {
        var cursor = ByteCursor(1)
        val macAddress = packetData.copyOfRange(cursor.offset, cursor.advance(3 * 8))
        val UUID = packetData.copyOfRange(cursor.offset, cursor.advance(2 * 8))
        action = packetData[cursor.skip(1)]
        paramsLength = packetData.copyOfRange(cursor.offset, cursor.advance(2))
        commandOrder = packetData[cursor.skip(1)]
        // Params come from the declared length, not the packet size, so a length beyond the data
        // marks the packet broken.
        params = packetData.copyOfRange(cursor.offset, cursor.advance(getParamsLength()))
        return params
    }

    override fun packetDataCheck(): Boolean {
        Log.i(javaClass.simpleName, "Action $action")
        // 0x80 is also the field's initial value, so a packet whose header was not parsed is rejected.
        if (action == 0x80.toByte()) {
            return false
        }
        return super.packetDataCheck()
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }
}
