/*
 * Carries a map of scene device details keyed by integer.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.g.message.SceneDevice
import java.util.HashMap

/**
 * The HashMap passed in is the one exposed, not a copy.
 */
class DeviceMapHolder(
    val deviceMap: HashMap<Int, SceneDevice.SceneDeviceDetail>
)
