/*
 * Carries a whole map of integer keys to AreaInfo device items at once.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.device.AreaInfo
import java.util.HashMap

/**
 * 设备列表消息
 */
class ItemListMessage(itemList: HashMap<Int, AreaInfo.DeviceItem>) {
    val itemList = itemList
}
