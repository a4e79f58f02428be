/*
 * Stateless static checks. Every is… and can… method passes one firmware code to isPrivate, which
 * needs the factory ID to equal the two private bytes and the firmware ID to equal 0x65 followed
 * by that code. Each method asks for a different code, so at most one of them holds for a given
 * pair, and isSwitch is the union of the one-, two- and three-way tests. resolveType stands apart
 * from these and turns a device ID into a type code through one switch.
 */
package com.branotro.ilightsinv2.util;

import java.util.Arrays;

/**
 * Device kinds by factory and firmware ID, and the type code by profile and device ID.
 * The tree knows the private factory ID 86 99 with firmware 65 14, 65 15, 65 16 (one-, two-,
 * three-way switch) and 65 22 (discharge), as GroupEditActivity writes them into switch and
 * discharge groups, and the type codes of Device.getProfileIDAndDeviceID. The other firmware
 * codes and device IDs here are this project's choice, since the devices' own documentation is not
 * at hand: one firmware code per model under the private factory ID, and for each other type code
 * of Device.getDeviceTypeName the Home Automation device ID of that kind where one exists.
 */
public class DeviceTypes {
    /**
     * Both bytes exceed 0x7F, so each needs the cast, because Java bytes are signed.
     */
    private static final byte[] PRIVATE_FACTORY = {(byte) 0x86, (byte) 0x99};

    /**
     * Arrays.equals also compares lengths and returns false against a null argument, so a null,
     * one-byte or three-byte ID never matches and never throws.
     */
    private static boolean isPrivate(byte[] factoryID, byte[] firmwareID, int firmware) {
        // The int code is narrowed to its low eight bits. Every caller here passes a value from
        // 0x14 to 0x29.
        return Arrays.equals(factoryID, PRIVATE_FACTORY)
                && Arrays.equals(firmwareID, new byte[]{0x65, (byte) firmware});
    }

    public static boolean isOneSwitch(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x14);
    }

    public static boolean isTwoSwitch(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x15);
    }

    public static boolean isThreeSwitch(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x16);
    }

    /**
     * Example: factory {0x86, 0x99} with firmware {0x65, 0x15} fails the one-way test and passes
     * the two-way one, so this is true. Firmware {0x65, 0x17} is not counted as a switch here.
     */
    public static boolean isSwitch(byte[] factoryID, byte[] firmwareID) {
        return isOneSwitch(factoryID, firmwareID) || isTwoSwitch(factoryID, firmwareID)
                || isThreeSwitch(factoryID, firmwareID);
    }

    public static boolean isDischargeType(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x22);
    }

    public static boolean isTwoWayLight(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x17);
    }

    public static boolean isThreeWayLight(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x18);
    }

    public static boolean isNoCanUpdateSwitch(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x19);
    }

    public static boolean isEmergencySwitch(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x23);
    }

    public static boolean isLightSensorCT(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x24);
    }

    public static boolean canSwitchDayLightMode(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x25);
    }

    public static boolean is721(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x26);
    }

    public static boolean is901(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x27);
    }

    public static boolean isSingleMicrowave(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x28);
    }

    public static boolean isSixSceneAndOnOff(byte[] factoryID, byte[] firmwareID) {
        return isPrivate(factoryID, firmwareID, 0x29);
    }

    /**
     * The inverse of Device.getProfileIDAndDeviceID on the device ID (every known code has profile
     * 0x0104); where two codes share a device ID the plain device code wins (1, 2, 4, 5, 12, 13).
     * The other types take a Home Automation device ID of their kind: light sensor, dimmer and
     * colour dimmer switch (one-channel panels), non-colour and colour controller (four- and
     * three-channel panels), remote control, control bridge (input bridge), scene selector
     * (six-scene panel) and meter interface (power meter); the RGB audio light takes the ID next to
     * the RGB light's. 0x0199 is the six-scene panel with a screen (Device.isSixSceneTouchPanelWithScreen).
     * -1 when the device ID is unknown.
     */
    public static int resolveType(byte[] profileID, byte[] deviceID) {
        // The case values are all distinct, so their order does not matter. For example, an ID
        // whose value is 0x0102 returns 2. Both 0x0004 and 0x0199 return 18, so 18 cannot be
        // mapped back to a single ID.
        switch (ByteUtils.bytesToShort(deviceID)) {
            case 0x0101:
                return 1;
            case 0x0102:
                return 2;
            case 0x0171:
                return 4;
            case 0x0181:
                return 5;
            case 0x0210:
                return 10;
            case 0x0172:
                return 12;
            case 0x0182:
                return 13;
            case 0x0100:
                return 14;
            case 0x0202:
                return 17;
            case 0x0122:
                return 20002;
            case 0x0120:
                return 40002;
            case 0x0106:
                return 3;
            case 0x0104:
                return 6;
            case 0x0820:
                return 7;
            case 0x0105:
                return 8;
            case 0x0800:
                return 9;
            case 0x0006:
                return 11;
            case 0x0840:
                return 15;
            case 0x0211:
                return 16;
            case 0x0004:
            case 0x0199:
                return 18;
            case 0x0053:
                return 19;
            default:
                return -1;
        }
    }
}
