/*
 * Holds shared, zero-filled byte arrays of fixed lengths and one default Gateway for use as
 * default values. Each is a single static instance, so a write into any array or into emptyEntry
 * is seen by every other user of it.
 */
package com.branotro.ilightsinv2.util;

import com.branotro.ilightsinv2.device.Gateway;

public class ByteBuffers {
    public static final byte[] emptyBytes = new byte[]{};
    public static final byte[] twoBytes = new byte[2];
    public static final byte[] threeBytes = new byte[3];
    public static final byte[] fourBytes = new byte[4];
    public static final byte[] sixBytes = new byte[6];
    public static final byte[] eightBytes = new byte[8];
    public static final byte[] sixteenBytes = new byte[16];
    public static final byte[] eighteenBytes = new byte[18];
    public static final byte[] tenBytes = new byte[10];
    public static final byte[] twentyThreeBytes = new byte[23];
    public static final byte[] twentyFourBytes = new byte[24];
    public static final Gateway emptyEntry = new Gateway();
}
