/*
 * Wraps one FirmwareVersionPacket in a read-only property under its own type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.FirmwareVersionPacket

class OTACC2538UpdateRequestEvent(val packet: FirmwareVersionPacket)
