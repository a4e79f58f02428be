/*
 * Wraps one ColorPacket in a read-only property under its own type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packets.ColorPacket

class DeviceUpdateSizeBackEvent(val packet: ColorPacket)
