/*
 * Builds timer packets that all begin with the same prefix: a leading 1, the account name and
 * password, and the byte 16. Three factories supply more or fewer timer fields. Each one feeds its
 * fields to a ByteCursor, writes the cursor's bytes and the connection's sequence byte, and then
 * appends the same fields again in the same order. Because the constructor is private, these
 * factories are the only way to create a TimerSet from outside the class.
 */
package com.branotro.ilightsinv2.command2

import com.branotro.ilightsinv2.connection.GatewayConnection
import com.branotro.ilightsinv2.g.message.DeviceInfo
import com.branotro.ilightsinv2.protocol.ActionPacket
import com.branotro.ilightsinv2.protocol.ByteCursor
import com.branotro.ilightsinv2.protocol.PacketBuilder

/**
 * Being private, this constructor can only be called from the companion factories below. Each call
 * parses bytes that PacketBuilder.finish produced.
 */
class TimerSet private constructor(bs: ByteArray) : ActionPacket(bs) {

    init {
        val cursor = initBaseValues(bs)

        initValues(bs, cursor)
    }


    companion object FACTORY {

        /**
         * Writes every timer field and then the device list. Each argument goes into the cursor
         * and then into the payload in an identical order, so adding or reordering a field means
         * changing both sequences.
         */
        fun createFull(connectionItem: GatewayConnection, timerNum: Byte, timerName: ByteArray,
                       flag: Byte, hour: Byte, minute: Byte, dayOfWeek: Byte, weekType: Byte,
                       second: Byte, repeatMode: Byte, targetType: Byte, actionType: Byte, actionValue: Byte,
                       deviceList: List<DeviceInfo>): TimerSet {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(16.toByte())
            val cursor = ByteCursor()
            cursor.advanceOne(timerNum)
            cursor.advanceBy(timerName)
            cursor.advanceOne(flag)
            cursor.advanceOne(hour)
            cursor.advanceOne(minute)
            cursor.advanceOne(dayOfWeek)
            cursor.advanceOne(weekType)
            cursor.advanceOne(second)
            cursor.advanceOne(repeatMode)
            cursor.advanceOne(targetType)
            cursor.advanceOne(actionType)
            cursor.advanceOne(actionValue)
            // The device list reaches the cursor through advanceByList here, and reaches the
            // payload through addPackets further down.
            cursor.advanceByList(deviceList)
            builder.addBytes(cursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(timerNum)
            builder.addBytes(timerName)
            builder.addByte(flag)
            builder.addByte(hour)
            builder.addByte(minute)
            builder.addByte(dayOfWeek)
            builder.addByte(weekType)
            builder.addByte(second)
            builder.addByte(repeatMode)
            builder.addByte(targetType)
            builder.addByte(actionType)
            builder.addByte(actionValue)
            // The device list is the last item in the payload, just as it is the last item fed to
            // the cursor.
            builder.addPackets(deviceList)

            return TimerSet(builder.finish())
        }

        /**
         * Writes only the timer number and name. This layout is a prefix of what createFull writes
         * after the sequence byte.
         */
        fun createBasic(connectionItem: GatewayConnection, num: Byte, timerName: ByteArray): TimerSet {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(16.toByte())
            val cursor = ByteCursor()
            cursor.advanceOne(num)
            cursor.advanceBy(timerName)
            builder.addBytes(cursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(num)
            builder.addBytes(timerName)

            return TimerSet(builder.finish())
        }

        /**
         * Writes the timer number, the name and one flag byte. This matches the first three
         * payload fields of createFull, except that the flag here comes from a Boolean.
         */
        fun createWithFlag(connectionItem: GatewayConnection, num: Byte, name: ByteArray,
                           flag: Boolean): TimerSet {
            val builder = PacketBuilder()
            builder.addByte(1.toByte())
            builder.addBytes(connectionItem.accountName)
            builder.addBytes(connectionItem.accountPassword)
            builder.addByte(16.toByte())
            val cursor = ByteCursor()
            cursor.advanceOne(num)
            cursor.advanceBy(name)
            // true becomes byte 1 and false becomes byte 0. The same mapping is repeated for the
            // payload byte below, so both copies always agree.
            cursor.advanceOne(if (flag) 1.toByte() else 0.toByte())
            builder.addBytes(cursor.toBytes())
            builder.addByte(connectionItem.nextSequence())
            builder.addByte(num)
            builder.addBytes(name)
            builder.addByte(if (flag) 1.toByte() else 0.toByte())

            return TimerSet(builder.finish())
        }
    }


}
