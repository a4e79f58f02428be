/*
 * Builds a sensor packet with opcode 0x40 that carries no payload: header 16, the sensor address,
 * credentials, the opcode, the output of an empty ByteCursor, and a sequence byte.
 */
package com.branotro.ilightsinv2.protocol.sensor;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.GatewayPacket;
import com.branotro.ilightsinv2.protocol.PacketBuilder;

/**
 * The 0x40 request.
 */
public class StatusRequest extends GatewayPacket
{
    public StatusRequest(byte[] fullpacket)
    {
        super(fullpacket);
        initValues(fullpacket, initBaseValues(fullpacket));
    }

    public static StatusRequest create(GatewayConnection connection, byte[] sensorAddress)
    {
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 16)
                .addBytes(sensorAddress)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte((byte) 0x40);

        ByteCursor packetData = new ByteCursor();
        builder.addBytes(packetData.toBytes());

        // Nothing follows the sequence byte, unlike the other sensor requests, which repeat their
        // payload at this point.
        builder.addByte(connection.nextSequence());

        return new StatusRequest(builder.finish());
    }
}
