/*
 * Wraps one short device info response packet for passing along.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.ShortDeviceInfoResponse

/**
 * The packet reference is read-only and cannot be reassigned after construction.
 */
class PacketHolderI1(val packet: ShortDeviceInfoResponse)
