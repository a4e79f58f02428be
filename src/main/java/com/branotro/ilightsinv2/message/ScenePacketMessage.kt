/*
 * Wraps a BytePairPacket in a distinct message type exposed as a read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.BytePairPacket

class ScenePacketMessage(val packet: BytePairPacket)
