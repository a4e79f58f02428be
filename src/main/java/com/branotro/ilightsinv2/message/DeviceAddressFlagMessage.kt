/*
 * Bundles a boolean flag, a count, a device address byte array and a type byte.
 */
package com.branotro.ilightsinv2.message

class DeviceAddressFlagMessage(val flag: Boolean, val count: Int, val deviceAddress: ByteArray, val type: Byte)
