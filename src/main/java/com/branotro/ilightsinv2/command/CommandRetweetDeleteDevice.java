/*
 * Builds the device delete that the gateway relays on to a device. The frame holds type 4, the
 * connection's account name and password, code 22, a cursor-built block of address and payload,
 * the connection's next sequence, then address and payload again. create assembles the bytes with
 * PacketBuilder and hands the finished array to the constructor, which reads the base fields back
 * from it.
 */
package com.branotro.ilightsinv2.command;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ActionPacket;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.util.ByteBuffers;

/**
 * Device delete relayed to the device (type 4, code 22, the same code as the type-1 delete), with
 * the device address and MAC.
 */
public class CommandRetweetDeleteDevice extends ActionPacket
{
    protected CommandRetweetDeleteDevice(byte[] packetData)
    {
        super(packetData);
        byte[] defaultAddress = ByteBuffers.twoBytes;
        byte[] defaultPayload = ByteBuffers.eightBytes;
        // initBaseValues must run first because its result is initValues' second argument; both
        // read the finished frame bytes.
        initValues(packetData, initBaseValues(packetData));
    }

    /**
     * Uses opcode 22 whatever the connection, and args is never written into the packet.
     */
    public static CommandRetweetDeleteDevice create(GatewayConnection connection, byte[] addr, byte[] payload, byte[] args)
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

        CommandRetweetDeleteDevice packet = new CommandRetweetDeleteDevice(builder.finish());
        return packet;
    }
}
