/*
 * Immutable holder of a device's address bytes, type, index and flags.
 */
package com.branotro.ilightsinv2.message

/**
 * The properties cannot be reassigned, but deviceAddress's bytes remain mutable.
 */
class DeviceHeader(val deviceAddress: ByteArray, val type: Byte, val index: Int, val flags: Byte)
