/*
 * Describes one device or group. Only the address, the endpoint and the two state arrays are
 * serialized; the database indexes, the type and the name stay local. getID and
 * isCanBindOtherDevice derive their answers from type, and isGroup derives its answer from the
 * endpoint.
 */
package com.branotro.ilightsinv2.g.message;

import com.branotro.ilightsinv2.protocol.PacketBuilder;

import java.io.Serializable;

public class DeviceInfo extends Packet implements Serializable {
    public static final int SIZE = 23;
    public byte[] deviceAddress;
    public byte deviceEndPoint;
    public int deviceDatabaseIndex;
    public byte[] reachState;
    public byte[] finishState;
    public int gatewayDatabaseIndex;
    public int type;
    /**
     * Not serialized; it is set only through setDeviceName.
     */
    private byte[] deviceName;

    public DeviceInfo(byte[] deviceAddress, byte endPoint, byte[] reachState, byte[] finishState, int deviceDatabaseIndex, int gatewayDatabaseIndex, int type) {
        this.deviceAddress = deviceAddress;
        this.deviceEndPoint = endPoint;
        this.reachState = reachState;
        this.finishState = finishState;
        this.deviceDatabaseIndex = deviceDatabaseIndex;
        this.gatewayDatabaseIndex = gatewayDatabaseIndex;
        this.type = type;
    }

    public byte[] getDeviceName() {
        return this.deviceName;
    }

    /**
     * The type fills the upper 32 bits and the index the lower 32: type 3 with index 7 gives
     * 0x0000000300000007. A negative index sign-extends and overwrites the type bits.
     */
    public long getID() {
        return ((long) this.type << 32) | ((long) this.deviceDatabaseIndex);
    }

    @Override
    public int getSize() {
        // The +1 is the endpoint byte, so the total matches the bytes toByteArray writes.
        return ((this.deviceAddress.length + this.reachState.length) + this.finishState.length) + 1;
    }

    /**
     * True for types 3, 11, 13, 15, 18, 30001 and 50001, and for 5 through 9; every other type
     * gives false.
     */
    public boolean isCanBindOtherDevice() {
        boolean canBindOtherDevice = true;
        if (this.type == 3 || this.type == 11 || this.type == 13 || this.type == 15 || this.type == 18 || this.type == 30001 || this.type == 50001) {
            return true;
        }
        switch (this.type) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                break;
            default:
                canBindOtherDevice = false;
                break;
        }
        return canBindOtherDevice;
    }

    public boolean isGroup() {
        // An endpoint byte of -1 (0xFF unsigned) marks a group.
        return this.deviceEndPoint == -1;
    }

    public void setDeviceName(byte[] deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public byte[] toByteArray() {
        PacketBuilder builder = new PacketBuilder();
        builder.addBytes(this.deviceAddress);
        builder.addByte(this.deviceEndPoint);
        builder.addBytes(this.reachState);
        builder.addBytes(this.finishState);
        return builder.toByteArray();
    }
}
