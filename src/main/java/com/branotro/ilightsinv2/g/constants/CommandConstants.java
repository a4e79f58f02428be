/*
 * Holds fixed two-byte command codes and keeps three of them decoded to ints by decodeWord. Static
 * initializers run in textual order, so each decoded constant must stay below the array it reads,
 * or it would read null.
 */
package com.branotro.ilightsinv2.g.constants;

public class CommandConstants {

    public static final byte[] firstCode = {0, 3};
    public static final byte[] secondCode = {0, 4};
    public static final byte[] thirdCode = {0, 6};
    public static final byte[] fourthCode = {0, 8};
    public static final byte[] fifthCode = {3, 0};
    public static final byte[] sixthCode = {-1, -18};
    public static final byte[] seventhCode = {0, 25};

    /**
     * Multiplies the second byte by 100 and adds the first, both signed: {0, 6} gives 600, and
     * {-1, -18} gives -1801.
     */
    public static int decodeWord(byte []encoded){
        return  (100 * encoded[1] + encoded[0]);
    }

    static {
        CommandConstants.decodeWord(firstCode);
        CommandConstants.decodeWord(secondCode);
    }
    public static final int decodedThird = CommandConstants.decodeWord(thirdCode);
    static {
        CommandConstants.decodeWord(fourthCode);
        CommandConstants.decodeWord(fifthCode);
    }
    public static final int decodedSixth = CommandConstants.decodeWord(sixthCode);
    public static final int decodedSeventh = CommandConstants.decodeWord(seventhCode);
}
