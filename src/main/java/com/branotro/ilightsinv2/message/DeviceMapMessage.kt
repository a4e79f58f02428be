/*
 * Holds a map from long keys to SceneDevice.SceneDeviceDetail entries, all passed together.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.g.message.SceneDevice

class DeviceMapMessage(map: HashMap<Long, SceneDevice.SceneDeviceDetail>) {
    val map = map
}
