/*
 * Runs one sender thread per gateway connection. It drains a locked queue of packets, encrypts
 * each with AesCipher and sends it over UDP, or hands OTA packets to GatewayManager, resending
 * until a reply clears the packet's pending key or its retries run out. Callers enqueue through
 * sendPacket or sendOta, and remote connections wrap non-OTA packets in a RelayRequest first.
 * Reply handling calls removePending to clear the key and get back the original request. A
 * schedule timer feeds scene packets from a second queue into the send queue at a fixed period.
 * The connection also holds the gateway details, the current account and a password map per
 * account name.
 */
package com.branotro.ilightsinv2.connection

import android.util.Log
import com.branotro.ilightsinv2.application.MyApplication
import com.branotro.ilightsinv2.device.Gateway
import com.branotro.ilightsinv2.device.GatewayConfig
import com.branotro.ilightsinv2.protocol.AbstractGatewayPacket
import com.branotro.ilightsinv2.protocol.BasePacket
import com.branotro.ilightsinv2.protocol.GatewayParamsPacket
import com.branotro.ilightsinv2.command.CommandPacket
import com.branotro.ilightsinv2.command2.ByteValuePacket
import com.branotro.ilightsinv2.protocol.sensor.RelayRequest
import com.branotro.ilightsinv2.util.AesCipher
import com.branotro.ilightsinv2.util.ByteBuffers
import com.branotro.ilightsinv2.util.Counter
import com.branotro.ilightsinv2.util.ByteUtils
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

/**
 * 保存网关连接的重要信息
 */
