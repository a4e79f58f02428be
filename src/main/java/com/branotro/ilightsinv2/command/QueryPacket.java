/*
 * Builds an outgoing query packet in this order: header byte 4, account name, password, opcode 50,
 * a cursor-encoded copy of line1, line2 and line3, one sequence number from the connection, then
 * those three fields again in plain form.
 */
package com.branotro.ilightsinv2.command;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ActionPacket;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;

/**
 * Query packet.
 */
public class QueryPacket extends ActionPacket
{
    private QueryPacket(byte[] packetData)
    {
        super(packetData);
        initValues(packetData, initBaseValues(packetData));
    }

    public static QueryPacket create(GatewayConnection connection, byte[] line1, byte line2, byte line3)
    {
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 4)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte((byte) 50);

        ByteCursor packetData = new ByteCursor()
                .advanceBy(line1)
                .advanceOne(line2)
                .advanceOne(line3);
        builder.addBytes(packetData.toBytes());

        // One sequence value is taken per packet and placed between the cursor output and the
        // plain copy.
        builder.addByte(connection.nextSequence())
                .addBytes(line1)
                .addByte(line2)
                .addByte(line3);

        return new QueryPacket(builder.finish());
    }
}
