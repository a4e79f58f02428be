/*
 * Builds a packet carrying level bytes for a device address and channel, using the same frame as
 * the command packets. The frame is byte 0x04, credentials, opcode 1 for a local or 4 for a remote
 * connection, the cursor-encoded payload, a sequence byte, and the payload again. The payload is
 * addr, channel, CommandConstants.sixthCode, the fixed bytes 65, 1, 0, 1, 0, the timer byte, then
 * the level array.
 */
package com.branotro.ilightsinv2.command;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ActionPacket;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.g.constants.CommandConstants;
import com.branotro.ilightsinv2.util.ByteBuffers;

/**
 * Set Packet.
 */
public class SetPacket extends ActionPacket
{
    /**
     * Stays 0 unless create assigns it, and create stores the channel argument here.
     */
    public byte level = 0;

    protected SetPacket(byte[] packetData)
    {
        super(packetData);
        byte[] defaultAddress = ByteBuffers.twoBytes;
        byte[] initValues = initBaseValues(packetData);
        initValues(packetData, initValues);
    }

    /**
     * level is appended whole at the end of both copies, so its length sets the packet's tail
     * length, and timer sits just before it.
     */
    public static SetPacket create(GatewayConnection connection, byte[] addr, byte channel, byte[] level, byte timer)
    {
        byte[] second = CommandConstants.sixthCode;
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 0x04)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte(!connection.isRemote() ? (byte) 1 : (byte) 4);

        ByteCursor packetData = new ByteCursor()
                .advanceBy(addr)
                .advanceOne(channel)
                .advanceBy(second)
                .advanceOne((byte) 65)
                .advanceOne((byte) 1)
                .advanceOne((byte) 0)
                .advanceOne((byte) 1)
                .advanceOne((byte) 0)
                .advanceOne(timer)
                .advanceBy(level);
        builder.addBytes(packetData.toBytes());

        builder.addByte(connection.nextSequence())
                .addBytes(addr)
                .addByte(channel)
                .addBytes(second)
                .addByte((byte) 65)
                .addByte((byte) 1)
                .addByte((byte) 0)
                .addByte((byte) 1)
                .addByte((byte) 0)
                .addByte(timer)
                .addBytes(level);

        SetPacket packet = new SetPacket(builder.finish());
        packet.level = channel;
        return packet;
    }

}
