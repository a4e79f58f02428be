/*
 * Sends queued packets as encrypted UDP datagrams from one background loop. Callers hand packets
 * to enqueue from any thread, and run polls the concurrent queue, encrypts each packet's data with
 * AesCipher and picks the destination port by packet type. A MacBind goes once to its own port,
 * while a PasswordChange is repeated to each of 20 consecutive ports. The target address starts as
 * the limited broadcast address and can be replaced through setAddress. Any exception outside the
 * per-send handlers, including an interrupted sleep, ends run.
 */
package com.branotro.ilightsinv2.connection

import android.util.Log
import com.branotro.ilightsinv2.command2.MacBind
import com.branotro.ilightsinv2.command2.PasswordChange
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.util.AesCipher
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ConcurrentLinkedQueue

class BroadcastThread : Runnable {
    private val queue = ConcurrentLinkedQueue<BasePacket>()
    private var running = true
    /**
     * Nullable, but this class only ever assigns non-null values to it.
     */
    private var address: InetAddress? = InetAddress.getByName("255.255.255.255")

    /**
     * Returns null when the queue is empty; poll would also return null in that case, so the check
     * only skips the call.
     */
    fun nextPacket(): BasePacket? {
        return if (queue.isNotEmpty()) {
            queue.poll()
        } else null
    }

    override fun run() {
        try {
            val socket = DatagramSocket()
            log("- - - - Run BroadcastThread - - - -")

            while (running) {
                val packet = nextPacket()

                if (packet != null) {
                    val packetData = packet.packetData
                    val encryptedPacketData = AesCipher.encryptQuietly(packetData)
                    var datagram: DatagramPacket

                    // Packet types other than MacBind and PasswordChange are still encrypted
                    // above, but they are only logged and never sent.
                    when (packet) {
                        is MacBind -> {
                            datagram = DatagramPacket(
                                encryptedPacketData,
                                0,
                                encryptedPacketData.size,
                                address,
                                packet.port
                            )
                            // As in the PasswordChange loop, a send failure here is logged and the
                            // thread keeps running.
                            try {
                                socket.send(datagram)
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                        }
                        // 依次发送到20个端口
                        is PasswordChange -> {
                            // The range is inclusive, so there are 20 sends. With the 20 ms pause
                            // after each one, a single PasswordChange holds the loop for about 400
                            // ms, and the queue is not polled during that time.
                            for (port in 58888..58907) {
                                datagram = DatagramPacket(
                                    encryptedPacketData,
                                    0,
                                    encryptedPacketData.size,
                                    address,
                                    port
                                )
                                try {
                                    socket.send(datagram)
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }

                                Thread.sleep(20)
                            }
                        }
                        else -> {
                            log("====> 未知广播包")
                        }
                    }
                }

                // Runs after every iteration, so at most one queued packet is handled per pass,
                // even when the queue is long.
                Thread.sleep(100)
            }

            socket.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The run loop reads this field each time it builds a datagram, so only datagrams built after
     * the call use the new address.
     */
    fun setAddress(address: InetAddress) {
        this.address = address
    }

    fun enqueue(packet: BasePacket) {
        queue.add(packet)
    }

    private fun log(logString: String) {
        Log.i("BroadcastThread", logString)
    }
}
