package com.branotro.ilightsinv2.device

import android.content.Context
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.adapter2.Checkable
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.ByteUtils
import java.io.Serializable

/**
 * 房间
 */
class AreaInfo : Serializable, Comparable<AreaInfo>, Checkable {
    var accountDatabaseIndex: Int = 0 // 所属账户的数据库索引
    var gatewayDatabaseIndex: Int = 0 // 所属网关的数据库索引
    var areaNum // 区域的编号
            = 0.toByte()
    var databaseIndex = 0 // 房间的数据库索引
    var params2: Byte = 0
    var params1: Byte = 0
    var areaName: ByteArray = ByteBuffers.twentyFourBytes

    //房间最大设备数+房间最大组数
    var deviceAndGroupMaxCount: ByteArray = ByteBuffers.emptyBytes

    var params3: ByteArray = ByteArray(0)

    //这里保存这个房间的所有设备
    var areaDeviceList: ArrayList<Device> = ArrayList()

    var gatewayisRemote = false // 所属网关是否为远程网关
    override fun compareTo(other: AreaInfo): Int {
        // Sorts by areaNum read as unsigned (0..255) on both sides, so 0xFF ranks after 0x01 rather
        // than before it.
        return ByteUtils.unsignedByte(this.areaNum).compareTo(ByteUtils.unsignedByte(other.areaNum))
    }

    fun getDisplayName(context: Context): String {
        // An empty name or one whose first byte is NUL counts as unnamed and shows the localized
        // placeholder.
        return if (areaName.isEmpty() || areaName[0] == 0.toByte()) {
            context.getString(R.string.unNamedArea)
        } else {
            // 去掉名称中的 NUL 填充
            return String(areaName).replace(String(byteArrayOf(0)), "")
        }
    }

    fun getDisplayName(): String {
        // Unlike the Context overload, an all-NUL name is not swapped for a placeholder here; the
        // NUL padding is removed.
        return ByteUtils.bytesToStringWithoutNul(areaName)
    }

    var isSelected = false
    var isExpanded = false

    class DeviceItem : Serializable {
        var gatewaydbindex = 0

        constructor()
        constructor(address: ByteArray, endPoint: Byte) {
            this.address = address
            this.endPoint = endPoint
        }

        var ImageId = 0
        var endPoint: Byte = 0
        var address = ByteArray(2) { 0 }
        var name = ""
        var type = 0
        var devciedbindex = 0
        var isChoose = false
        var gatewayisRemote = false // 所属网关是否为远程网关
        fun isGroup(): Boolean { //如果是组的话，Endpoint 为 0xff
            // 0xFF as a signed byte is -1, so the compare is against (-1).toByte().
            return endPoint == (-1).toByte()
        }
    }
}