class GatewayConnection(
    //蓝牙Mac地址，不一定是网关的Mac !!
    mac: String,
    gateway: GatewayConfig,
    t: Boolean
) : Thread() {

    /**
     * 蓝牙Mac 地址，一般不是网关的 Mac
     */
    var mac: String = mac

    /**
     * 网关的详细信息
     */
    var gatewayInfo: GatewayConfig = gateway

    /**
     * 当前网关的子账号，默认为 ByteBuffers.emptyEntry
     */
    var account: Gateway = ByteBuffers.emptyEntry

    /**
     * 网关的 IP 地址（网络地址，如果是本地UDP则是 255.255.255.255，也可以是远程的域名地址）
     */
    private var ipAddress: InetAddress = InetAddress.getByName("255.255.255.255")

    /**
     * UDP通讯端口
     */
    private var port = 58888
    var ackCount = 0
    var retryLimit = 0
    var syncStep = 0
    var syncIndex = 0
    var syncTotal = 0
    var loadedCount = 0
    var expectedCount = 0

    /**
     * 标识网关是否在 ENDPOINT 模式
     */
    var endPointMode = false

    /**
     * 标识各个连接的运行状态
     */
    var isRunning: Boolean = true

    /**
     * 场景发送计时器
     */
    private var scheduleTimer: Timer? = null
    /**
     * Created at the start of run, so close must not be called before the thread has started.
     */
    private lateinit var udpSocket: DatagramSocket
    private val application: MyApplication by lazy {
        MyApplication.getInstance()
    }
    /**
     * Command-order bytes of sent packets still waiting for a reply; guarded by commandLock.
     */
    @Volatile
    private var pendingCommandOrders: HashSet<Byte?> = HashSet()
    /**
     * Device-address keys of waiting packets flagged isNoCommandOrder; guarded by
     * deviceAddressLock.
     */
    @Volatile
    private var pendingDeviceAddresses: HashSet<Int?> = HashSet()
    // The request behind each pending command order, handed back by removePending.
    private val pendingRequests: HashMap<Byte?, BasePacket> = HashMap()
    /**
     * Outbound packets consumed only by run; every access goes through queueLock.
     */
    @Volatile
    private var sendQueue: LinkedList<BasePacket?> = LinkedList()

    private val commandLock = Any()
    private val deviceAddressLock = Any()
    private val queueLock = Any()

    // 内置 Account 密码表
    private val accountPasswordMap: HashMap<String?, ByteArray?> by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        // Keys are names passed through formatAccountKey, so both stores and lookups must go
        // through that method to match.
        HashMap()
    }

    /**
     * 是否是远程连接
     *
     */
    var isRemote: Boolean

    init {
        pendingCommandOrders = HashSet()
        pendingDeviceAddresses = HashSet()
        accountPasswordMap.clear()
        isRunning = true
        // Reads the SSID only when the application has none stored, so the log below can compare
        // it with the gateway's SSID.
        if (application.wifiSsid == "") {
            application.readWifiSsid()
        }

        this.isRemote = t
        log(
            "Gateway SSID " + gateway.ssid + " <==> Current SSID " + application.wifiSsid
                    + "  " + isRemote
        )
    }

    /**
     * Removes and returns the head of the send queue, or null when it is empty; the emptiness
     * check and the pop share one lock, so no other thread can empty the queue in between.
     */
    private fun pollPacket(): BasePacket? {
        synchronized(queueLock) {
            if (sendQueue.isEmpty()) {
                return null
            }
            try {
                return sendQueue.pop()
            } catch (e: Exception) {
                return null
            }
        }
    }

    private val isQueueEmpty: Boolean
        get() {
            synchronized(queueLock) {
                return sendQueue.isEmpty()
            }
        }

    /**
     * Gives InetAddress.toString() text, falling back to the broadcast literal if that text is
     * empty.
     */
    val ipAddressText: String
        get() {
            val address = ipAddress.toString()
            if (address.isEmpty()) {
                return "255.255.255.255"
            }
            return address
        }

    var sceneUpdate: Int
        get() = gatewayInfo.sceneUpdate
        set(sceneUpdate) {
            gatewayInfo.sceneUpdate = sceneUpdate
        }

    var timerUpdate: Int
        get() = gatewayInfo.timerUpdate
        set(timerUpdate) {
            gatewayInfo.timerUpdate = timerUpdate
        }

    /**
     * Decodes the account name with the platform charset, trims it with trimNul and compares it
     * case-sensitively with "Admin".
     */
    val isAdmin: Boolean
        get() {
            val accountName = this.accountName
            val acc = String(accountName)
            return ByteUtils.trimNul(acc) == "Admin"
        }

    /**
     * 检测连接是否在线
     *
     */
    var isOnline: Boolean = false

    /**
     * 是否就绪
     */
    var isReady: Boolean = false

    /**
     * 此连接是否暂停
     */
    var isPaused: Boolean = false

    /**
     * Reads the version little-endian, unlike the stm32 and cc2538 versions below, which are read
     * big-endian.
     */
    val hasBluetooth: Boolean
        // 蓝牙版本号大于 0 表示有蓝牙
        get() = ByteUtils.bytesToIntLittleEndian(gatewayInfo.bluetoothVersion) > 0

    fun isSendQueueEmpty(): Boolean {
        synchronized(queueLock) {
            return sendQueue.isEmpty()
        }
    }

    /** True while a sent request still waits for its reply (or its last retry). */
    fun isAwaitingReply(): Boolean {
        // Each set is checked under its own lock in turn, so the answer is not one atomic snapshot
        // of both sets.
        synchronized(commandLock) { if (pendingCommandOrders.isNotEmpty()) return true }
        synchronized(deviceAddressLock) { return pendingDeviceAddresses.isNotEmpty() }
    }

    /**
     * Cancels and purges the timer, then clears the field so startScheduleTimer can create a new
     * one.
     */
    fun stopTimer() {
        if (scheduleTimer != null) {
            scheduleTimer!!.cancel()
            scheduleTimer!!.purge()
            scheduleTimer = null
        }
        log("timer stop 。。。。")
    }

    var bindUpdate: Int
        get() = gatewayInfo.bindUpdate
        set(bindUpdate) {
            gatewayInfo.bindUpdate = bindUpdate
        }

    var deviceUpdate: Int
        get() = gatewayInfo.deviceUpdate
        set(deviceUpdate) {
            gatewayInfo.deviceUpdate = deviceUpdate
        }

    var groupUpdate: Int
        get() = gatewayInfo.groupUpdate
        set(groupUpdate) {
            gatewayInfo.groupUpdate = groupUpdate
        }

    var areaUpdate: Int
        get() = gatewayInfo.areaUpdate
        set(areaUpdate) {
            gatewayInfo.areaUpdate = areaUpdate
        }

    override fun run() {
        super.run()
        // Bound to a free local port; the remote receive thread reads replies from this same
        // socket.
        udpSocket = DatagramSocket()

        // Remote connections use the ip1 host and gatewayInfo.port and register a receive thread
        // with the manager. Local connections use ipAddress and localPort, falling back to 58888
        // when localPort is 0. The "gateway.host" setting, when given, replaces either host.
        if (isRemote) {
            // The host comes from the NUL-trimmed ip1 bytes unless hostSetting is set; the lookup
            // may block on DNS inside this thread.
            ipAddress = InetAddress.getByName(
                MyApplication.hostSetting ?: ByteUtils.trimNul(
                    String(
                        gatewayInfo.ip1
                    )
                )
            )
            port = gatewayInfo.port
            // Shares the socket, so replies to remote sends arrive on the port they were sent
            // from; registered under the gateway MAC.
            val receiveThread: RemoteReceiveThread = RemoteReceiveThread(
                udpSocket,
                GatewayManager.getInstance().packetQueue
            )
            GatewayManager.getInstance().addRemoteRecConnection(gatewayInfo.macAddress, receiveThread)
        } else {
            ipAddress = InetAddress.getByName(MyApplication.hostSetting ?: gatewayInfo.ipAddress)
            if (gatewayInfo.localPort == 0) {
                port = 58888
            } else {
                port = gatewayInfo.localPort
            }
        }

        log(
            "网关 " + String(gatewayInfo.gatewayName) + " 地址 " + ByteUtils.trimNul(
                String(gatewayInfo.ip1)
            ) + " : " + gatewayInfo.port
        )

        // Ends only when close sets isRunning to false; the queue is checked every 10 ms while
        // idle.
        while (this.isRunning) {
            while (!this.isQueueEmpty) {
                val packet = this.pollPacket()
                if (null != packet) {
                    // Handles one packet until it is answered, dropped or exhausted. Example with
                    // retryCount 3 and overTimeMillis 500: it sends (count 2), waits in 10 ms
                    // steps, resends after 500 ms (count 1), resends again (count 0), and after
                    // one more 500 ms with no reply it calls onRetryExhausted. That makes three
                    // sends in all.
                    while (true) {
                        if (this.shouldResend(packet)) {
                            // drop 报文
                            if (packet.isDrop) {
                                PacketHandleHelper.onDropped(this, packet)
                                break
                            }

                            // 判断重传超时
                            val currentTime: Long = System.currentTimeMillis()
                            // First pass: the timestamp is set and, when a reply is expected, the
                            // key is registered before the send so a fast reply can clear it.
                            if (packet.sendTimeStamp == 0L) {
                                packet.sendTimeStamp = currentTime
                                if (!packet.isNoDataReturn) {
                                    // 非无回报文，加入待确认集合
                                    this.addPending(packet)
                                }
                            } else {
                                // The key is gone because removePending saw a reply, or because
                                // the packet expects no reply. A packet expecting no reply
                                // therefore leaves on its second pass after a single send.
                                if (!this.isPending(packet)) {
                                    break
                                }
                                // Still inside the reply window, so the loop polls again without
                                // sending.
                                if (currentTime - packet.sendTimeStamp <= packet.overTimeMillis) {
                                    Thread.sleep(10)
                                    continue
                                }
                                packet.sendTimeStamp = currentTime
                                if (packet.retryCount <= 0) {
                                    log("=============================================")
                                    log("   网关:" + gatewayNameText + " 数据包发送失败！已丢弃  " + packet.javaClass.getSimpleName())
                                    log("=============================================")
                                    PacketHandleHelper.onRetryExhausted(
                                        this@GatewayConnection,
                                        packet
                                    )
                                    // Clears the key so isAwaitingReply can turn false and later
                                    // packets with the same key are not seen as pending.
                                    this.removeFromPending(packet)
                                    break
                                }
                            }

                            // 重传
                            val encodePacket: ByteArray =
                                AesCipher.encryptQuietly(packet.packetData)

                            // The manager receives the packet object itself, not the encrypted
                            // bytes.
                            if (packet.isOTA) {
                                GatewayManager.getInstance().sendRemotePacket(packet)
                                log(
                                    "网关 " + ByteUtils.trimNul(
                                        String(
                                            gatewayInfo.gatewayName
                                        )
                                    ) + "#" + mac.replace(" ", "") + " " + ipAddress.toString()
                                            + ": 发送了 OTA " + packet.javaClass.getSimpleName() + " 剩余重发" + packet.retryCount + "次 => "
                                )
                            } else if (isRemote) {
                                // Send errors are swallowed, so the attempt still uses up one
                                // retry.
                                try {
                                    udpSocket.send(
                                        DatagramPacket(
                                            encodePacket, encodePacket.size,
                                            ipAddress, port
                                        )
                                    )
                                } catch (e: Exception) {
                                }
                                log(
                                    "网关 " + ByteUtils.trimNul(
                                        String(
                                            gatewayInfo.gatewayName
                                        )
                                    ) + "#" + mac.replace(" ", "") + " " + ipAddress.toString()
                                            + ":" + port + " 发送了远程 " + packet.javaClass.getSimpleName() + " 剩余重发" + packet.retryCount + "次 => "
                                )
                            } else {
                                try {
                                    udpSocket.send(
                                        DatagramPacket(
                                            encodePacket, encodePacket.size,
                                            ipAddress, port
                                        )
                                    )
                                } catch (e: Exception) {
                                    log("socket 异常")
                                }
                                log(
                                    "网关 " + ByteUtils.trimNul(
                                        String(
                                            gatewayInfo.gatewayName
                                        )
                                    ) + "#" + mac.replace(" ", "") + " " + ipAddress.toString()
                                            + ":" + port + " 发送了 " + packet.javaClass.getSimpleName() + " 剩余重发" + packet.retryCount + "次 => "
                                )
                            }


                            // Counts every attempt on every route, OTA included.
                            packet.retryCount--
                            continue
                        }
                        // Reached when retries are used up and no key is pending.
                        break
                    }

                    // Gap between packets: 50 ms outside endpoint mode. In endpoint mode only
                    // CommandPackets wait, 1000 ms when the channel is 0xFF and 50 ms otherwise.
                    // An exception during this sleep, such as an interrupt, ends the thread.
                    try {
                        if (!this.endPointMode) {
                            sleep(50)
                        } else if (packet is CommandPacket) {
                            if (packet.channel == 0xFF.toByte()) {
                                log("endPoint " + packet.channel)
                                sleep(1000)
                            } else {
                                sleep(50)
                            }
                        }
                    } catch (e1: Exception) {
                        return
                    }
                }
            }
            sleep(10)
        }
    }


    //从 gatewayInfo 获取 ========
    val gatewayDatabaseIndex: Int
        get() = gatewayInfo.databaseIndex

    val macAddressBytes: ByteArray
        get() = gatewayInfo.macAddress

    /**
     * Gateway name decoded and passed through trimNul.
     */
    val gatewayNameText: String
        get() = ByteUtils.trimNul(String(gatewayInfo.gatewayName))

    val stm32Version: Int
        get() = ByteUtils.bytesToIntBigEndian(gatewayInfo.stm32Version)

    val cc2538Version: Int
        get() = ByteUtils.bytesToIntBigEndian(gatewayInfo.cc2538Version)

    // 从 account 获取 ================
    val accountDatabaseIndex: Int
        get() = account.databaseIndex

    val accountName: ByteArray
        get() = account.name

    val accountNum: Byte
        get() = account.num

    val accountPassword: ByteArray
        get() = account.password

    fun setCc2538Version(cc2538Version: ByteArray) {
        gatewayInfo.cc2538Version = cc2538Version
    }

    /**
     * Turns an account name into its map key by decoding the bytes and applying trimNul.
     */
    private fun formatAccountKey(accountName: ByteArray): String {
        return ByteUtils.trimNul(String(accountName))
    }

    /**
     * Null when no password was stored for that name.
     */
    fun getPasswordFor(accountName: ByteArray): ByteArray? {
        return accountPasswordMap.get(formatAccountKey(accountName))
    }

    fun getPasswordOrDefault(accountName: ByteArray, defaultPassword: ByteArray): ByteArray {
        val password = this.getPasswordFor(accountName)
        return password ?: defaultPassword
    }

    fun setPasswordFor(accountName: ByteArray, password: ByteArray) {
        accountPasswordMap.put(formatAccountKey(accountName), password)
    }

    fun setAccountDatabaseIndex(index: Int) {
        account.databaseIndex = index
    }

    fun setAccountName(name: ByteArray) {
        account.name = name
    }

    /**
     * Copies fields in place into the existing gatewayInfo, so the update counters and
     * databaseIndex keep their values. Arrays are assigned by reference. Address and port changes
     * do not move a connection whose run has already resolved its target.
     */
    fun updateGatewayInfo(g: GatewayConfig) {
        gatewayInfo.gatewayType = g.gatewayType
        gatewayInfo.macAddress = g.macAddress
        gatewayInfo.localPort = g.localPort
        gatewayInfo.useless3 = g.useless3
        gatewayInfo.useless4 = g.useless4
        gatewayInfo.gatewayName = g.gatewayName
        gatewayInfo.stm32Version = g.stm32Version
        gatewayInfo.cc2538Version = g.cc2538Version
        gatewayInfo.bluetoothVersion = g.bluetoothVersion
        gatewayInfo.wirelessVersion = g.wirelessVersion
        gatewayInfo.port = g.port
        gatewayInfo.domainAndIPList = g.domainAndIPList
        gatewayInfo.ipAddress = g.ipAddress
        gatewayInfo.ssid = g.ssid
    }

    fun setAccountPassword(password: ByteArray) {
        account.password = password
    }


    private val sequenceGenerator: Counter = Counter()
    fun nextSequence(): Byte {
        return sequenceGenerator.next()
    }

    // 待确认的Packet。当 Packet 从 sendQueue 拿出来首次发送时：
    // 如果不是无回报文，则保存控制字或者设备地址到 Set
    // 当收到确认的Packet时，从 Set 中移除相应的控制字或者设备地址

    private fun removeFromPending(packet: BasePacket?) {
        // Picks the key the same way addPending did, so the matching set entry is removed.
        if (packet!!.isNoCommandOrder) {
            synchronized(deviceAddressLock) {
                pendingDeviceAddresses.remove(packet.packetDeviceAddressID)
            }
        } else {
            synchronized(commandLock) {
                pendingCommandOrders.remove(packet.getCommandOrder())
                pendingRequests.remove(packet.getCommandOrder())
            }
        }
    }

    /**
     * Clearing the sets and the queue ends run's inner loops: the current packet stops being
     * pending and nothing is left to poll. With isRunning false, the outer loop then exits.
     */
    fun close() {
        udpSocket.close()

        pendingCommandOrders.clear()
        pendingDeviceAddresses.clear()
        synchronized(commandLock) { pendingRequests.clear() }
        sendQueue.clear()
        accountPasswordMap.clear()
        this.isRunning = false
    }

    private fun log(msg: String) {
        Log.i("ConnectionItem", msg)
    }

    /**
     * When set to 2, pollScenePacket stops the schedule timer once the scene queue is empty and
     * resets this back to 1.
     */
    var sceneState: Int = 1

    /**
     * 开启场景计时器
     *
     */
    fun startScheduleTimer(time: Long) {
        // The first task runs after 1000 ms, then every time ms, and each run moves at most one
        // scene packet to the tail of the send queue. Example: with time 200 and five scene
        // packets, they are queued at about 1.0, 1.2, 1.4, 1.6 and 1.8 s.
        scheduleTimer = Timer()
        val scenePacketTask = object : TimerTask() {
            override fun run() {
                val packet = this@GatewayConnection.pollScenePacket()
                if (null != packet) {
                    synchronized(queueLock) {
                        sendQueue.add(packet)
                    }
                }
            }
        }
        scheduleTimer?.schedule(scenePacketTask, 1000, time)
    }

    @Volatile
    var scenePacketQueue: LinkedList<BasePacket?> = LinkedList()
    private val sceneQueueLock = Any()


    /**
     * Called from the timer task. When the queue is empty and sceneState is 2, it cancels the
     * timer from inside its own task, which Timer allows.
     */
    fun pollScenePacket(): BasePacket? {
        synchronized(sceneQueueLock) {
            if (scenePacketQueue.isNotEmpty()) {
                try {
                    return scenePacketQueue.pop()
                } catch (e: Exception) {
                    return null
                }
            } else {
                if (sceneState == 2) {
                    scheduleTimer?.cancel()
                    scheduleTimer = null
                    sceneState = 1
                    log("Scene timer stop 。。。。")
                }
            }
        }
        return null
    }

    /**
     * Applies the same filter and relay wrapping as sendPacket, but never drops queued commands
     * and always appends.
     */
    fun enqueueScenePacket(packet: BasePacket) {
        if (packet is GatewayParamsPacket || packet is AbstractGatewayPacket) {
            return
        }
        var p = packet
        if (isRemote && !packet.isOTA) {
            // The wrapper copies the inner packet's reply, retry and timeout settings and is given
            // its command device address, so run treats it like the inner packet.
            val r: BasePacket = RelayRequest.create(this, macAddressBytes, packet)
                .setIsNoDataReturn(packet.isNoDataReturn)
                .setPacketRetryCount(packet.retryCount)
                .setPacketOverTimeMillis(packet.overTimeMillis)
                .setIsNoCommandOrder(packet.getCommandDeviceAddress())
            p = r
        }
        synchronized(sceneQueueLock) {
            scenePacketQueue.add(p)
        }
    }

    fun clearScenePackets() {
        synchronized(sceneQueueLock) { scenePacketQueue.clear() }
    }

    /**
     * 丢弃发送队列中值不为 0 的 ByteValuePacket
     *
     */
    fun dropSceneStatusPackets() {
        // Flags queued ByteValuePackets whose value is nonzero; they stay in the queue until run
        // reaches them and reports them through onDropped. Zero-valued ones are still sent.
        synchronized(queueLock) {
            for (packet in sendQueue) {
                if (packet is ByteValuePacket) {
                    if (packet.value.toInt() != 0) {
                        packet.isDrop = true
                    }
                }

            }
        }
    }

    /**
     * Keys by device address when the packet is flagged isNoCommandOrder, otherwise by command
     * order. For a repeated command order the set keeps one entry and the map keeps the newest
     * request.
     */
    private fun addPending(packet: BasePacket?) {
        if (packet!!.isNoCommandOrder) {
            synchronized(deviceAddressLock) {
                pendingDeviceAddresses.add(
                    packet.packetDeviceAddressID
                )
            }
        } else {
            synchronized(commandLock) {
                pendingCommandOrders.add(
                    packet.getCommandOrder()
                )
                pendingRequests[packet.getCommandOrder()] = packet
            }
        }
    }

    /**
     * True while retries remain or the packet's command order or device key is still pending. The
     * sets are read here without their locks.
     */
    private fun shouldResend(packet: BasePacket?): Boolean {
        return packet!!.retryCount > 0 || pendingCommandOrders.contains(packet.getCommandOrder()) || pendingDeviceAddresses.contains(
            packet.packetDeviceAddressID
        )
    }

    /**
     * Returns the request the reply's command order was pending for, or null when none was.
     */
    fun removePending(packet: BasePacket): BasePacket? {
        synchronized(deviceAddressLock) {
            // An acknowledgement clears both kinds of key, because the reply does not say which
            // one was registered. The device key is derived from commandDeviceAddress high byte
            // first, the same way as packetDeviceAddressID.
            val pair: Int = ByteUtils.bytesToShort(packet.getCommandDeviceAddress())
            pendingDeviceAddresses.remove(pair)
        }
        synchronized(commandLock) {
            pendingCommandOrders.remove(packet.getCommandOrder())
            return pendingRequests.remove(packet.getCommandOrder())
        }
    }

    /**
     * Uses the same key choice as addPending.
     */
    private fun isPending(packet: BasePacket?): Boolean {
        if (packet!!.isNoCommandOrder) {
            synchronized(deviceAddressLock) { return pendingDeviceAddresses.contains(packet.packetDeviceAddressID) }
        }
        synchronized(commandLock) { return pendingCommandOrders.contains(packet!!.getCommandOrder()) }
    }

    /**
     * 把报文加入发送缓冲区，isPriority 为 true 时加入队首
     *
     */
    fun sendPacket(packet: BasePacket, isPriority: Boolean = false) {
        // Gateway parameter packets are discarded here without any notice.
        if (packet is GatewayParamsPacket || packet is AbstractGatewayPacket) {
            return
        }
        var p = packet
        // A remote connection sends through a RelayRequest addressed by the gateway MAC; OTA
        // packets skip this wrapping because run routes them through GatewayManager.
        if (isRemote && !packet.isOTA) {
            val r: BasePacket = RelayRequest.create(this, macAddressBytes, packet)
                .setIsNoDataReturn(packet.isNoDataReturn)
                .setPacketRetryCount(packet.retryCount)
                .setPacketOverTimeMillis(packet.overTimeMillis)
                .setIsNoCommandOrder(packet.getCommandDeviceAddress())
            p = r
        }
        synchronized(queueLock) {
            // In endpoint mode a new CommandPacket flags every CommandPacket already queued for
            // dropping, so only the newest command goes out.
            if (this.endPointMode && packet is CommandPacket) {
                for (pp in sendQueue) {
                    if (pp is CommandPacket) {
                        pp.isDrop = true
                    }
                }
            }
            // A priority packet is taken next by run, but only after the packet currently being
            // handled finishes.
            if (isPriority) {
                sendQueue.addFirst(p)
            } else {
                sendQueue.add(p)
            }
        }
    }

    /**
     * 把报文标记为 OTA 包后加入发送缓冲区
     *
     */
    fun sendOta(packet: BasePacket, isPriority: Boolean = false) {
        // Changes the caller's packet, so the flag must be set before sendPacket checks isOTA.
        packet.isOTA = true
        this.sendPacket(packet, isPriority = isPriority)
    }
}
