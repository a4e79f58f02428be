/*
 * Pairs a sequence number with one device power packet.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.DevicePowerPacket

/**
 * Both values are read-only and cannot be reassigned after construction.
 */
class SequencedPacket(val sequence: Int, val packet: DevicePowerPacket)
