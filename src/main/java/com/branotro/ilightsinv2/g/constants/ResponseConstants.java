/*
 * Holds two fixed two-byte response codes as shared public arrays.
 */
package com.branotro.ilightsinv2.g.constants;

public class ResponseConstants {
    public static final byte[] codeOne = {103, 104};
    public static final byte[] codeTwo = {104, 104};
}
