/*
 * Wraps one ChannelPacket in a read-only property under its own type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packets.ChannelPacket

class DeviceUpdateFileSizeBackEvent(val packet: ChannelPacket)
