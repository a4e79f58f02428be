/*
 * Parses a configuration reply whose content holds a 17-byte layout: a version byte, three 4-byte
 * version arrays, then 2-byte vendor and product ids. The init block gives every property a zeroed
 * default, then initValues overwrites them with slices of the content, and parse discards packets
 * that fail packetDataCheck or are broken.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers

class ConfigPacket(packetData: ByteArray): GatewayParamsPacket(packetData) {
    /*1*/ var version: Byte
        private set
    /*4*/ var fwVersion: ByteArray
        private set
    /*4*/ var bleVersion: ByteArray
        private set
    /*4*/ var radioVersion: ByteArray
        private set
    /*2*/ var vendorId: ByteArray
        private set
    /*2*/ var productId: ByteArray
        private set

    /**
     * These properties are neither lateinit nor initialized where declared, so Kotlin requires
     * this block to assign them before initValues runs.
     */
    init {
        version = 0.toByte()
        fwVersion = ByteArray(4) {index ->
            0
        }
        bleVersion = ByteArray(4) {index ->
            0
        }
        radioVersion = ByteArray(4) {index ->
            0
        }
        vendorId = ByteArray(2) {index ->
            0
        }

        productId = ByteArray(2) {index ->
            0
        }

        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        version = contentData[0]
        // Offsets follow the field widths: 1..4 fw, 5..8 ble, 9..12 radio, 13..14 vendor, 15..16
        // product; content shorter than 17 bytes makes copyOfRange throw.
        fwVersion = contentData.copyOfRange(fromIndex = 1, toIndex = 5)
        bleVersion = contentData.copyOfRange(fromIndex = 5, toIndex = 9)
        radioVersion = contentData.copyOfRange(fromIndex = 9, toIndex = 13)
        vendorId = contentData.copyOfRange(fromIndex = 13, toIndex = 15)
        productId = contentData.copyOfRange(fromIndex = 15, toIndex = 17)
    }

    companion object {
        fun parse(packetData: ByteArray): ConfigPacket? {
            val configPacket = ConfigPacket(packetData)
            if (configPacket.packetDataCheck() and !configPacket.isBroken) {
                return configPacket
            }else {
                return null
            }
        }
    }
}
