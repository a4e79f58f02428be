/*
 * Holds one scene entry and serializes it as the active-state byte, the device address, the
 * endpoint and the scene-state bytes. Both argument constructors fit sceneState to the length of
 * ByteBuffers.tenBytes: a longer input has its head copied into the field's own zeroed array, an
 * input of equal length is kept by reference, and a shorter input is ignored, which leaves zeros.
 * SceneDeviceDetail adds display and timer fields and can turn back into a plain SceneDevice.
 */
package com.branotro.ilightsinv2.g.message;

import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.util.ByteBuffers;
import com.branotro.ilightsinv2.util.ByteUtils;
import com.branotro.ilightsinv2.util.DeviceTypes;

import java.io.Serializable;

public class SceneDevice extends Packet implements Serializable {
    /**
     * These constants are ints; once stored in the byte sceneActiveState, 255 reads back as -1.
     */
    public static final int SCENE_ACTIVE_OTHER_TYPE = 255;
    public static final int SCENE_ACTIVE_PARAM_TYPE = 1;
    public static final int SCENE_ACTIVE_STATIC_TYPE = 0;
    public static final int SCENE_ACTIVE_TIME_TYPE = 2;
    public static final int SIZE = 14;
    public byte[] deviceAddress;
    public int deviceDatabaseIndex;
    public byte endPoint;
    public int gatewayDatabaseIndex;
    public byte sceneActiveState;
    /**
     * The default of ten zeros is kept when a constructor is given a shorter array.
     */
    public byte[] sceneState = new byte[10];

    public SceneDevice() {
    }

    public int getID() {
        return ByteUtils.combineVersion(this.deviceAddress, this.endPoint);
    }

    @Override
    public int getSize() {
        // Sums the address, one state byte, one endpoint byte and sceneState: a 2-byte address
        // gives 2 + 1 + 1 + 10 = 14, which equals SIZE. deviceAddress must be set before this is
        // called.
        return ((this.deviceAddress.length + 1) + 1) + this.sceneState.length;
    }

    @Override
    public byte[] toByteArray() {
        PacketBuilder builder = new PacketBuilder();
        builder.addByte(this.sceneActiveState);
        builder.addBytes(this.deviceAddress);
        builder.addByte(this.endPoint);
        builder.addBytes(this.sceneState);
        return builder.toByteArray();
    }

    public SceneDevice(byte sceneActiveState, byte[] deviceAddress, byte endPoint, byte[] sceneState, int deviceDatabaseIndex, int gatewayDatabaseIndex) {
        this.sceneActiveState = sceneActiveState;
        this.deviceAddress = deviceAddress;
        this.endPoint = endPoint;
        if (sceneState.length > ByteBuffers.tenBytes.length) {
            System.arraycopy(sceneState, 0, this.sceneState, 0, ByteBuffers.tenBytes.length);
        } else if (sceneState.length == ByteBuffers.tenBytes.length) {
            this.sceneState = sceneState;
        }
        this.deviceDatabaseIndex = deviceDatabaseIndex;
        this.gatewayDatabaseIndex = gatewayDatabaseIndex;
    }

    /**
     * Leaves deviceAddress null and endPoint 0, so deviceAddress must be assigned before getSize
     * is called.
     */
    public SceneDevice(byte sceneActiveState, byte[] sceneState, int deviceDatabaseIndex, int gatewayDatabaseIndex) {
        this.sceneActiveState = sceneActiveState;
        if (sceneState.length > ByteBuffers.tenBytes.length) {
            System.arraycopy(sceneState, 0, this.sceneState, 0, ByteBuffers.tenBytes.length);
        } else if (sceneState.length == ByteBuffers.tenBytes.length) {
            this.sceneState = sceneState;
        }
        this.deviceDatabaseIndex = deviceDatabaseIndex;
        this.gatewayDatabaseIndex = gatewayDatabaseIndex;
    }

