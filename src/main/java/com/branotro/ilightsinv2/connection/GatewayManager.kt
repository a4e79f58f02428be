/*
 * Keeps one registry of live gateway connections per process, keyed by MAC as spaced hex and also
 * by database index, and runs the network workers that share one packet store. startWorkers must
 * run first: it builds the two thread pools, twenty UDP receivers, a resolve thread and the
 * broadcast sender. Query methods walk the registered connections and ask the database for
 * accounts, scenes, areas, timers or devices per gateway and account index, either merging by
 * display name or matching a raw byte name. Send methods route packets to one gateway, to every
 * gateway, to the broadcast sender or to the remote server, and teardown goes through
 * disconnectAll and shutdownExecutors.
 */
package com.branotro.ilightsinv2.connection

import android.content.Context
import android.util.Log
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.application.MyApplication
import com.branotro.ilightsinv2.data.DatabaseHelper
import com.branotro.ilightsinv2.device.AreaInfo
import com.branotro.ilightsinv2.device.Device
import com.branotro.ilightsinv2.device.Gateway
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.device.Scene
import com.branotro.ilightsinv2.device.Timer2
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.util.ByteUtils
import java.net.InetAddress
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Central manager for all gateway network connections, scenes, areas, and devices.
 */
class GatewayManager {
    /**
     * Null until startWorkers runs; it later runs the remote receive threads and the remote
     * server.
     */
    private var cachedExecutor: ExecutorService? = null
    private var fixedExecutor: ExecutorService? = null
    private var broadcastSender: BroadcastThread? = null
    private var remoteServer: OtaThread? = null
    /**
     * The same instance is handed to every UDP receiver, the resolve thread and the remote server,
     * so all of them share one store.
     */
    val packetQueue = PacketStorage()

    /**
     * The helper is fetched from the application only on first database access, not when the
     * manager is built.
     */
    private val databaseHelperLazy: Lazy<DatabaseHelper> = lazy {
        MyApplication.getInstance().databaseHelper
    }

    /**
     * Before startWorkers the executor is null, so the task is silently not run.
     */
    private fun executeAsync(runnable: Runnable) {
        cachedExecutor?.execute(runnable)
    }

    /**
     * Does nothing until startRemoteServer has created the remote server.
     */
    fun sendRemotePacket(packet: BasePacket) {
        remoteServer?.send(packet)
    }

    fun startWorkers() {
        cachedExecutor = Executors.newCachedThreadPool()
        // Sized for the long-running tasks submitted below: 20 UDP receivers plus the resolve
        // thread plus the broadcast sender gives 22, so none of them waits for a free thread.
        fixedExecutor = Executors.newFixedThreadPool(22)
        val resolveThread = ResolveThread(packetQueue)
        broadcastSender = BroadcastThread()

        // Start UDP listeners on 20 ports
        for (port in 58888..58907) {
            // The range 58888..58907 is inclusive, so each of the 20 receivers gets its own port.
            val udpThread = UdpReceiveThread(packetQueue,port)
            fixedExecutor!!.execute(udpThread)
        }

        fixedExecutor!!.execute(resolveThread)
        fixedExecutor!!.execute(broadcastSender!!)
    }

    private val database: DatabaseHelper
        get() = databaseHelperLazy.value

    /**
     * Primary registry; gatewayByIndex mirrors it by database index and is updated alongside it in
     * addGateway, removeGateway, clearGateways and disconnectAll.
     */
    private val gatewayConnectionMap = ConcurrentHashMap<String, GatewayConnection>()
    private val gatewayByIndex = ConcurrentHashMap<Int, GatewayConnection>()
    /**
     * Remote receivers keyed by MAC; only disconnectAll clears this map.
     */
    private val remoteRecConnectionMap = ConcurrentHashMap<String, RemoteReceiveThread>()

    /**
     * Returns a fresh copy in the map's iteration order, so changing the list does not touch the
     * registry.
     */
    val allGateways: ArrayList<GatewayConnection>
        get() {
            val allGateways = ArrayList<GatewayConnection>()
            for (conn in gatewayConnectionMap.values) {
                allGateways.add(conn)
            }
            return allGateways
        }

