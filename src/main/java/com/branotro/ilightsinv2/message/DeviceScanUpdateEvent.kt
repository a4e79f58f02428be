/*
 * Wraps one Device in a read-only property under a type of its own.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.Device

class DeviceScanUpdateEvent(val device: Device)
