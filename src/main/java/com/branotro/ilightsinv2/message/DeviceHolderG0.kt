package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.Device

/**
 * Carries a single Device.
 */
class DeviceHolderG0(val device: Device)
