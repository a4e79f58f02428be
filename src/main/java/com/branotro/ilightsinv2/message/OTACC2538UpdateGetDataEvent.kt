/*
 * Wraps one FirmwareInfoPacket in a read-only property under its own type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.FirmwareInfoPacket

class OTACC2538UpdateGetDataEvent(val packet: FirmwareInfoPacket)
