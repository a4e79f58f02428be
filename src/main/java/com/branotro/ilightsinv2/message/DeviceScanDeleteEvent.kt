/*
 * Wraps one Device in a read-only property so the reference travels as this type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.Device

class DeviceScanDeleteEvent(val device: Device)
