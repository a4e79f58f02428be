/*
 * Holds three fixed two-byte state codes as shared public arrays.
 */
package com.branotro.ilightsinv2.g.constants;

public class StatusConstants {
    public static final byte[] stateCodeOne = {80, 38};
    public static final byte[] stateCodeThree = {81, 39};
    public static final byte[] stateCodeTwo = {81, 38};
}
