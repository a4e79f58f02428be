/*
 * Carries a map of area device items keyed by integer.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.AreaInfo
import java.util.HashMap

/**
 * The HashMap passed in is the one exposed, not a copy.
 */
class SimpleDeviceMapHolder(val simpleDeviceMap: HashMap<Int, AreaInfo.DeviceItem>)
