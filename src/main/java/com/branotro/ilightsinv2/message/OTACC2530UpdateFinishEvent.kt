/*
 * Wraps one DeviceInfoResponse in a read-only property under its own type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.DeviceInfoResponse

class OTACC2530UpdateFinishEvent(val packet: DeviceInfoResponse)
