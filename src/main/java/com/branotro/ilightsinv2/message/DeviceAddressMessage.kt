/*
 * Carries a device address byte array with its sequence number and length.
 */
package com.branotro.ilightsinv2.message

class DeviceAddressMessage(flag: Boolean, val sequence: Int, val length: Int, val deviceAddress: ByteArray)
