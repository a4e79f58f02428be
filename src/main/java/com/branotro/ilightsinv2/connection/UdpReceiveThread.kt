/*
 * Binds a UDP socket to the given port and pushes every received datagram, copied together with
 * its sender's IP and port, into PacketStorage. Any exception, including a failed bind, ends the
 * thread.
 */
package com.branotro.ilightsinv2.connection

import com.branotro.ilightsinv2.protocol.IpPacketData
import java.net.DatagramPacket
import java.net.DatagramSocket

/**
 * UDP接收数据包的线程
 */
class UdpReceiveThread(private val storage: PacketStorage,
                       private  val port: Int
) : Runnable {
    private var running =true

    override fun run() {
        val buffer = ByteArray(1024)
        try {
            val socket = DatagramSocket(port)
            val packet = DatagramPacket(buffer, buffer.size)

            while (running) {
                socket.receive(packet)
                // Copies only packet.length bytes, because the 1024-byte buffer is reused on every
                // receive.
                val content = packet.data.copyOfRange(0, packet.length)
                val ip = packet.address.toString().substring(1)
                val port = packet.port
                val storePacket = IpPacketData(content, ip, port)
                storage.push(storePacket)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
