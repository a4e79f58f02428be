/*
 * Decodes a device-info reply into public fields that the ID helpers then combine. The constructor
 * passes the content from initBaseValues to the overriding initValues, which slices it into
 * fixed-width fields, and parse returns null unless packetDataCheck passes and isBroken is false.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import java.io.Serializable

/**
 * Device info reply: address, endpoint, profile id, device id and MAC address.
 * The address and the two ids arrive with their byte positions switched.
 */
class DeviceInfoPacket2(packetData: ByteArray): GatewayParamsPacket(packetData), Serializable {

    lateinit var deviceAddress: ByteArray
    var endPoint: Byte = 0
    lateinit var profileID: ByteArray
    lateinit var deviceID: ByteArray
    lateinit var deviceMacAddress: ByteArray

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    /**
     * Combines deviceAddress, already reversed by initValues, with endPoint through
     * ByteUtils.combineVersion, so the result follows the switched byte order rather than the raw
     * wire order.
     */
    fun getID(): Int {
        return ByteUtils.combineVersion(deviceAddress,endPoint)
    }

    fun getIDFromMacAddressEndPoint(): String {
        return ByteUtils.bytesAndByteToHex(deviceMacAddress, endPoint)
    }

    /**
     * Makes the same call as getIDFromMacAddressEndPoint, so both return equal strings for the
     * same packet.
     */
    fun getIDFromMacEndpoint(): String {
        return ByteUtils.bytesAndByteToHex(deviceMacAddress,endPoint)
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)
        // Content layout: 0..1 address, 2 endpoint, 3..4 profile id, 5..6 device id, 7..14 MAC;
        // only the MAC keeps wire order, and content under 15 bytes throws.
        deviceAddress = contentData.copyOfRange(fromIndex = 0, toIndex = 2)
        deviceAddress = ByteUtils.reverseBytes2(deviceAddress)
        endPoint = contentData[2]
        profileID = contentData.copyOfRange(fromIndex = 3, toIndex = 5)
        profileID = ByteUtils.reverseBytes2(profileID)
        deviceID = contentData.copyOfRange(fromIndex = 5, toIndex = 7)
        deviceID = ByteUtils.reverseBytes2(deviceID)
        deviceMacAddress = contentData.copyOfRange(fromIndex = 7, toIndex = 15)
    }

    companion object {
        fun parse(packetData: ByteArray): DeviceInfoPacket2? {
            val deviceInfoPacket = DeviceInfoPacket2(packetData)
            if (deviceInfoPacket.packetDataCheck() and !deviceInfoPacket.isBroken) {
                return deviceInfoPacket
            } else {
                return null
            }
        }
    }
}
