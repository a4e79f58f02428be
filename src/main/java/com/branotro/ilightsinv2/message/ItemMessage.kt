/*
 * Wraps one Device.DeviceExtra item; same shape as ItemAckMessage, but a distinct type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.Device

class ItemMessage(val item: Device.DeviceExtra) {

}
