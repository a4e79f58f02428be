/*
 * Runs a UDP exchange in which inbound datagrams are copied into a shared PacketStorage and
 * outbound packets are sent, encrypted, through the same socket. run must start first because it
 * creates the socket, and send drops packets while the socket is null. setRunning(false) closes
 * the socket, which makes the blocked receive throw SocketException and ends run.
 */
package com.branotro.ilightsinv2.connection

import android.util.Log
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.protocol.IpPacketData
import com.branotro.ilightsinv2.util.AesCipher
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException

/**
 * Binds a local UDP socket on localPort (by default port), pushes every received datagram into
 * storage, and sends encrypted packets to address on port.
 */
class OtaThread(private val storage: PacketStorage,
                private val address: InetAddress,
                private val port: Int,
                private val localPort: Int = port) : Runnable {
    /**
     * Assigned in run and cleared by setRunning(false); both send and the receive loop read it.
     */
    private var socket: DatagramSocket? = null
    private var running = true

    override fun run() {
        // A 20 KB buffer; receive truncates a longer datagram to this size.
        val buffer = ByteArray(20 * 1024)

        // 创建本地UDP套接字，失败时写入日志
        socket = try {
            DatagramSocket(localPort)
        } catch (se: SocketException) {
            log("远程UDP创建失败")
            se.printStackTrace()
            return
        }

        val packet = DatagramPacket(buffer, buffer.size)

        while (running) {
            try {
                val socket = socket!!
                socket.receive(packet)

                // Copies out only the received bytes, because the buffer is reused on every
                // iteration.
                val content = packet.data.copyOfRange(0, packet.length)
                // Drops the first character of InetAddress.toString(), which is the leading slash
                // when no host name is held.
                val ip = packet.address.toString().substring(1)
                val port = packet.port
                val storePacket = IpPacketData(content, ip, port)
                storage.push(storePacket)
            } catch (e: IOException) {
                when (e) {
                    is SocketException -> {
                        // A SocketException, including the one raised when setRunning(false)
                        // closes the socket, stops the loop and returns without reaching the close
                        // below.
                        setRunning(false)
                        return
                    }
                    else -> {
                        log("远程Socket发生IOException")
                    }
                }
            }
        }
        try {
            log("==> OTA Close")
            socket!!.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passing true only sets the flag; it does not reopen a closed socket.
     */
    fun setRunning(running: Boolean) {
        if (!running) {
            log("running " + running.toString())
            socket?.let {
                if (!it.isClosed) {
                    it.close()
                    socket = null
                }
            }

        }
        this.running = running
    }

    fun send(packet: BasePacket) {
        val packetData = packet.packetData

        try {
            // Before run has created the socket, or after setRunning(false) has cleared it, the
            // packet is dropped without an error.
            val socket = this.socket ?: return
            val encryptedPacketData = AesCipher.encryptQuietly(packetData)
            // Always sends to the constructor's address and port, not to the sender of a received
            // datagram.
            val datagram = DatagramPacket(encryptedPacketData, encryptedPacketData.size, address, port)

            socket.send(datagram)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun log(logString: String) {
        Log.i("OTA", logString)
    }
}
