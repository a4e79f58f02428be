/*
 * Builds a sensor packet with opcode 0x32 using the sensor frame: header 16, sensor address,
 * credentials, opcode, cursor-encoded payload, sequence byte, then the payload written plainly.
 * The payload is key, nonce and outChannel, followed by header, code, trailer and temp. After
 * building, the caller's key and nonce arrays are stored on the public fields.
 */
package com.branotro.ilightsinv2.protocol.sensor;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.GatewayPacket;
import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.util.ByteBuffers;

/**
 * The 0x32 request.
 */
public class ExtendedSecureRequest extends GatewayPacket
{
    /**
     * Both fields default to the shared ByteBuffers.twoBytes array until create assigns the
     * caller's arrays by reference.
     */
    public byte[] key = ByteBuffers.twoBytes;
    public byte[] nonce = ByteBuffers.twoBytes;

    public ExtendedSecureRequest(byte[] fullpacket)
    {
        super(fullpacket);
        byte[] defaultHeader = ByteBuffers.fourBytes;
        byte[] defaultCode = ByteBuffers.twoBytes;
        byte[] defaultTrailer = ByteBuffers.fourBytes;
        initValues(fullpacket, initBaseValues(fullpacket));
    }

    /**
     * Every array argument is appended whole, so their lengths set the packet length, and none of
     * them is size-checked here.
     */
    public static ExtendedSecureRequest create(GatewayConnection connection, byte[] sensorAddress, byte[] key, byte[] nonce, byte outChannel,
                                               byte[] header, byte[] code, byte[] trailer, byte[] temp)
    {
        PacketBuilder builder = new PacketBuilder()
                .addByte((byte) 16)
                .addBytes(sensorAddress)
                .addBytes(connection.getAccountName())
                .addBytes(connection.getAccountPassword())
                .addByte((byte) 0x32);

        ByteCursor packetData = new ByteCursor()
                .advanceBy(key)
                .advanceBy(nonce)
                .advanceOne(outChannel)
                .advanceBy(header)
                .advanceBy(code)
                .advanceBy(trailer)
                .advanceBy(temp);
        builder.addBytes(packetData.toBytes());
        builder.addByte(connection.nextSequence())
                .addBytes(key)
                .addBytes(nonce)
                .addByte(outChannel)
                .addBytes(header)
                .addBytes(code)
                .addBytes(trailer)
                .addBytes(temp);

        ExtendedSecureRequest request = new ExtendedSecureRequest(builder.finish());
        request.key = key;
        request.nonce = nonce;
        return request;
    }
}
