/*
 * Reads datagrams from a socket supplied by the caller and stores each one, with its sender's IP
 * and port, in PacketStorage for another thread to decode. The loop ends when receive throws
 * SocketException, or after setRunning(false) once the blocking receive returns.
 */
package com.branotro.ilightsinv2.connection

import android.util.Log
import com.branotro.ilightsinv2.protocol.IpPacketData
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException

class RemoteReceiveThread(private val socket: DatagramSocket,
                          private val storage: PacketStorage) : Runnable {
    private var running = true

    override fun run() {
        log("- - - - Run Remote - - -" + Thread.currentThread().name)
        // A 1024-byte buffer; receive truncates longer datagrams to this size.
        val buffer = ByteArray(1024)
        val packet = DatagramPacket(buffer, buffer.size)

        while (running) {
            try {
                // If the socket is already closed, this branch is skipped and the loop spins
                // without blocking until running becomes false.
                if (!socket.isClosed) {
                    socket.receive(packet)
                    log("- - - - 接收到远程数据包 - - - -" + Thread.currentThread().name)
                    // Copies only packet.length bytes, because the buffer is shared across
                    // receives.
                    val content = packet.data.copyOfRange(0, packet.length)
                    val ip = packet.address.toString().substring(1)
                    val port = packet.port
                    val storePacket = IpPacketData(content, ip, port)
                    storage.push(storePacket)
                }
            } catch (throwable: Exception) {
                when (throwable) {
                    is SocketException -> {
                        // Returns directly, which skips the close step below.
                        setRunning(false)
                        return
                    }
                    else -> {
                        throwable.printStackTrace()
                    }
                }
            }
        }

        // Reached only when setRunning(false) stopped the loop; in that case the thread closes the
        // socket it was given.
        try {
            if (!socket.isClosed) {
                socket.close()
            }
        } catch (se: SocketException) {
            log("- - - - SocketException - - - -")
        }
    }

    fun log(content: String) {
        Log.i("RemoteConnectionRec", content)
    }

    fun setRunning(running: Boolean) {
        this.running = running
    }

}
