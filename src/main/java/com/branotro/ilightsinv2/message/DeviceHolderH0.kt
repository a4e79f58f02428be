package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.Device

/**
 * Carries a single Device.
 */
class DeviceHolderH0(val device: Device)
