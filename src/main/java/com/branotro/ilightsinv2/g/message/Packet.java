/*
 * Subclasses return their serialized bytes from toByteArray and the length of that array from
 * getSize.
 */
package com.branotro.ilightsinv2.g.message;

public abstract class Packet {
    public abstract int getSize();

    public abstract byte[] toByteArray();
}
