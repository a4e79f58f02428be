/*
 * Serializable holder for one gateway's configuration: IP address and ports, MAC and name bytes,
 * component versions, vendor and firmware IDs, and per-table update counters. Two values are
 * derived from the wirelessVersion bytes: the channel comes from byte 2 and the PAN ID from bytes
 * 0 and 1. The array fields point at shared ByteBuffers arrays until they are assigned.
 */
package com.branotro.ilightsinv2.device;

import com.branotro.ilightsinv2.g.message.FlagPacket;
import com.branotro.ilightsinv2.util.ByteBuffers;
import com.branotro.ilightsinv2.util.ByteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class GatewayConfig implements Serializable {
    public int databaseIndex = 0; // 数据库ID
    // IP查询使能
    public byte isCanSearch = 0x00;
    // 网关IP地址
    public String ipAddress = "255.255.255.255";
    public byte gatewayType = 0x00; // 网关类型
    // 网关地址
    public byte[] macAddress = ByteBuffers.sixBytes;
    // 服务端口
    public int  localPort = 58888;
    public byte useless3 = 0x00;
    public byte useless4 = 0x00;
    // 网关名字
    public byte[] gatewayName = ByteBuffers.twentyFourBytes;
    public byte[] stm32Version = ByteBuffers.fourBytes; // STM32版本号
    public byte[] cc2538Version = ByteBuffers.fourBytes; // CC2538版本号
    public byte[] bluetoothVersion = ByteBuffers.fourBytes; // 蓝牙版本号
    public byte[] wirelessVersion = ByteBuffers.fourBytes; // 无线版本号
    public int port = 0; // 端口号
    public ArrayList<FlagPacket> domainAndIPList = new ArrayList<FlagPacket>(); // 域名和IP列表
    public byte[] factoryID = ByteBuffers.twoBytes; // 厂商ID
    public byte[] firmwareID = ByteBuffers.twoBytes; // 固件ID
    //各个从设备的更新情况
    public int deviceUpdate = -1;	//子设备 消息
    public int sceneUpdate = -1;	//场景消息
    public int areaUpdate = -1;	//区域消息
    public int bindUpdate = -1;		//绑定消息
    public int accountUpdate = -1;	//用户消息
    public int accountDeviceUpdate = -1;	//用户子설비消息
    public int timerUpdate = -1;	//정시소식
    public int groupUpdate = -1;	//그룹消息
	//데이터테이블 ID
	public int buildingDatabaseIndex = 0;
    public int floorDatabaseIndex = 0;
    public byte[] ip1 = ByteBuffers.emptyBytes; // IP1地址
    public byte[] ip2 = ByteBuffers.emptyBytes; // IP2地址
    public byte[] ip3 = ByteBuffers.emptyBytes; // IP3地址
    public byte ipNums = 0x00; // IP数量
    public String ssid = ""; // 网络标识
    public int params2 = 0; // 参数2
    public int params3 = 0; // 参数3
    public int params4 = 0; // 参数4
    public byte[] params5 = ByteBuffers.emptyBytes; // 参数

    public int getGatewayChannel() {
        // Returns byte 2 widened to int with its sign, so 0x8B comes back as -117; an array
        // shorter than three bytes throws ArrayIndexOutOfBoundsException.
        return wirelessVersion[2];
    }

    public byte[] getGatewayName() {
        return gatewayName;
    }

    public int getGatewayPanid() {
        // Copies bytes 0 and 1 and leaves their byte order to ByteUtils.bytesToShort; if the array
        // is shorter than two bytes, copyOfRange pads the copy with zero bytes.
        byte[] bytes = Arrays.copyOfRange(wirelessVersion, 0, 2);
        return ByteUtils.bytesToShort(bytes);
    }

    public void setGatewayName(byte[] gatewayName) {
        this.gatewayName = gatewayName;
    }
}
