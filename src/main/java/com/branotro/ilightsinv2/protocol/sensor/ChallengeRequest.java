/*
 * Builds a sensor packet with opcode 0x42 in this order: header byte 16, the sensor address,
 * account name and password, the opcode, a cursor-encoded copy of rndA then rndB, a sequence byte
 * from the connection, and then rndA and rndB written plainly.
 */
package com.branotro.ilightsinv2.protocol.sensor;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.GatewayPacket;
import com.branotro.ilightsinv2.protocol.PacketBuilder;

/**
 * The 0x42 request.
 */
public class ChallengeRequest extends GatewayPacket
{
    public ChallengeRequest(byte[] fullpacket)
    {
        super(fullpacket);
        initValues(fullpacket, initBaseValues(fullpacket));
    }

    public static ChallengeRequest create(GatewayConnection connection, byte[] sensorAddress, byte[] rndA, byte[] rndB)
    {
        // Sensor packets put 16 and the sensor address before the credentials, whereas the command
        // packets start with 0x04.
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 16)
                .addBytes(sensorAddress)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte((byte) 0x42);

        ByteCursor packetData = new ByteCursor()
                .advanceBy(rndA)
                .advanceBy(rndB);
        builder.addBytes(packetData.toBytes());

        builder.addByte(connection.nextSequence())
                .addBytes(rndA)
                .addBytes(rndB);

        return new ChallengeRequest(builder.finish());
    }
}
