package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.util.ByteBuffers

/**
 * Each field starts with a fixed-size default. spareBytes starts as the shared
 * ByteBuffers.sixBytes instance, so changing it in place changes that shared buffer.
 */
class DeviceStatusRecord {
    var address = ByteArray(2)
    var index: Int = 0
    var type: Byte = 0
    var enabled: Boolean = false
    var endpoint: Byte = 0
    var flags: Byte = 0
    var online: Boolean = false
    // unused info
    var spareByte: Byte = 0
    var spareBoolean: Boolean = false
    var rssi: Byte = 0
    // unused info
    var spareBytes: ByteArray = ByteBuffers.sixBytes
    var spareBytes2 = ByteArray(2)

    /**
     * Defaults to 8 zero bytes, the same length GatewayLogDatabase requires of stored MAC blobs.
     */
    var macAddress = ByteArray(8)
    // unused info
    var spareByte2: Byte = 0
    var spareByte3: Byte = 0
    var spareByte4: Byte = 0
    var spareBytes3 = ByteArray(4)
    var spareBytes4 = ByteArray(4)
    var spareByte5: Byte = 0
    var spareBytes5 = ByteArray(8)

    var payload = ByteArray(2)
    var value = ByteArray(2)
}
