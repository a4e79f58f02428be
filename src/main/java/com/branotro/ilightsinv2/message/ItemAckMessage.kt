/*
 * Wraps one Device.DeviceExtra item in an acknowledgement message type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.Device

class ItemAckMessage(val item: Device.DeviceExtra) {

}
