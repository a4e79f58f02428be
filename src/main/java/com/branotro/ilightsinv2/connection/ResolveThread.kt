/*
 * Drains PacketStorage, decrypts each packet's data in place, and passes packets whose first byte
 * is 0x06, 0x08 or 0x15 to PacketHandleHelper. The loop sleeps 10 ms after a handled packet and
 * 100 ms when the queue is empty.
 */
package com.branotro.ilightsinv2.connection

import android.util.Log
import com.branotro.ilightsinv2.util.AesCipher

/**
 * 数据包处理线程
 */
class ResolveThread(private val transferStorage: PacketStorage) : Runnable {
    private var running = true

    private fun log(logString: String) {
        Log.i("ResolvePacketThread", logString)
    }

    override fun run() {
        log("- - - - run - - -" + Thread.currentThread().name)
        loop@ while (running) {
            val ipPacketData = transferStorage.pop()
            if (ipPacketData != null) {
                val decryptedPacket = AesCipher.decryptQuietly(ipPacketData.packetData)
                // Overwrites the encrypted bytes, so the IpPacketData passed on carries the
                // decrypted data.
                ipPacketData.packetData = decryptedPacket
                // An empty decrypted array is dropped, and the next packet is polled at once.
                if (ipPacketData.packetData.isEmpty()) {
                    log("unknown Packet")
                    continue@loop
                }
                // Both branches call the same handler; the split only groups the accepted first
                // bytes.
                when (ipPacketData.packetData[0]) {
                    0x06.toByte() ->
                        PacketHandleHelper.handleReceivedPacket(ipPacketData.packetData, ipPacketData)

                    0x08.toByte(),
                    0x15.toByte() ->
                        PacketHandleHelper.handleReceivedPacket(ipPacketData.packetData, ipPacketData)
                    else -> {
                        // Unrecognized packets skip the 10 ms pause below.
                        log("unknown Packet")
                        continue@loop
                    }
                }
                Thread.sleep(10)
            } else {
                Thread.sleep(100)
            }
        }
    }

}
