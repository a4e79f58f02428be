package com.branotro.ilightsinv2.protocol

/**
 * 携带IP地址的数据包实体类。*/
class IpPacketData(var packetData: ByteArray, val ip: String, port: Int) {
}
