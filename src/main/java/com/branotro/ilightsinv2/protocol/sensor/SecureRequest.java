/*
 * Builds a sensor packet with opcode 0x30 whose payload is key, nonce and the outChannel byte. It
 * uses the sensor frame: header 16, sensor address, credentials, the cursor-encoded payload, one
 * sequence byte, and the payload written plainly.
 */
package com.branotro.ilightsinv2.protocol.sensor;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.GatewayPacket;
import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.util.ByteBuffers;

/**
 * The 0x30 request.
 */
public class SecureRequest extends GatewayPacket
{
    /**
     * Both fields hold ByteBuffers.twoBytes until create stores the caller's key and nonce arrays
     * by reference.
     */
    public byte[] key = ByteBuffers.twoBytes;
    public byte[] nonce = ByteBuffers.twoBytes;

    public SecureRequest(byte[] fullpacket)
    {
        super(fullpacket);
        initValues(fullpacket, initBaseValues(fullpacket));
    }

    public static SecureRequest create(GatewayConnection connection, byte[] sensorAddress, byte[] key, byte[] nonce, byte outChannel)
    {
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 16)
                .addBytes(sensorAddress)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte((byte) 0x30);

        ByteCursor packetData = new ByteCursor()
                .advanceBy(key)
                .advanceBy(nonce)
                .advanceOne(outChannel);
        builder.addBytes(packetData.toBytes());

        // The plain copy repeats key, nonce and outChannel after the sequence byte, in the same
        // order the cursor received them.
        builder.addByte(connection.nextSequence())
                .addBytes(key)
                .addBytes(nonce)
                .addByte(outChannel);

        SecureRequest request = new SecureRequest(builder.finish());
        request.key = key;
        request.nonce = nonce;
        return request;
    }
}
