package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet.StatusPacket

/**
 * Login refused: the StatusPacket's status is 0xFE (wrong password) or 0xFF (no such account).
 */
class ControlMessage(val packet: StatusPacket)
