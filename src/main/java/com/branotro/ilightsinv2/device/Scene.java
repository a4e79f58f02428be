/*
 * Serializable record of one scene that sorts by scene number as an unsigned byte. It holds the
 * number, the 24-byte name, the device or group entries it contains, and its database, gateway and
 * account IDs.
 */
package com.branotro.ilightsinv2.device;

import com.branotro.ilightsinv2.data.DataRecords.SceneDeviceEntry;
import com.branotro.ilightsinv2.util.ByteBuffers;
import com.branotro.ilightsinv2.util.ByteUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Scene implements Serializable, Comparable<Scene> {
    public byte num = 0x00; // 场景号
    public byte[] name = ByteBuffers.twentyFourBytes; // 场景名字
    // 场景设备或组数量
    public byte maxDeviceOrGroupCount = 0x00;
    public ArrayList<SceneDeviceEntry> sceneIncludeState = new ArrayList<>();
    // 数据库ID
    public int databaseIndex = 0;
    //网关ID
    public int gatewayID = 0;
    //用户ID
    public int accountDatabaseIndex = 0;

    public byte params1 = 0;
    public byte params2 = 0;
    public byte[] params3 = ByteBuffers.emptyBytes;

    public boolean gatewayisRemote = false;
    public String getDisplayName() {
        // new String(name) decodes the bytes with the platform default charset before
        // ByteUtils.trimNul is applied.
        return ByteUtils.trimNul(new String(name));
    }

    @Override
    public int compareTo(Scene other) {
        return ByteUtils.unsignedByte(num) - ByteUtils.unsignedByte(other.num);
    }
}
