/*
 * Carries a boolean flag and a count, both readable as properties.
 */
package com.branotro.ilightsinv2.message

class PacketNumMessage(val flag: Boolean, val count: Int, packetNum: ByteArray)
