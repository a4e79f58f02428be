/*
 * Keeps one shared RemoteServer; setServer only hands the address and port to the GatewayManager
 * singleton, which owns and starts the remote socket.
 */
package com.branotro.ilightsinv2.connection.remote

import com.branotro.ilightsinv2.connection.GatewayManager
import java.net.InetAddress

/**
 * The cloud server a gateway's log is read from (SystemReportActivity). setServer points the
 * manager's remote socket (OtaThread) at it; packets sent with GatewayConnection.sendOta go there
 * and its replies join the receive queue. GatewayManager.stopRemoteServer closes it. With a cloud
 * port in the "gateway.host" setting the socket binds a free local port.
 */
class RemoteServer private constructor() {

    fun setServer(address: InetAddress, port: Int) {
        GatewayManager.getInstance().startRemoteServer(address, port)
    }

    companion object {
        /**
         * Built once when the companion object is initialised, so every getInstance call returns
         * this same object.
         */
        private val instance = RemoteServer()

        @JvmStatic
        fun getInstance(): RemoteServer = instance
    }
}
