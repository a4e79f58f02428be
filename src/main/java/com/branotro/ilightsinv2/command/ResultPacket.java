package com.branotro.ilightsinv2.command;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ActionPacket;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.util.ByteBuffers;

/**
 * Result packet.
 */
public class ResultPacket extends ActionPacket
{
    protected ResultPacket(byte[] packetData)
    {
        super(packetData);
        byte[] defaultAddress = ByteBuffers.twoBytes;
        byte[] defaultPayload = ByteBuffers.eightBytes;
        initValues(packetData, initBaseValues(packetData));
    }

    /**
     * Uses opcode 22 whatever the connection, and args is never written into the packet.
     */
    public static ResultPacket create(GatewayConnection connection, byte[] addr, byte[] payload, byte[] args)
    {
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 4)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte((byte) 22);

        ByteCursor packetData = new ByteCursor()
                .advanceBy(addr)
                .advanceBy(payload);
        builder.addBytes(packetData.toBytes());

        builder.addByte(connection.nextSequence())
                .addBytes(addr)
                .addBytes(payload);

        ResultPacket packet = new ResultPacket(builder.finish());
        return packet;
    }
}
