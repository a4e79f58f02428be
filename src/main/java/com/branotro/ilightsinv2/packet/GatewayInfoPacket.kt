/*
 * Parses a gateway-info reply into header fields and a list of FlagPacket device entries. The
 * constructor hands the content from initBaseValues to initValues, which slices the header at
 * fixed offsets, reverses the cc2538 version bytes and then builds one FlagPacket per complete
 * entry. Parse drops packets that fail packetDataCheck or report isBroken.
 */
package com.branotro.ilightsinv2.packet

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.g.message.FlagPacket
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils

/**
 * Gateway info reply. After the fixed 59-byte header follow deviceCount
 * entries of 31 bytes each: one flag byte and 30 data bytes.
 */
class GatewayInfoPacket(packetData: ByteArray): GatewayParamsPacket(packetData) {

    /**
     * Property initializers here run before the init block, so the default magicNumber and empty
     * devices are replaced by parsed values; moving them below init would overwrite the parsed
     * data.
     */
    var protocolVersion: Byte = 0
        private set
    /*6*/ lateinit var gatewayMacAddress: ByteArray
    /*2*/ var magicNumber: ByteArray = ByteUtils.shortToBytes(58888)
    /*1*/ var hardwareVersion: Byte = 0
        private set
    /*1*/ var flags: Byte = 0
        private set
    /*24*/ lateinit var gatewayName: ByteArray
    /*4*/ lateinit var stm32Version: ByteArray
    /*4*/ lateinit var cc2538Version: ByteArray
    /*4*/ lateinit var bluetoothVersion: ByteArray
    /*4*/ lateinit var wirelessVersion: ByteArray
    /*2*/ lateinit var port: ByteArray

    /**
     * Kept as a signed byte: a value of 0x80 or above turns negative in toInt(), which makes
     * entryCount negative and leaves the device list empty.
     */
    private var deviceCount: Byte = 0
    /*31*/ var devices: ArrayList<FlagPacket> = ArrayList()
        private set

    init {
        initValues(packetData, initBaseValues(packetData))
    }

    override fun getCommandDeviceAddress(): ByteArray {
        return ByteBuffers.twoBytes
    }

    override fun initValues(packetData: ByteArray, contentData: ByteArray) {
        super.initValues(packetData, contentData)

        // Content needs at least 59 bytes for the header reads below; a shorter array makes an
        // index or copyOfRange call throw.
        this.protocolVersion = contentData[0]
        val commad = contentData[1]
        this.gatewayMacAddress = contentData.copyOfRange(
            fromIndex = 2,
            toIndex = 8
        )

        this.magicNumber = contentData.copyOfRange(
            fromIndex = 8,
            toIndex = 10
        )
        this.hardwareVersion = contentData[10]
        this.flags = contentData[11]
        this.gatewayName = contentData.copyOfRange(
            fromIndex = 12,
            toIndex = 36
        )
        this.stm32Version = contentData.copyOfRange(
            fromIndex = 36,
            toIndex = 40
        )
        this.cc2538Version = contentData.copyOfRange(
            fromIndex = 40,
            toIndex = 44
        )
        // Only the cc2538 version is reversed; the other three version arrays keep wire order.
        this.cc2538Version = ByteUtils.reverseBytes4(cc2538Version)
        this.bluetoothVersion = contentData.copyOfRange(
            fromIndex = 44,
            toIndex = 48
        )
        this.wirelessVersion = contentData.copyOfRange(
            fromIndex = 48,
            toIndex = 52
        )
        this.port = contentData.copyOfRange(fromIndex = 52, toIndex = 54)
        val vendorId = contentData.copyOfRange(fromIndex = 54, toIndex = 56)
        val productId =
            contentData.copyOfRange(fromIndex = 56, toIndex = 58)
        this.deviceCount = contentData[58]
        // A fresh list on each call, so entries never accumulate across initValues calls.
        this.devices = ArrayList()

        // Example: content of 121 bytes gives (121-59)/31 = 2 whole entries, so a deviceCount of 5
        // yields 2 FlagPackets and any trailing partial entry is ignored.
        val availableEntries = ((contentData.size - 59) / 31).coerceAtLeast(0)
        val entryCount = minOf(this.deviceCount.toInt(), availableEntries)
        val parsedDevices = (0 until entryCount).map {
            // Entry i starts at 59 + 31*i: the flag comes first, then bytes offset+1 up to
            // offset+30 become the content.
            val offset: Int = 31 * it + 59
            FlagPacket(
                contentData[offset],
                contentData.copyOfRange(
                    fromIndex = offset + 1,
                    toIndex = offset + 31
                )
            )
        }
        for (flagPacket in parsedDevices) {
            devices.add(flagPacket)
        }
    }

    companion object {
        fun parse(packetData: ByteArray): GatewayInfoPacket? {
            val gatewayInfoPacket = GatewayInfoPacket(packetData)
            if (gatewayInfoPacket.packetDataCheck() and !gatewayInfoPacket.isBroken) {
                return gatewayInfoPacket
            } else {
                return null
            }
        }
    }
}
