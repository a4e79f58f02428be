package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.g.message.NamedPacket
import java.util.ArrayList

/**
 * 设备列表
 */
class DeviceListMessage(kind: Byte, deviceList: ArrayList<NamedPacket>)