    /**
     * Sorted ascending by database index, so connections with indexes 3 and 1 come back as 1, 3.
     */
    fun getGateways(skipRemote: Boolean): ArrayList<GatewayConnection> {
        val gateways = ArrayList<GatewayConnection>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue
            gateways.add(conn)
        }
        if(gateways.size > 1) {
            gateways.sortWith { g1, g2 -> g1.gatewayDatabaseIndex.compareTo(g2.gatewayDatabaseIndex) }
        }
        return gateways
    }

    /**
     * Reports isAdmin of whichever connection the map iterates first; the others are not
     * consulted, and an empty registry gives false.
     */
    val isFirstGatewayReady: Boolean
        get() {
            if (gatewayConnectionMap.size <= 0) return false
            for (gc in gatewayConnectionMap.values) {
                return gc.isAdmin
            }
            return false
        }

    /**
     * Compares name bytes with Arrays.equals and does not de-duplicate, so one name stored under
     * two gateways yields two entries, each tagged with its gateway's remote flag.
     */
    fun getAccountsByName(name: ByteArray, skipRemote: Boolean = false): ArrayList<Gateway> {
        val accounts = ArrayList<Gateway>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue
            val list = database.getAccountListByGateway(conn.gatewayDatabaseIndex)
            for (account in list) {
                if (Arrays.equals(account.name, name)) {
                    account.gatewayisRemote = conn.isRemote
                    accounts.add(account)
                }
            }
        }
        return accounts
    }

    /**
     * Keeps the first account seen for each nameStr; which gateway supplies it follows the map's
     * unsorted iteration order.
     */
    fun getAccounts(skipRemote: Boolean): ArrayList<Gateway> {
        val seen = HashSet<String>()
        val accounts = ArrayList<Gateway>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue
            val list = database.getAccountListByGateway(conn.gatewayDatabaseIndex)
            for (account in list) {
                if (seen.add(account.nameStr)) {
                    accounts.add(account)
                }
            }
        }
        return accounts
    }

    /**
     * De-duplicated by displayName in the same way as getAccounts, so the first gateway iterated
     * supplies each name.
     */
    fun getScenes(skipRemote: Boolean = false): ArrayList<Scene> {
        val seen = HashSet<String>()
        val scenes = ArrayList<Scene>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue

            // Scenes are looked up by both the gateway and the account database index of the
            // connection.
            val list = database.getSceneListByGateway(conn.gatewayDatabaseIndex,conn.accountDatabaseIndex)
            for (scene in list) {
                if (seen.add(scene.displayName)) {
                    scenes.add(scene)
                }
            }
        }
        return scenes
    }

    /**
     * Byte-exact name match with no de-duplication; each hit is tagged with its gateway's remote
     * flag.
     */
    fun getScenesByName(name: ByteArray, skipRemote: Boolean = false): ArrayList<Scene> {
        val scenes = ArrayList<Scene>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue

            val list = database.getSceneListByGateway(conn.gatewayDatabaseIndex,conn.accountDatabaseIndex)
            for (scene in list) {
                if (Arrays.equals(scene.name, name)) {
                    scene.gatewayisRemote = conn.isRemote
                    scenes.add(scene)
                }
            }
        }
        return scenes
    }

    /**
     * Merged by getDisplayName, the first gateway in iteration order supplying each name.
     */
    fun getAreas(skipRemote: Boolean = false): ArrayList<AreaInfo> {
        val seen = HashSet<String>()
        val areas = ArrayList<AreaInfo>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue

            val list = database.getAreaList(conn.gatewayDatabaseIndex,conn.accountDatabaseIndex)
            for (area in list) {
                if (seen.add(area.getDisplayName())) {
                    areas.add(area)
                }
            }
        }
        return areas
    }

    /**
     * Byte-exact match on areaName; every matching area from every gateway is returned and tagged
     * as remote or local.
     */
    fun getAreasByName(name: ByteArray, skipRemote: Boolean = false): ArrayList<AreaInfo> {
        val areas = ArrayList<AreaInfo>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue
            val list = database.getAreaList(conn.gatewayDatabaseIndex,conn.accountDatabaseIndex)
            for (area in list) {
                if (Arrays.equals(area.areaName, name)) {
                    area.gatewayisRemote = conn.isRemote
                    areas.add(area)
                }
            }
        }
        return areas
    }

    /**
     * Timers come from the schedule list and are merged by displayName, first gateway wins.
     */
    fun getTimers(skipRemote: Boolean = false): ArrayList<Timer2> {
        val seen = HashSet<String>()
        val groups = ArrayList<Timer2>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue

            val list = database.getScheduleList(conn.gatewayDatabaseIndex,conn.accountDatabaseIndex)
            for (group in list) {
                if (seen.add(group.displayName)) {
                    groups.add(group)
                }
            }
        }
        return groups
    }

    /**
     * Byte-exact name match across all gateways, each result tagged with its gateway's remote
     * flag.
     */
    fun getTimersByName(name: ByteArray, skipRemote: Boolean = false): ArrayList<Timer2> {
        val groups = ArrayList<Timer2>()
        for (conn in gatewayConnectionMap.values) {
            if (conn.isRemote && skipRemote) continue
            val list = database.getScheduleList(conn.gatewayDatabaseIndex,conn.accountDatabaseIndex)
            for (group in list) {
                if (Arrays.equals(group.name, name)) {
                    group.gatewayisRemote = conn.isRemote
                    groups.add(group)
                }
            }
        }
        return groups
    }

    /**
     * A gatewayDbIndex of 0 means every gateway; end points of 0 mean unset. With endPoint1=5 and
     * endPoint2=0 every entry is returned, because non-matching entries are dropped only when both
     * are set; with 5 and 7 only entries on end point 5 or 7 remain.
     */
    fun getDevicesAndGroups(isDevices: Boolean, isGroups: Boolean, gatewayDbIndex: Int = 0,
                            skipRemote: Boolean = false, endPoint1: Int = 0, endPoint2: Int = 0): ArrayList<Device> {
        val list = ArrayList<Device>()
        // Neither kind requested, so the database is not queried.
        if (!isDevices && !isGroups) return list
        var gatewayRemote = false
        for (conn in gatewayConnectionMap.values) {
            gatewayRemote = conn.isRemote
            if (conn.isRemote && skipRemote || gatewayDbIndex != 0 && conn.gatewayDatabaseIndex != gatewayDbIndex) continue
            val devices = database.getDeviceGroups(conn.gatewayDatabaseIndex,conn.accountDatabaseIndex)
            for (device in devices) {
                // Every entry read, kept or not, is tagged with its gateway's remote flag.
                device.setGatewayRemote(gatewayRemote)
                // End points are compared as bytes, so an argument of 261 matches an entry whose
                // endPoint byte is 5.
                if (endPoint1 != 0 && device.endPoint == endPoint1.toByte() || endPoint2 != 0 && device.endPoint == endPoint2.toByte()) {
                    if (isDevices && device.isDevice) list.add(device)
                    if (isGroups && device.isGroup) list.add(device)
                    continue
                }
                // Entries not matching an end point are only skipped when both end points are set
                if (endPoint1 != 0 && endPoint2 != 0) continue
                if (isDevices && device.isDevice) list.add(device)
                if (isGroups && device.isGroup) list.add(device)
            }
        }
        return list
    }

    /**
     * Removes the entry from both maps before closing it; an unknown MAC does nothing.
     */
    fun removeGateway(mac: ByteArray) {
        val key = ByteUtils.bytesToSpacedHex(mac)
        val conn = gatewayConnectionMap.remove(key)
        if (conn != null) {
            gatewayByIndex.remove(conn.gatewayDatabaseIndex)
            conn.close()
        }
    }

    fun containsGateway(mac: ByteArray): Boolean {
        return hasGateway(ByteUtils.bytesToSpacedHex(mac))
    }

    fun getGatewayByIndex(index: Int): GatewayConnection? {
        return gatewayByIndex[index]
    }

    fun getGateway(mac: ByteArray): GatewayConnection? {
        val key = ByteUtils.bytesToSpacedHex(mac)
        return gatewayConnectionMap[key]
    }

    private fun hasGateway(key: String): Boolean {
        return gatewayConnectionMap.containsKey(key)
    }

    /**
     * Connections are keyed by the MAC as spaced hex. A MAC that is already registered is ignored,
     * so the existing connection, its config and its remote flag stay as they are. A new connection
     * is also indexed by its database index and started immediately.
     */
    fun addGateway(mac: ByteArray, gateway: GatewayConfig, isRemote: Boolean) {
        val key = ByteUtils.bytesToSpacedHex(mac)
        logMessage("key --- $key")
        if (!hasGateway(key)) {
            val gc = GatewayConnection(key, gateway, isRemote)
            gatewayConnectionMap[key] = gc
            // If another gateway already holds this database index, its entry in gatewayByIndex is
            // overwritten.
            gatewayByIndex[gateway.databaseIndex] = gc
            gc.start()
        }
    }

    /**
     * The first receiver registered for a MAC is kept and started; later ones for the same MAC are
     * neither stored nor run.
     */
    fun addRemoteRecConnection(mac: ByteArray, remoteRecConnection: RemoteReceiveThread) {
        val key = ByteUtils.bytesToSpacedHex(mac)
        if (!remoteRecConnectionMap.containsKey(key)) {
            remoteRecConnectionMap[key] = remoteRecConnection
            executeAsync(remoteRecConnection)
        }
    }

    /**
     * Checks send queues, not sockets: the result is true only when every connection's send queue
     * is empty, and also true when no gateway is registered.
     */
    val allConnected: Boolean
        get() {
            var allConnected = true
            for (gc in gatewayConnectionMap.values) {
                if (!gc.isSendQueueEmpty()) allConnected = false
            }
            return allConnected
        }

    /**
     * Unlike disconnectAll, remote receivers are left running.
     */
    fun clearGateways() {
        for (conn in gatewayConnectionMap.values) conn.close()
        gatewayConnectionMap.clear()
        gatewayByIndex.clear()
    }

    fun sendBroadcast(packet: BasePacket) {
        broadcastSender?.enqueue(packet)
    }

    private fun logMessage(message: String) {
        Log.i("Manager", message)
    }

    fun setGatewayEnabled(mac: ByteArray, enabled: Boolean) {
        val key = ByteUtils.bytesToSpacedHex(mac)
        // An unknown MAC is ignored.
        gatewayConnectionMap[key]?.isReady = enabled
    }

    fun startRemoteServer(address: InetAddress, port: Int) {
        // The "gateway.host" setting, when given, replaces the cloud host.
        val host = MyApplication.hostSetting?.let { InetAddress.getByName(it) } ?: address
        // A cloud port in the setting is the send target; the socket then binds any free local port.
        val cloudPort = MyApplication.cloudPortSetting
        // InetAddress.getByName may do a name lookup here and throws if the host cannot be
        // resolved. With a cloud port of 9000 and port 58890 the thread gets target 9000 and local
        // port 0; without the setting both are 58890.
        remoteServer = OtaThread(packetQueue, host, cloudPort ?: port, if (cloudPort != null) 0 else port)
        // Before startWorkers the executor is null, so the thread is created but never run.
        cachedExecutor?.execute(remoteServer!!)
    }

    fun stopRemoteServer() {
        // Only clears the thread's running flag; the reference is kept.
        if (remoteServer != null) remoteServer!!.setRunning(false)
    }

    /**
     * Connections, remote receivers and the remote server are stopped first. shutdown() does not
     * interrupt running tasks, so the long-running workers end only if they watch their own stop
     * flags.
     */
    fun shutdownExecutors() {
        disconnectAll()
        stopRemoteServer()
        if (fixedExecutor != null) {
            fixedExecutor!!.shutdown()
        }
        if (cachedExecutor != null) {
            cachedExecutor!!.shutdown()
        }
    }

    /**
     * The address is parsed before the null check, so an invalid string throws even when no
     * broadcast sender exists.
     */
    fun sendBroadcastTo(broadcastIp: String) {
        val ipAddress = InetAddress.getByName(broadcastIp)
        if (broadcastSender != null) {
            broadcastSender!!.setAddress(ipAddress)
        }
    }

    fun refreshAllGateways() {
        for (gc in gatewayConnectionMap.values) {
            gc.stopTimer()
        }
    }

    /**
     * A MAC that is not registered is ignored and the packet is dropped.
     */
    fun sendToGateway(mac: ByteArray, packet: BasePacket, persistent: Boolean) {
        val key = ByteUtils.bytesToSpacedHex(mac)
        if (gatewayConnectionMap.containsKey(key)) {
            val gc = gatewayConnectionMap[key]
            gc!!.sendPacket(packet)
        }
    }

    /**
     * Mode 1 sets scene state 1 with a schedule timer of 300, mode 2 sets state 2 with 600; any
     * other mode changes nothing.
     */
    fun setGatewayMode(mode: Int) {
        for (gateway in gatewayConnectionMap.values) {
            if (mode == 1) {
                gateway.sceneState = 1
                gateway.startScheduleTimer(300)
            }
            if (mode == 2) {
                gateway.sceneState = 2
                gateway.startScheduleTimer(600)
            }
        }
    }

    /**
     * The same credentials are written to every registered connection.
     */
    fun setAccountCredentials(accountName: ByteArray, accountPassword: ByteArray) {
        for (gateway in gatewayConnectionMap.values) {
            gateway.setAccountName(accountName)
            gateway.setAccountPassword(accountPassword)
        }
    }

    /**
     * Decodes the first iterated connection's account name as UTF-8 and passes it through trimNul;
     * with no connections the unknown string resource is returned.
     */
    fun getAccountName(context: Context): String {
        if (gatewayConnectionMap.isEmpty()) {
            return context.getString(R.string.unknown)
        }
        for (gateway in gatewayConnectionMap.values) {
            val accountName = ByteUtils.trimNul(String(gateway.accountName, Charsets.UTF_8))
            return accountName
        }
        return context.getString(R.string.unknown)
    }

    fun resumeGateways() {
        for (gateway in gatewayConnectionMap.values) {
            gateway.clearScenePackets()
        }
    }

    fun updateAllGateways(state: Boolean) {
        for (conn in gatewayConnectionMap.values) conn.endPointMode = state
    }

    /**
     * Connections are closed and remote receivers told to stop before all three maps are cleared;
     * the remote server is stopped separately by stopRemoteServer.
     */
    fun disconnectAll() {
        for (conn in gatewayConnectionMap.values) {
            conn.close()
        }
        for (remoteConnection in remoteRecConnectionMap.values) {
            remoteConnection.setRunning(false)
        }
        gatewayConnectionMap.clear()
        gatewayByIndex.clear()

        remoteRecConnectionMap.clear()
    }

    /**
     * With isRemote true, the default, remote connections are skipped; pass false to reach them
     * too. The lambda builds a packet from each connection's config, and returning null skips that
     * gateway.
     */
    fun sendPacketsTo(getPacketExpression: (GatewayConfig, GatewayConnection) -> BasePacket?, sendAll: Boolean = false, isRemote: Boolean=true) {
        for (conn in gatewayConnectionMap.values) {
            if(conn.isRemote && isRemote)  continue
            val gi = conn.gatewayInfo
            val packet = getPacketExpression(gi, conn)
            if (packet != null) {
                conn.sendPacket(packet)
            }
        }
    }

    companion object {
        /**
         * Synchronized lazy init, so concurrent first callers of getInstance all receive the same
         * manager.
         */
        private val managerLazy: Lazy<GatewayManager> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            GatewayManager()
        }

        @JvmStatic
        fun getInstance(): GatewayManager = managerLazy.value
    }
}
