/*
 * Wraps one DeviceVersionResponse in a read-only property under its own type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.packet2.DeviceVersionResponse

class OTACC2530UpdateRequestEvent(val packet: DeviceVersionResponse)
