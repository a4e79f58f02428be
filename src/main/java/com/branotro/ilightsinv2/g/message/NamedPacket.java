/*
 * Serializes a device address followed by its endpoint byte, and builds a text key from them plus
 * a device type.
 */
package com.branotro.ilightsinv2.g.message;

import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.util.ByteUtils;

public class NamedPacket extends Packet {
    public byte[] address;
    public byte endPoint;

    public NamedPacket(byte[] address, byte endPoint) {
        this.address = address;
        this.endPoint = endPoint;
    }

    /**
     * Appends the endpoint and the type after the hex address as signed decimals with no separator
     * between them: endpoint -1 with type 3 adds "-13".
     */
    public String describe(int deviceType) {
        return ByteUtils.bytesToSpacedHex(this.address) + ((int) this.endPoint) + deviceType;
    }

    @Override
    public int getSize() {
        ByteCursor c = new ByteCursor();
        c.advanceBy(this.address);
        c.advanceOne(this.endPoint);
        return c.getOffset();
    }

    @Override
    public byte[] toByteArray() {
        PacketBuilder builder = new PacketBuilder();
        builder.addBytes(this.address);
        builder.addByte(this.endPoint);
        return builder.toByteArray();
    }
}
