/*
 * Tracks a position in a byte array. advance returns the new end position to pass to copyOfRange,
 * skip returns the old position for reading a single byte, and the other methods only move the
 * cursor forward.
 */
package com.branotro.ilightsinv2.protocol

import com.branotro.ilightsinv2.g.message.Packet

/**
 * 数据包游标，与字节数据操作一起，能快速截取数据包。
 *
 * @param offset 字节数据截取游标开始点，初始为0，可自定义初始点
 * */
class ByteCursor(var offset:Int = 0) {

    /**
     * 游标先自增，再返回截取的最终位置。
     *
     * @return 已经自增后的截取结束点。
     * */
    fun advance(increaseLen: Int):Int {
        offset += increaseLen
        return offset
    }
    /**
     * 游标先自增，再返回之前的截取位置。
     *
     * @return 自增之前的截取位置。
     * */
    fun skip(increaseLen: Int):Int {
        val i = offset
        offset += increaseLen
        return i
    }
    /**
     * 游标纯粹加一。
     *
     * @return 此游标。
     * */
    fun advanceOne(byte:Byte):ByteCursor {
        // The byte argument is not used; the cursor always moves by one.
        offset++
        return this
    }
    /**
     * 游标增加的值，是byte数组的长度。
     *
     * @return 此游标。
     * */
    fun advanceBy(bytes: ByteArray):ByteCursor {
        offset += bytes.size
        return this
    }
    /**
     * 游标增加的值，是数据包的长度总和。
     *
     * @return 此游标。
     * */
    fun advanceByList(dataArrayList: List<Packet>):ByteCursor {
        for (packet in dataArrayList) {
            offset += packet.size
        }
        return this
    }
    /**
     * byte数组二进制情况：高位 ---> 低位
     *
     * @return 游标偏移量转换成byte数组，最多两位，支持65535。*/
    fun toBytes():ByteArray {
        // An offset of 300 gives 0x01 0x2C; offsets above 65535 lose their upper bits.
        return byteArrayOf((offset shr 8 and 0xff).toByte(), (offset shr 0 and 0xff).toByte())
    }

}
