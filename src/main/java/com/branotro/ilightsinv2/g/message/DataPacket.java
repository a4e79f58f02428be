/*
 * Carries a typed frame whose serialized form is the type byte, the payload, the extra bytes and
 * the checksum, in that order. The checksum is stored as passed in, not computed here.
 */
package com.branotro.ilightsinv2.g.message;

import com.branotro.ilightsinv2.protocol.PacketBuilder;

public class DataPacket extends Packet {
    public byte checksum;
    public byte[] extra;
    public byte[] payload;
    public byte type;

    public DataPacket(byte type, byte[] payload, byte[] extra, byte checksum) {
        this.type = type;
        this.payload = payload;
        this.extra = extra;
        this.checksum = checksum;
    }

    @Override
    public int getSize() {
        // The +2 counts the type byte and the checksum byte, so this equals the serialized
        // length.
        return this.payload.length + this.extra.length + 2;
    }

    /**
     * The write order sets the wire layout, so getSize must change along with it; a null payload
     * or extra makes getSize throw.
     */
    @Override
    public byte[] toByteArray() {
        PacketBuilder builder = new PacketBuilder();
        builder.addByte(this.type);
        builder.addBytes(this.payload);
        builder.addBytes(this.extra);
        builder.addByte(this.checksum);
        return builder.toByteArray();
    }
}