    /**
     * Adds the name, image and type fields, factory and firmware IDs for the switch checks, and a
     * timer schedule made of repeat settings, start and end times and a power byte.
     */
    public static class SceneDeviceDetail
            extends SceneDevice
            implements Serializable {
        public boolean gatewayisRemote = false;
        public int ImageId = 0;
        public int DeviceType = 0;
        public String name;
        /**
         * Every instance starts out sharing the one ByteBuffers.twoBytes array for both IDs until
         * the fields are reassigned.
         */
        public byte[] factoryID = ByteBuffers.twoBytes;
        public byte[] firmwareID = ByteBuffers.twoBytes;
        public byte repeatType = 0;
        public byte repeatCycle = 0;
        public byte startHour = 0;
        public byte startMinute = 0;
        public byte endHour = 0;
        public byte endMinute = 0;

        public byte[] timeName;
        public byte timeNum = 0;
        public byte timerPower;

        public SceneDeviceDetail() {
        }

        public SceneDeviceDetail(byte sceneActiveState, byte[] deviceAddress, byte endPoint, byte[] sceneState, int deviceDatabaseIndex, int gatewayDatabaseIndex, String name, int ClassifyID) {
            super(sceneActiveState, deviceAddress, endPoint, sceneState, deviceDatabaseIndex, gatewayDatabaseIndex);
            this.name = name;
            // The ClassifyID argument is stored as ImageId.
            this.ImageId = ClassifyID;
        }

        public SceneDeviceDetail(byte sceneActiveState, byte[] sceneState, int deviceDatabaseIndex, int gatewayDatabaseIndex, byte[] name, byte powerstate, byte repeatType, byte repeatCycle, byte startHours, byte startMinute, byte endHour, byte endmin) {
            super(sceneActiveState, sceneState, deviceDatabaseIndex, gatewayDatabaseIndex);
            // The name bytes are decoded with the platform default charset and passed through
            // ByteUtils.trimNul, while the raw bytes are kept in timeName. deviceAddress stays
            // null with this constructor.
            this.name = ByteUtils.trimNul(new String(name));
            this.timeName = name;
            this.timerPower = powerstate;
            this.repeatType = repeatType;
            this.repeatCycle = repeatCycle;
            this.startHour = startHours;
            this.startMinute = startMinute;
            this.endHour = endHour;
            this.endMinute = endmin;
        }

        /**
         * Copies only the base fields, so every detail field is dropped. A sceneState whose length
         * matches ByteBuffers.tenBytes is shared with the copy, not duplicated.
         */
        public SceneDevice GetSceneDevice() {
            return new SceneDevice(this.sceneActiveState, this.deviceAddress, this.endPoint, this.sceneState, this.deviceDatabaseIndex, this.gatewayDatabaseIndex);
        }

        /**
         * Uses the same layout as DeviceInfo.getID, with DeviceType in the upper 32 bits; with the
         * default type 0, the result is just the index.
         */
        public long getSceneDeviceId() {
            return ((long) this.DeviceType << 32) | ((long) this.deviceDatabaseIndex);
        }

        public boolean isDevice() {
            return !this.isGroup();
        }

        public boolean isGroup() {
            return this.endPoint == -1;
        }

        public boolean isOneSWitch() {
            return DeviceTypes.isOneSwitch(this.factoryID, this.firmwareID);
        }

        /**
         * Devices are judged by their factory and firmware IDs; groups (endpoint -1) count as
         * switches only when DeviceType is 14.
         */
        public boolean isSWitch() {
            if (this.isDevice()) {
                return DeviceTypes.isSwitch(this.factoryID, this.firmwareID);
            }
            return this.DeviceType == 14;
        }

        public boolean isThreeSWitch() {
            return DeviceTypes.isThreeSwitch(this.factoryID, this.firmwareID);
        }

        public boolean isThreeWayLight() {
            return DeviceTypes.isThreeWayLight(this.factoryID, this.firmwareID);
        }

        public boolean isTwoSWitch() {
            return DeviceTypes.isTwoSwitch(this.factoryID, this.firmwareID);
        }

        public boolean isTwoWayLight() {
            return DeviceTypes.isTwoWayLight(this.factoryID, this.firmwareID);
        }
    }

}
