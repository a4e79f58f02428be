/*
 * Wraps one FirmwareStartResponse in a read-only property under its own type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.FirmwareStartResponse

class OTACC2530UpdateGetDataEvent(val packet: FirmwareStartResponse)
