/*
 * Serializes a flag byte followed by the content bytes; getSize counts the same fields with a
 * ByteCursor instead of building the array.
 */
package com.branotro.ilightsinv2.g.message;

import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;

import java.io.Serializable;

public class FlagPacket extends Packet implements Serializable {
    public static final int SIZE = 31;
    public byte[] content;
    public byte flag;

    public FlagPacket(byte flag, byte[] content) {
        this.flag = flag;
        this.content = content;
    }

    @Override
    public int getSize() {
        // Advances over the fields in the same order toByteArray writes them, so the two methods
        // must change together.
        ByteCursor c = new ByteCursor();
        c.advanceOne(this.flag);
        c.advanceBy(this.content);
        return c.getOffset();
    }

    @Override
    public byte[] toByteArray() {
        PacketBuilder builder = new PacketBuilder();
        builder.addByte(this.flag);
        builder.addBytes(this.content);
        return builder.toByteArray();
    }
}
