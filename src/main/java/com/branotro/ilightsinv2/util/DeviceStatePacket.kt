/*
 * Holds an eight-byte header, a payload buffer, a device id and a connection flag. It also exposes
 * a timestamp read from the payload and shared state codes.
 */
package com.branotro.ilightsinv2.util

class DeviceStatePacket {
    var index: Int = 0
    var header: ByteArray
    var deviceId: String
    var isConnected: Boolean
    private var payload: ByteArray

    init {
        header = ByteArray(8)
        payload = ByteArray(18)
        deviceId = "0000000000000000"
        isConnected = false
    }

    /**
     * Returns a new copy of payload bytes 8 to 11, so the payload needs at least 12 bytes.
     */
    val timestampBytes: ByteArray
        get() = payload.copyOfRange(8, 12)

    fun setPayload(bytedevicestate: ByteArray) {
        // The array is kept by reference. It must hold at least 12 bytes or the reads below throw.
        payload = bytedevicestate
        // the values read below are not used
        val byte8 = payload[8]
        val one: Byte = 1
        val byte9 = payload[9]
        val timestampBytes = payload.copyOfRange(10, 12)
    }


    fun ignoreByte(value: Byte) {}

    /**
     * The private codes -1, 0, 1 and 2 are exposed only through read-only properties.
     */
    companion object {
        private const val STATE_UNKNOWN = -1
        private const val STATE_OFF = 0
        private const val STATE_ON = 1
        private const val STATE_DIMMED = 2

        val stateUnknown: Int
            get() = STATE_UNKNOWN

        val stateOff: Int
            get() = STATE_OFF

        val stateOn: Int
            get() = STATE_ON

        val stateDimmed: Int
            get() = STATE_DIMMED
    }
}
