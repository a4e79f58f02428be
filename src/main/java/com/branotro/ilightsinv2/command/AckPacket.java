/*
 * Builds an outgoing packet in this order: header byte 4, the connection's account name and
 * password, opcode 51, a cursor-encoded copy of line1 and line2, one sequence number, and then
 * line1 and line2 written plainly.
 */
package com.branotro.ilightsinv2.command;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ActionPacket;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;

/**
 * Ack packet.
 */
public class AckPacket extends ActionPacket
{
    private AckPacket(byte[] packetData)
    {
        super(packetData);
        // initBaseValues has to run first because its result is the second argument to initValues.
        initValues(packetData, initBaseValues(packetData));
    }

    public static AckPacket create(GatewayConnection connection, byte[] line1, byte line2)
    {
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 4)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte((byte) 51);

        ByteCursor packetData = new ByteCursor()
                .advanceBy(line1)
                .advanceOne(line2);
        builder.addBytes(packetData.toBytes());

        builder.addByte(connection.nextSequence())
                .addBytes(line1)
                .addByte(line2);

        return new AckPacket(builder.finish());
    }
}
