/*
 * Wraps one device extra record in a single read-only property.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.Device

/**
 * The item reference is fixed once set, but its contents remain mutable.
 */
class ItemHolderI0(val item: Device.DeviceExtra)
