/*
 * Static helpers that pack and unpack ints, shorts and bit flags, turn bytes into hex and text,
 * and format times, decimals, percentages, colour temperatures and an RGB triple built from 16-bit
 * x/y coordinates. The multi-byte readers read fixed positions, so arrays must hold at least 2 or
 * 4 bytes, and the bit helpers take indexes 0 to 7. The colour-temperature methods read a
 * big-endian 16-bit value through bytesToShort and share one private mapping. The hex methods
 * build on unsignedByte and byteToHex, and the three DecimalFormat fields are shared by every
 * caller.
 */
package com.branotro.ilightsinv2.util;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ByteUtils {
    /**
     * Index i holds the mask for bit i. The (byte) cast lets 0x80 fit as -128, which is still
     * equal to the masked byte that testBit and getBit compare against.
     */
    private static final byte[] BIT_MASKS = new byte[]{0x01,0x02,0x04,0x08,0x10,0x20,0x40,(byte)0x80};
    private static final DecimalFormat TWODECIMALS = new DecimalFormat("#0.00");
    private static final DecimalFormat ONEDECIMALS = new DecimalFormat("#0.0");
    private static final DecimalFormat THREEDECIMALS = new DecimalFormat("#0.000");

    /**
     * bytes[0] is the most significant byte, so {0x00,0x00,0x01,0x02} gives 258. Each byte is
     * masked with 0xFF so a negative byte does not sign-extend over the higher bits. Only the
     * first four entries are read.
     */
    public static int bytesToIntBigEndian(byte[] bytes) {
        return ((bytes[3] & 0xFF)) | ((bytes[2] & 0xFF) << 8) |
                ((bytes[1] & 0xFF) << 16) | ((bytes[0] & 0xFF) << 24);
    }

    /**
     * bytes[0] is the least significant byte, so {0x02,0x01,0x00,0x00} gives 258.
     */
    public static int bytesToIntLittleEndian(byte[] bytes) {
        return ((bytes[0] & 0xFF)) | ((bytes[1] & 0xFF) << 8) |
                ((bytes[2] & 0xFF) << 16) | ((bytes[3] & 0xFF) << 24);
    }

    /**
     * 258 gives {0x00,0x00,0x01,0x02}, which is the inverse of bytesToIntBigEndian.
     */
    public static byte[] intToBytesBigEndian(int x) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)((x >> 24) & 0xFF);
        bytes[1] = (byte)((x >> 16) & 0xFF);
        bytes[2] = (byte)((x >> 8) & 0xFF);
        bytes[3] = (byte)(x & 0xFF);
        return bytes;
    }


    /**
     * 258 gives {0x02,0x01,0x00,0x00}, which is the inverse of bytesToIntLittleEndian.
     */
    public static byte[] intToBytesLittleEndian(int x) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte)((x >> 24) & 0xFF);
        bytes[2] = (byte)((x >> 16) & 0xFF);
        bytes[1] = (byte)((x >> 8) & 0xFF);
        bytes[0] = (byte)(x & 0xFF);
        return bytes;
    }



    /**
     * Only the low 16 bits are kept, most significant first, so both 0x1234 and 0x11234 give
     * {0x12,0x34}.
     */
    public static byte[] shortToBytes(int value) {
        byte[] bigEndian = new byte[2];
        bigEndian[0] = (byte) (value >> 8);
        bigEndian[1] = (byte) (value);
        return bigEndian;
    }

    /**
     * Only bit 7 is cleared, so (byte)0x85 becomes 0x05.
     */
    public static byte clearHighBit(byte b){
        return (byte) (b & ~BIT_MASKS[7]);
    }

    /**
     * firstFlag maps to bit 0 and so on up to seventhFlag at bit 6, and bit 7 always stays 0. For
     * example, firstFlag and thirdFlag true give 0x05.
     */
    public static byte flagsToByte(boolean firstFlag, boolean secondFlag, boolean thirdFlag,
                                        boolean fourthFlag, boolean fifthFlag, boolean sixthFlag, boolean seventhFlag){
        byte b = 0;
        if (firstFlag)
            b = (byte) (b | BIT_MASKS[0]);
        if (secondFlag)
            b = (byte) (b | BIT_MASKS[1]);
        if (thirdFlag)
            b = (byte) (b | BIT_MASKS[2]);
        if (fourthFlag)
            b = (byte) (b | BIT_MASKS[3]);
        if (fifthFlag)
            b = (byte) (b | BIT_MASKS[4]);
        if (sixthFlag)
            b = (byte) (b | BIT_MASKS[5]);
        if (seventhFlag)
            b = (byte) (b | BIT_MASKS[6]);
        return b;
    }

    /**
     * An index outside 0..7 throws ArrayIndexOutOfBoundsException. The cast back to byte keeps the
     * comparison in byte range, so bit 7 matches the negative mask value.
     */
    public static boolean testBit(byte b, int index){
        return ((byte) (b & BIT_MASKS[index])) == BIT_MASKS[index];
    }

    /**
     * This is the same test as testBit, returned as 1 or 0 for isHighBitSet and bitsDiffer to
     * compare.
     */
    public static byte getBit(byte b, int index){
        return (((byte) (b & BIT_MASKS[index])) == BIT_MASKS[index]) ? (byte) 0x01 : (byte) 0x00;
    }

    public static boolean bitsDiffer(byte byteOne, byte byteTwo){
        boolean differ = false;
        // Only bits 0 to 6 are compared, so 0x01 and 0x81 count as not differing. The labelled
        // break stops at the first differing bit.
        bitCompare: for(int i=0;i<7;i++){
            if (getBit(byteOne ,i) != getBit(byteTwo ,i)){
                differ = true;
                break bitCompare;
            }
        }
        return differ;
    }

    public static long toUnsignedLong(int unsigned) {
        // The low 32 bits are kept as an unsigned value, so -1 gives 0xFFFFFFFF and 5 gives 5.
        return (long) unsigned & 0xFFFFFFFFL;
    }

    /**
     * Both bounds are inclusive, so (5, 5, 10) returns true.
     */
    public static boolean isInRange(int value, int min, int max){
        return value >= min && value <= max;
    }

    /**
     * The bytes are decoded with the platform default charset. trim strips leading and trailing
     * characters up to space, including NUL at the ends, and the replace then drops any inner
     * NULs, so "ab\0\0" becomes "ab".
     */
    public static String bytesToString(byte[] bytes){
        return trimNul(new String(bytes));
    }

    /**
     * Unlike bytesToString there is no trim, so leading and trailing spaces survive and only NUL
     * characters are removed.
     */
    public static String bytesToStringWithoutNul(byte[] bytes){
        return new String(bytes).replace(new String(new byte[]{0}),"");
    }

    public static String trimNul(String source){
        return source.trim().replace(new String(new byte[]{0}),"");
    }

    /**
     * At most resSize bytes of the default-charset encoding are copied and the rest stays zero.
     * ("abc", 5) gives {a,b,c,0,0}, ("abcdef", 4) keeps only "abcd", and resSize 0 gives an empty
     * array.
     */
    public static byte[] stringToBytes(String string, int resSize){
        byte[] pad = new byte[resSize];
        byte[] str = string.getBytes();
        for(int i=0;i<resSize&&i<=str.length-1;i++){
            pad[i] = str[i];
        }
        return pad;
    }

    /**
     * An empty array returns true.
     */
    public static boolean isAllZero(byte[] values){
        for(byte b : values){
            if (b != 0){
                return false;
            }
        }
        return true;
    }

    public static boolean allFlagsFalse(boolean f1, boolean f2, boolean f3, boolean f4, boolean f5,
                                         boolean f6, boolean f7){
        // The result is true only when all seven flags are false, which mirrors the seven flags
        // packed by flagsToByte.
        return !f1 && !f2 && !f3 && !f4 && !f5 && !f6 && !f7;
    }

    /**
     *
     * @param version bytes holding the first and second version numbers
     * @param patchVersion patch version
     * @return int value of the version as xyz where x is the first version number, y is the second
     * and z is the patch version.
     */
    @Deprecated
    public static int combineVersion(byte[] version, byte patchVersion){
        // Each part is read unsigned, so {1,2} with patch 3 gives 1002003. A second or patch
        // number above 999 spills into the next field.
        return unsignedByte(version[0]) * 1000000 + unsignedByte(version[1]) * 1000 + unsignedByte(patchVersion);
    }

    /**
     * The bytes are summed unsigned, so {0xFF,0x01} gives 256 rather than 0.
     */
    public static int sumBytes(byte[] data){
        int sum = 0;
        for(byte b : data){
            sum += unsignedByte(b);
        }
        return sum;
    }



    /**
     * A new array is returned and the argument is left unchanged. At least four elements are
     * needed.
     */
    public static byte[] reverseBytes4(byte[] bytes) {
        bytes = new byte[]{bytes[3],bytes[2],bytes[1],bytes[0]};
        return bytes;
    }


    /**
     * A new two-element array is returned and the argument is left unchanged.
     */
    public static byte[] reverseBytes2(byte[] bytes) {
        bytes = new byte[]{bytes[1],bytes[0]};
        return bytes;
    }



    /**
     * The result is the byte's 0..255 value, so -1 gives 255.
     */
    public static int unsignedByte(byte b){
        return b & 0xFF;
    }

    public static byte unsignedToByte(byte b) {
        return (byte) (b & 0xFF);
    }

    /**
     * Each byte becomes two lowercase digits with no separators, so {0x0A,0xFF} gives "0aff". A
     * null or empty array returns null, not "".
     */
    public static String bytesToHex(byte[] data)
    {
        StringBuilder data_string = new StringBuilder();
        int Tmp;

        if(data != null)
        {
            if(data.length > 0)
            {
                for(int i = 0;i < data.length;i++) {
                    Tmp = ByteUtils.unsignedByte(data[i]);
                    String str_Temp = Integer.toHexString(Tmp);
                    if (str_Temp.length() < 2) {
                        data_string.append('0');
                    }
                    data_string.append(str_Temp);
                }

                return data_string.toString();
            }
        }

        return null;
    }

    /**
     * The digits are uppercase and every byte, the last one included, is followed by a space, so
     * {0x0A,0xFF} gives "0A FF ".
     */
    public static String bytesToSpacedHex(byte[] data){
        StringBuilder data_string = new StringBuilder();

        for(byte b : data){
            data_string.append(byteToHex(b));
            data_string.append(" ");
        }
        return data_string.toString();
    }

    /**
     * The result is always two uppercase digits, so 0x0A gives "0A".
     */
    public static String byteToHex(byte data){
        StringBuilder data_string = new StringBuilder();

        String str_Temp = Integer.toHexString(ByteUtils.unsignedByte(data));
        if(str_Temp.length() < 2) {
            data_string.append('0');
        }
        data_string.append(str_Temp);

        return data_string.toString().toUpperCase();
    }

    /**
     * The array and the extra byte are written in uppercase with no separators, so {0x01} with
     * 0x02 gives "0102".
     */
    public static String bytesAndByteToHex(byte[] data, byte oneByte){
        StringBuilder data_string = new StringBuilder();

        for(byte b : data){
            data_string.append(byteToHex(b));
        }
        data_string.append(byteToHex(oneByte));
        return data_string.toString();
    }

    /**
     * The upper four bits of the first byte are kept in place rather than shifted down, so 0xAB
     * gives 0xA0, which is 160.
     */
    public static int getHighNibble(byte[] data) {
        return (int) (data[0] & 0xF0);
    }

    /**
     * Values below 10 get a leading zero, so (9, 5) gives "09:05" and (14, 30) gives "14:30".
     */
    public static String formatTime(int hours, int minutes){
        String h,m;
        h = hours < 10 ? "0"+hours : String.valueOf(hours);

        m = minutes < 10 ? "0"+minutes : String.valueOf(minutes);

        return h+":"+m;
    }

    public static boolean isHighBitSet(byte b){
        return (getBit(b,7) == 1);
    }

    public static String formatTimeFromBytes(byte hours, byte minutes){
        // The bytes are read unsigned, so a byte holding 200 prints as 200 and not -56.
        return formatTime(ByteUtils.unsignedByte(hours), ByteUtils.unsignedByte(minutes));
    }

    /**
     * The shared DecimalFormat instances use the default locale, so 3.14159f gives "3.1" here,
     * "3.14" in formatTwoDecimals and "3.142" in formatThreeDecimals.
     */
    public static String formatOneDecimal(float value){
        return ONEDECIMALS.format(value);
    }

    public static String formatTwoDecimals(float value){
        return TWODECIMALS.format(value);
    }

    public static String formatThreeDecimals(float value){
        return THREEDECIMALS.format(value);
    }

    /**
     * bytes[0] is the high byte, so {0x01,0x02} gives 258. The 0xFF00 mask removes the sign
     * extension of bytes[0], so {0xFF,0xFF} gives 65535 rather than a negative value.
     */
    public static int bytesToShort(byte[] bytes){
        int intOne = bytes[1] & 0xFF;
        int intTwo = (bytes[0] << 8) & 0xFF00; // bytes[0] is MSB (most significant byte)
        return intTwo | intOne;
    }

    /**
     * A value of 153 maps to the upper bound K and 370 maps to the lower bound k, linearly in
     * between, with the mode choosing the range.
     */
    private static String colorTempKelvinString(int byteValue, int colorTempKelvin){
        int K = 6000, k = 2700;
        // Although default sits in the middle of the switch, it still applies only to modes no
        // case matches, such as 0 or 7, which use 2700K to 6500K.
        switch (colorTempKelvin){
            case 4: // 2500K - 5000K
                k = 2500; K = 5000;
                break;
            case 1: // 2700K - 6000K
                break;
            case 2: // 3000K - 6000K
                k = 3000;
                break;
            case 3: // 3000K - 5500K
                k = 3000; K = 5500;
                break;
            default: // 2700K - 6500K
                K = 6500;
                break;
            case 5: // 2200K - 6500K
                k = 2200; K = 6500;
                break;
            case 6: // 3000K - 6500K
                k = 3000; K = 6500;
                break;
        }
        // For example, mode 1 with value 262 gives 6000 - 109/217*3300 ≈ 4342.4, which prints as
        // "4342K".
        float kelvins = K - (float)(byteValue - 153) / 217f * (K - k);
        // A result within 70K of either bound snaps to that bound. Values below 153 or above 370
        // overshoot and snap as well, so the output always stays between k and K.
        if (kelvins > K - 70){
            kelvins = K;
        } else if (kelvins < k + 70){
            kelvins = k;
        }
        return (int)kelvins+"K";
    }

    public static String bytesToColorTempWithMode(byte[] data, int colorTempKelvin) {
        return colorTempKelvinString(bytesToShort(data), colorTempKelvin);
    }

    public static String toColorTemp(int color, int colorTempKelvin){
        return colorTempKelvinString(color, colorTempKelvin);
    }

    public static String bytesToColorTemp(byte[] data) {
        //153 to 370 corresponds to 6500K to 2700K
        float k = 6500 - (float)(bytesToShort(data) - 153) / 217f * 3800;
        if (k > 6430){
            k = 6500;
        } else if (k < 2770){
            k = 2700;
        }

        return (int)k+"K";
    }

    /**
     * The result is a raw ArrayList of three Integers r, g and b, each from 0 to 255. x and y are
     * scaled from 0..65535 into 0..1, and y of 0 skips the X and Z computation.
     */
    public static ArrayList xyToRgb(int x, int y) {
        ArrayList rgb = new ArrayList();
        double xyY_y = y/65535.0;
        double xyY_x = x/65535.0;
        double xyY_Y = 254.0 * Math.pow(0.39215686274509803,2);
        int r,g,b;
        double X;
        double Z;
        double M_1;
        double M_2;
        double M_3;
        double M_4;
        double M_5;
        double M_6;
        double M_7;
        double M_8;
        double M_9;

        if (xyY_y != 0.0) {
            // X and Z are computed from the current luminance. If either is above its cap, the
            // luminance drops by one and the loop repeats, stopping once the luminance cast to
            // byte is 0 or less.
            while (true) {
                X = (xyY_Y / xyY_y) * xyY_x;
                Z = (xyY_Y / xyY_y) * (1.0d - xyY_x - xyY_y);
                if (X <= 95.047 && Z <= 108.883){
                    break;
                }
                // the luminance is checked before it is decremented
                if(Byte.valueOf(((byte) (xyY_Y--))) <= 0){
                    break;
                }
            }
            // X and Z are clamped into 0 up to their caps, then divided by 100 onto a 0..1 scale.
            if (X > 95.047) {
                X = 95.047;
            } else if (X < 0.0) {
                X = 0.0;
            }
            if (Z > 108.883) {
                Z = 108.883;
            } else if (Z < 0.0) {
                Z = 0.0;
            }
            X /= 100.0;
            Z /= 100.0;
        } else {
            X = 0.0;
            Z = 0.0;
        }

        // The luminance is clamped to 0..100 before being scaled to 0..1 as M_1.
        if (xyY_Y > 100.0) {
            xyY_Y = 100.0;
        } else if (xyY_Y < 0.0) {
            xyY_Y = 0.0;
        }
        M_1 = xyY_Y / 100.0;
        // A fixed 3x3 matrix mixes X, the luminance and Z into three linear channel values, M_2 to
        // M_4.
        M_2 = (X * 3.2406 + (M_1 * -1.5372) + (-0.4986 * Z));
        M_3 = ((M_1 * 1.8758) + (X * -0.9689) + (Z * 0.0415));
        M_4 = ((X * 0.0557) + (M_1 * -0.204) + (Z * 1.057));

        // A channel above 0.003 goes through a 2/3 power, then a scale and offset. Anything at or
        // below 0.003 becomes 0.
        if (M_2 > 0.003) {
            M_1 = Math.pow(M_2, 0.6666666666666666);
            M_5 = M_1 * 1.22 - 0.04;
        } else {
            M_5 = 0.0;
        }
        if (M_3 > 0.003) {
            M_1 = Math.pow(M_3, 0.6666666666666666);
            M_6 = M_1 * 1.22 - 0.04;
        } else {
            M_6 = 0.0;
        }

        if (M_4 > 0.003) {
        M_1 = Math.pow(M_4, 0.6666666666666666);
        M_7 = M_1 * 1.09 - 0.05;
        } else {
            M_7 = 0.0;
        }

        // Each channel is clamped to 0..1, then multiplied by 255 and truncated.
        if (M_5 > 1.0) {
            M_5 = 1.0;
        } else if (M_5 < 0.0) {
            M_5 = 0.0;
        }
        if (M_6 > 1.0) {
            M_6 = 1.0;
        } else if (M_6 < 0.0) {
            M_6 = 0.0;
        }

        if (M_7 > 1.0) {
            M_7 = 1.0;
        } else if (M_7 < 0.0) {
            M_7 = 0.0;
        }

        M_8 = M_6 * 255.0;
        M_9 = M_7 * 255.0;
        r = (int) (M_5 * 255.0);
        g = (int) M_8;
        b = (int) M_9;

        rgb.add(r);
        rgb.add(g);
        rgb.add(b);
        return rgb;
    }

    public static int bytesToPairValue(byte[] bytes){
        // Both bytes are read unsigned, so {1,20} gives 1020.
        return (unsignedByte(bytes[0])*1000) + unsignedByte(bytes[1]);
    }

    public static String toPercentString(byte brightGroup){
        // 255 gives about 100.4, which prints as "100%", and 127 gives "50%". 0 is raised to 1, so
        // the result never reads below "1%".
        float percent = (unsignedByte(brightGroup) * 0.003937008f) * 100;
        if (percent < 1){
            percent = 1;
        }

        return (int)percent+"%";
    }

}
