/*
 * Hands received IpPacketData from receiver threads to a consumer through a concurrent queue, in
 * first-in first-out order.
 */
package com.branotro.ilightsinv2.connection

import com.branotro.ilightsinv2.protocol.IpPacketData
import java.util.concurrent.ConcurrentLinkedQueue

class PacketStorage {

    private val queue = ConcurrentLinkedQueue<IpPacketData>()

    fun push(packet: IpPacketData) {
        try {
            queue.add(packet)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Returns null when the queue is empty, so callers poll it repeatedly.
     */
    fun pop(): IpPacketData? {
        return try {
            queue.poll()
        } catch (exception: Exception) {
            exception.printStackTrace()
            null
        }
    }
}
