/*
 * Wraps an already built BasePacket inside a sensor packet with opcode 0x20. The order is header
 * 16, the sensor address, credentials, the opcode, a cursor-encoded copy of the inner packet's
 * data, then the inner packet's command order and its data again.
 */
package com.branotro.ilightsinv2.protocol.sensor;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.BasePacket;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.GatewayPacket;
import com.branotro.ilightsinv2.protocol.PacketBuilder;

/**
 * The 0x20 request.
 */
public class RelayRequest extends GatewayPacket
{
    public BasePacket packet;

    public RelayRequest(byte[] fullpacket)
    {
        super(fullpacket);
        initValues(fullpacket, initBaseValues(fullpacket));
    }

    public static RelayRequest create(GatewayConnection connection, byte[] sensorAddress, BasePacket packet)
    {
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 16)
                .addBytes(sensorAddress)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte((byte) 0x20);

        ByteCursor packetData = new ByteCursor()
                .advanceBy(packet.getPacketData());
        builder.addBytes(packetData.toBytes());
        // The sequence slot is filled from the inner packet's getCommandOrder() rather than
        // connection.nextSequence(), so building a relay takes no new sequence value from the
        // connection.
        builder.addByte(packet.getCommandOrder())
                .addBytes(packet.getPacketData());

        RelayRequest request = new RelayRequest(builder.finish());
        request.packet = packet;
        return request;
    }
}
