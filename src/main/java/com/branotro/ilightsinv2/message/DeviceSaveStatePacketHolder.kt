/*
 * Wraps one DeviceSaveStatePacket in a read-only property under its own type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.DeviceSaveStatePacket

class DeviceSaveStatePacketHolder(val packet: DeviceSaveStatePacket)
