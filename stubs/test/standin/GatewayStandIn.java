/*
 * A plain stand-in for the gateway device, for runs and tests on 127.0.0.1.
 * It is not the device's firmware. It uses only the JDK. Every byte layout comes from the app's
 * own code: util/AesCipher.java (cipher), protocol/PacketBuilder + ActionPacket (request frame),
 * protocol/GatewayParamsPacket (reply header), packet/GatewayInfoPacket, packet/ReservedPacket,
 * packet/StatusPacket, DeviceInfoPacket3, GroupDevicePacket, ConfigPacket, StatusPacket2,
 * SceneListPacket, AreaDevicesPacket and StatusPacket3 (reply contents). All state is kept in memory, and each
 * answer is computed from the request and that state.
 * It is also the relay (remote) server it advertises: a protocol/sensor/RelayRequest (0x10 frame,
 * code 0x20) sent to that port carries a request frame, which is answered as above, back to the
 * sender's address.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GatewayStandIn {
    public static final int DEFAULT_LISTEN_PORT = 58907;
    public static final int DEFAULT_REPLY_PORT = 58888;
    public static final int MAX_REPLY = 1024;

    // Request frame (ActionPacket / PacketBuilder): type, name 24, password 16, code, length BE, seq, payload, sum.
    static final int REQ_NAME = 1, REQ_PWD = 25, REQ_CODE = 41, REQ_LEN = 42, REQ_SEQ = 44, REQ_PAYLOAD = 45;
    static final int REQ_MIN = 46;
    // Request types (BasePacket.overTimeMillis) and the reply types ResolveThread accepts.
    static final byte REQ_GATEWAY = 0x01, REQ_DEVICE = 0x04;
    static final byte RSP_GATEWAY = 0x06, RSP_DEVICE = 0x08;
    // Command codes: PasswordChange.create (discovery) and LoginRequest.
    static final byte CMD_DISCOVERY = 0x78, CMD_LOGIN = 0x50;
    // Sync queries (QueryDeviceListPacket, QueryGroupPacket, QueryVersionPacket, StatusQuery,
    // GatewayLogin, MacBind) and the own-password change (PasswordChangePacket).
    static final byte CMD_DEVICE_LIST = 0x1D, CMD_GROUP_LIST = 0x17, CMD_VERSION = 0x22, CMD_STATUS = 0x13,
            CMD_ACCOUNT_DATA = 0x31, CMD_MAC_BIND = 0x79, CMD_PASSWORD = 0x32;
    // Codes of the set commands whose record layouts answer the account query (0x31):
    // SetAccountPacket (account list) and AreaConfigPacket (an area and its members).
    static final byte REC_ACCOUNTS = 0x30, REC_AREA = 0x1F;
    // Permit join (ByteValuePacket: seconds, 0 = close); devices that join are announced under the same code.
    static final byte CMD_SCAN = (byte) 0x90;
    // Set commands whose records the stand-in keeps: SetDeviceOrGroupDataPacket, SetGroupPacket,
    // SceneBindPacket, SetAccountPacket, SetScenePacket, AreaConfigPacket, TimerSet (type 0x01),
    // and SetChannelPacket (type 0x04).
    static final byte SET_DEVICE = 0x14, SET_GROUP = 0x2A, SET_BIND = 0x25, SET_ACCOUNT = 0x30, SET_SCENE = 0x1A,
            SET_AREA = 0x1F, SET_TIMER = 0x10, SET_CHANNEL = (byte) 0x92;
    // Status of a refused set command (one content byte); a stored record is answered with its record.
    static final byte SET_REFUSED = 0x01;
    // Gateway settings: SetGatewayNamePacket, DeviceListQuery (PAN/channel), SetChannelPacket,
    // QueryStatusPacket (self-test), DeviceInfoRequest (reset); CommandPacket's ZigBee command codes
    // (local 1, remote 4) and the clusters it sends to all devices (address 0xFFFD).
    static final byte CMD_SET_NAME = 0x71, CMD_NETWORK = (byte) 0x93,
            CMD_SELF_TEST = (byte) 0xE2, CMD_RESET = (byte) 0xE1, CMD_ZIGBEE_LOCAL = 0x01, CMD_ZIGBEE_REMOTE = 0x04;
    static final int CLUSTER_GROUPS = 0x0004, CLUSTER_ON_OFF = 0x0006, CLUSTER_PRIVATE = 0xFFEE;
    static final byte REQ_RELAY = 0x10, CMD_RELAY = 0x20;
    static final int RELAY_MIN = 52, RELAY_CODE = 47, RELAY_LEN = 48, RELAY_PAYLOAD = 51;
    static final String FACTORY_NAME = "StandIn Gateway";
    static final int FACTORY_CHANNEL = 15;
    // Areas: ModeSettingPacket deletes an area (type 0x01); CommandPacket's local ZigBee
    // code (type 0x04) with on/off and level clusters to a group address (end point 0xFF).
    static final byte DEL_AREA = 0x21, GROUP_ZIGBEE = 0x01;
    static final int GROUP_END_POINT = 0xFF, GROUP_ON_OFF = 0x0006, GROUP_LEVEL = 0x0008;
    // Scenes and timers: SceneTrigger (0x2B), DeleteScenePacket (0x1C) and
    // GatewayIdentityPacket (delete timer, 0x12), all type 0x01 with the number first.
    static final byte CMD_SCENE_TRIGGER = 0x2B, DEL_SCENE = 0x1C, DEL_TIMER = 0x12;
    static final int PAGE = 70;   // members per page, as GroupEditActivity and the list parsers page them
    // Login failure codes read by LoginActivity.onPasswordErrorEvent.
    static final byte LOGIN_WRONG_PASSWORD = (byte) 0xFE, LOGIN_NO_ACCOUNT = (byte) 0xFF;

    // Same key (placeholder, all zero), IV and mode as util/AesCipher.java.
    private static final byte[] KEY = new byte[16];
    private static final byte[] IV = {0x7F, 0x01, 0x02, (byte) 0xF8, 0x04, 'V', 0x06, 0x07,
            0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 'm', 0x0F};

    /** An account as the gateway holds it. Admin is number 1 and sub-accounts are 2..11 (DatabaseHelper.nextAccountNum). */
    public static final class Account {
        public final int num;
        public final String name;
        public volatile String password;
        public volatile int permission;
        /** Devices and groups the account may use, by (address, end point), as SetAccountPacket writes them. */
        public final List<int[]> members = new ArrayList<>();
        Account(int num, String name, String password) { this.num = num; this.name = name; this.password = password; }
    }

    /** A device or group record, as SetDeviceOrGroupDataPacket writes it (groups have end point 0xFF). */
    public static final class Device {
        public final int num, address, endPoint, profileId, deviceId;
        public volatile String name;
        public final byte[] mac;
        public volatile boolean on;
        // Device edit: firmware identity answered to cluster 0x0019, the save-state flag
        // (ops 0x32/0x33), private attributes of cluster 0xFFEE by id, bindings, identify seconds.
        public volatile int factoryId, firmwareId, version, saveState;
        /** Power rating in W (cluster 0x0019 attribute 0x00FE, asked by the energy report). */
        public volatile int powerRating;
        public final Map<Integer, Integer> attributes = new LinkedHashMap<>();
        public final List<int[]> bindings = new ArrayList<>();
        public volatile int identifySeconds;
        /** Level cluster value (0..254) a group command set; 0 until one does. */
        public volatile int level;
        // Light control: colour temperature (mired), colour x/y (0..65279), the three
        // channels of a wall switch (or the levels of a two- or three-channel light, 255 off) and the
        // last curtain code (3 open, 2 stop, 1 close).
        public volatile int colorTemp, colorX, colorY, curtain;
        public final byte[] channels = new byte[3];
        // Light sensor: lux the sensor measures (test setup) and the settings LuxConfigCommand writes.
        public volatile int lux, luxOn, luxOff, luxWarm, luxCold, luxKeep;
        // Plain light sensor: the keep lux (or, in the mode form, the mode) SetKeepLuxTimeCommand writes; its time is luxKeep.
        public volatile int keepLux, keepLuxMode;
        // Microwave sensor as SetSensorConfigCommand sets it: automatic brightness; top brightness
        // (AD value in automatic mode, else level), centre and minimum level, hold times, distance.
        public volatile boolean microwaveAuto;
        public volatile int microwaveMax, microwaveCenter, microwaveMin, microwaveMaxKeep, microwaveCenterKeep, microwaveDistance;
        Device(int num, int address, int endPoint, String name, int profileId, int deviceId, byte[] mac) {
            this.num = num; this.address = address; this.endPoint = endPoint; this.name = name;
            this.profileId = profileId; this.deviceId = deviceId; this.mac = mac;
        }
    }

    /** A group's members by (address, end point), under its number and group address (SetGroupPacket). */
    public static final class Group {
        public final int num, address;
        public final List<int[]> members = new ArrayList<>();
        Group(int num, int address) { this.num = num; this.address = address; }
    }

    /** An area of one account (AreaConfigPacket): number, name and members by (address, end point). */
    public static final class Area {
        public final int accountNum, num;
        public volatile String name;
        public final List<int[]> members = new ArrayList<>();
        Area(int accountNum, int num, String name) { this.accountNum = accountNum; this.num = num; this.name = name; }
    }

    /** A binding (SceneBindPacket): its number and the 18-byte record as written. */
    public static final class Binding {
        public final int num;
        public final byte[] record;
        Binding(int num, byte[] record) { this.num = num; this.record = record; }
    }

    /** A scene (SetScenePacket): number, name and 14-byte entries (active, address 2, end point, state 10). */
    public static final class Scene {
        public final int num;
        public volatile String name;
        public final List<byte[]> entries = new ArrayList<>();
        Scene(int num, String name) { this.num = num; this.name = name; }
    }

    /** A timer (TimerSet): number, name, flag, the 6 schedule bytes and 23-byte device entries. */
    public static final class Timer {
        public final int num;
        public volatile String name;
        public volatile byte flag;
        public volatile byte[] schedule = new byte[6];
        public final List<byte[]> entries = new ArrayList<>();
        Timer(int num, String name) { this.num = num; this.name = name; }
    }

    private final int listenPort;
    private final int replyPort;
    private final byte[] mac;
    private volatile String name = FACTORY_NAME;
    private final int serverPort;                      // remote-server (relay) port advertised in discovery (content 52..53)
    private final String serverAddress = "127.0.0.1";

    // State: the accounts the gateway holds, by name.
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    // Devices and group records by number, groups' members, and areas.
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Area> areas = new ArrayList<>();
    private final List<Binding> bindings = new ArrayList<>();
    private final List<Scene> scenes = new ArrayList<>();
    private final List<Timer> timers = new ArrayList<>();
    /** Groups: group addresses each device (address << 8 | end point) belongs to, by Groups-cluster add/remove. */
    private final Map<Integer, java.util.Set<Integer>> deviceGroups = new LinkedHashMap<>();
    /** Private attributes (cluster 0xFFEE, by id) written to each group address. */
    private final Map<Integer, Map<Integer, Integer>> groupAttributes = new LinkedHashMap<>();
    /** Most device and group records the gateway holds; a new record beyond it is refused. */
    public volatile int maxDevices = 255;
    /** Device edit: when set, device deletes (0x16) get no answer and the device stays. */
    public volatile boolean ignoreDeletes;
    /** Login requests received so far, for tests. */
    public volatile int logins;
    private volatile byte[] clock = null;   // 6 time bytes last set by a login (Y2kTimeEncoder layout)
    // Settings the app writes: colour-temperature range index and device power rating / 10
    // (SetGatewayNamePacket), PAN id and channel (SetChannelPacket), private attributes (cluster 0xFFEE).
    public volatile int colorRange = 0, powerTenths = 1, panId, channel = FACTORY_CHANNEL;
    private final Map<Integer, Integer> attributes = new LinkedHashMap<>();
    /** Self-tests run, device-list uploads sent and requests answered through the relay so far. */
    public volatile int selfTests, uploads, relayed;
    private DatagramSocket relaySocket;
    private Thread relayReceiver;
    // Where replies of the request being answered go when it came through the relay.
    private final ThreadLocal<InetSocketAddress> relayTo = new ThreadLocal<>();
    // Devices a test placed in range that have not been announced yet, and the open joining window.
    private final List<Device> inRange = new ArrayList<>();
    private long joinUntil;
    private int joinAccountNum;
    private byte joinSeq;
    /** Seconds of each permit-join request received (0 = close), for tests. */
    public final List<Integer> joinRequests = java.util.Collections.synchronizedList(new ArrayList<>());

    private DatagramSocket socket;
    private Thread receiver;
    private volatile boolean running;

    public GatewayStandIn(int listenPort, int replyPort) {
        this(listenPort, replyPort, false);
    }

    /** empty: a new gateway, with only the Admin account (no devices, groups or areas). */
    public GatewayStandIn(int listenPort, int replyPort, boolean empty) {
        this.listenPort = listenPort;
        this.replyPort = replyPort;
        // Locally administered MAC that carries the listen port, so two stand-ins differ.
        this.mac = new byte[]{0x02, 0x53, 0x49, 0x47, (byte) (listenPort >> 8), (byte) listenPort};
        this.serverPort = listenPort + 193;            // 59100 for the default port
        factoryState();
        if (empty) return;
        // Starting state: two dimmable lights (HA profile 0x0104, device 0x0101), a group record
        // (number 3, group address 0x0003) holding both as group 1, and an area of Admin holding both.
        devices.put(1, new Device(1, 0x0001, 1, "Light 1", 0x0104, 0x0101, lightMac(1)));
        devices.put(2, new Device(2, 0x0002, 1, "Light 2", 0x0104, 0x0101, lightMac(2)));
        devices.put(3, new Device(3, 0x0003, 0xFF, "Group 1", 0x0104, 0x0101, new byte[8]));
        Group g = new Group(1, 0x0003);
        g.members.add(new int[]{0x0001, 1});
        g.members.add(new int[]{0x0002, 1});
        groups.add(g);
        Area a = new Area(1, 1, "Living room");
        a.members.add(new int[]{0x0001, 1});
        a.members.add(new int[]{0x0002, 1});
        areas.add(a);
        deviceGroups.put(0x0101, new java.util.HashSet<>(List.of(0x0003)));
        deviceGroups.put(0x0201, new java.util.HashSet<>(List.of(0x0003)));
    }

    /** A gateway out of the box, or after a reset: account Admin / 00000000 only, an empty network, default settings. */
    private synchronized void factoryState() {
        accounts.clear();
        clearNetwork();
        attributes.clear();
        name = FACTORY_NAME;
        colorRange = 0;
        powerTenths = 1;
        panId = ((mac[4] & 0xFF) << 8) | (mac[5] & 0xFF);
        channel = FACTORY_CHANNEL;
        addAccount("Admin", "00000000");
    }

    private byte[] lightMac(int n) {
        return new byte[]{0x00, 0x12, 0x4B, 0x00, mac[4], mac[5], 0x00, (byte) n};
    }

    public synchronized List<Device> getDevices() { return new ArrayList<>(devices.values()); }
    public synchronized List<Group> getGroups() { return new ArrayList<>(groups); }
    public synchronized List<Area> getAreas() { return new ArrayList<>(areas); }
    public synchronized List<Binding> getBindings() { return new ArrayList<>(bindings); }
    public synchronized List<Scene> getScenes() { return new ArrayList<>(scenes); }
    public synchronized List<Timer> getTimers() { return new ArrayList<>(timers); }
    public synchronized Integer getAttribute(int id) { return attributes.get(id); }
    public String getGatewayName() { return name; }

    /** Test setup: the gateway's network holds no devices, groups, areas, bindings, scenes or timers. */
    public synchronized void clearNetwork() {
        devices.clear();
        groups.clear();
        areas.clear();
        bindings.clear();
        scenes.clear();
        timers.clear();
    }

    public String getName() { return name; }
    public int getListenPort() { return listenPort; }

    /** Adds an account, or changes its password if it exists. Returns its number, or 0 when all 11 are taken. */
    public synchronized int addAccount(String accountName, String password) {
        Account a = accounts.get(accountName);
        if (a != null) { a.password = password; return a.num; }
        int num = accounts.isEmpty() ? 1 : 0;
        for (int i = 2; num == 0 && i <= 11; i++) {
            final int n = i;
            if (accounts.values().stream().noneMatch(x -> x.num == n)) num = n;
        }
        if (num == 0) return 0;
        accounts.put(accountName, new Account(num, accountName, password));
        return num;
    }

    public synchronized Account getAccount(String accountName) { return accounts.get(accountName); }

    public synchronized void start() throws java.io.IOException {
        if (running) return;
        socket = new DatagramSocket(null);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), listenPort));
        running = true;
        receiver = new Thread(this::receiveLoop, "GatewayStandIn-" + listenPort);
        receiver.setDaemon(true);
        receiver.start();
        relaySocket = new DatagramSocket(null);
        relaySocket.bind(new InetSocketAddress(InetAddress.getByName(serverAddress), serverPort));
        relayReceiver = new Thread(this::relayLoop, "GatewayStandInRelay-" + serverPort);
        relayReceiver.setDaemon(true);
        relayReceiver.start();
    }

    public synchronized void stop() {
        running = false;
        if (socket != null) socket.close();
        if (relaySocket != null) relaySocket.close();
        if (receiver != null) {
            try { receiver.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        if (relayReceiver != null) {
            try { relayReceiver.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] plain = crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(p.getData(), p.getLength()));
                byte[] reply = handle(plain);
                if (reply != null) send(reply);
            } catch (Exception e) {
                if (running) System.err.println("[standin] " + e);
            }
        }
    }

    /** The relay server: unwraps each relayed request, answers it and sends the replies back to its sender. */
    private void relayLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                relaySocket.receive(p);
                byte[] inner = relayed(crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(p.getData(), p.getLength())));
                if (inner == null) continue;
                relayed++;
                relayTo.set((InetSocketAddress) p.getSocketAddress());
                try {
                    byte[] reply = handle(inner);
                    if (reply != null) send(reply);
                } finally {
                    relayTo.remove();
                }
            } catch (Exception e) {
                if (running) System.err.println("[standin relay] " + e);
            }
        }
    }

    /** The request frame inside a RelayRequest (0x10, MAC 1..6, code 0x20 at 47, length BE 48..49, frame at 51), or null. */
    private byte[] relayed(byte[] f) {
        if (f.length < RELAY_MIN || !sumOk(f) || f[0] != REQ_RELAY || f[RELAY_CODE] != CMD_RELAY) return null;
        if (!Arrays.equals(Arrays.copyOfRange(f, 1, 7), mac)) return null;
        int n = ((f[RELAY_LEN] & 0xFF) << 8) | (f[RELAY_LEN + 1] & 0xFF);
        if (RELAY_PAYLOAD + n + 1 != f.length) return null;
        return Arrays.copyOfRange(f, RELAY_PAYLOAD, RELAY_PAYLOAD + n);
    }

    private void send(byte[] plain) throws Exception {
        if (plain.length > MAX_REPLY) throw new IllegalStateException("reply over " + MAX_REPLY + " bytes");
        byte[] enc = crypt(Cipher.ENCRYPT_MODE, plain);
        InetSocketAddress to = relayTo.get();
        if (to != null) relaySocket.send(new DatagramPacket(enc, enc.length, to));
        else socket.send(new DatagramPacket(enc, enc.length, InetAddress.getByName("127.0.0.1"), replyPort));
    }

    /** Answers one decrypted request frame; returns the plaintext reply, or null for none. */
    private byte[] handle(byte[] req) {
        if (req == null || req.length < REQ_MIN || !sumOk(req)) return null;
        byte type = req[0];
        if (type != REQ_GATEWAY && type != REQ_DEVICE) return null;   // 0x10 frames belong to the remote server
        byte code = req[REQ_CODE];
        byte seq = req[REQ_SEQ];
        String accName = text(req, REQ_NAME, 24);
        String accPwd = text(req, REQ_PWD, 16);
        byte[] payload = Arrays.copyOfRange(req, REQ_PAYLOAD, req.length - 1);
        byte rspType = type == REQ_DEVICE ? RSP_DEVICE : RSP_GATEWAY;
        Account acc = getAccount(accName);
        int accNum = acc == null ? 0 : acc.num;
        if (type == REQ_GATEWAY && code == CMD_DISCOVERY) {
            if (acc == null || !acc.password.equals(accPwd)) return null;   // answers only an account it holds
            return reply(rspType, accNum, code, seq, discoveryContent(code));
        }
        if (type == REQ_GATEWAY && isSyncOrPassword(code)) {
            if (acc == null || !acc.password.equals(accPwd)) return null;   // unknown credentials: no answer
            return answer(acc, code, seq, payload);
        }
        if (type == REQ_GATEWAY && code == CMD_SCAN && acc != null && acc.password.equals(accPwd)) return permitJoin(acc, seq, payload);
        if (type == REQ_GATEWAY && code == CMD_LOGIN) {
            logins++;
            if (acc == null) return reply(rspType, 0, code, seq, new byte[]{LOGIN_NO_ACCOUNT});
            if (!acc.password.equals(accPwd)) return reply(rspType, accNum, code, seq, new byte[]{LOGIN_WRONG_PASSWORD});
            if (payload.length >= 6) clock = Arrays.copyOf(payload, 6);   // the app sets the gateway's time
            return reply(rspType, accNum, code, seq, currentClock());
        }
        boolean holder = acc != null && acc.password.equals(accPwd);
        if (holder && type == REQ_GATEWAY && code == DEL_AREA) return deleteArea(acc, seq, payload);
        if (holder && type == REQ_GATEWAY && code == DEL_ACCOUNT) return deleteAccount(acc, seq, payload);
        if (holder && type == REQ_GATEWAY && code == SET_PERMISSION) return setPermission(acc, seq, payload);
        if (holder && type == REQ_GATEWAY && code == CMD_SCENE_TRIGGER) return triggerScene(acc, seq, payload);
        if (holder && type == REQ_GATEWAY && code == DEL_SCENE) return deleteScene(acc, seq, payload);
        if (holder && type == REQ_GATEWAY && code == DEL_TIMER) return deleteTimer(acc, seq, payload);
        if (holder && type == REQ_DEVICE && code == GROUP_ZIGBEE && isGroupCommand(payload)) { groupCommand(payload); return null; }
        if (acc != null && acc.password.equals(accPwd) && isGroupRequest(type, code, payload)) return groupRequest(accNum, type, code, seq, payload);
        if ((type == REQ_GATEWAY && isSet(code)) || (type == REQ_DEVICE && code == SET_CHANNEL)) {
            if (acc == null || !acc.password.equals(accPwd)) return null;   // unknown credentials: no answer
            byte[] content = set(acc, code, payload);
            if (content != null) return reply(rspType, accNum, code, seq, content);
        }
        boolean known = acc != null && acc.password.equals(accPwd);
        if (known && type == REQ_GATEWAY && code == CMD_SET_NAME) return setName(acc, seq, payload);
        if (known && type == REQ_DEVICE && code == CMD_NETWORK) return network(acc, seq);
        if (known && type == REQ_GATEWAY && code == CMD_SELF_TEST) return selfTest(acc, seq);
        if (known && type == REQ_GATEWAY && code == CMD_RESET) return reset(acc, seq);
        if (known && isFirmware(type, code)) return firmware(accNum, type, code, seq, payload);
        if (known && isDeviceEdit(type, code)) {
            byte[] answer = deviceEdit(accNum, type, code, seq, payload);
            if (answer != null || code != CMD_ZCL) return answer;   // other ZigBee commands: below
        }
        if (known && type == REQ_DEVICE && code == CMD_KEEP_LUX) return keepLux(payload);
        if (known && type == REQ_DEVICE && isLightCommand(payload)) return lightCommand(accNum, code, seq, payload);
        if (known && type == REQ_DEVICE && code == CMD_LUX_READ) return luxRead(accNum, code, seq, payload);
        if (known && type == REQ_DEVICE && (code == CMD_MICROWAVE_READ || code == CMD_SENSOR_CONFIG)) return microwave(accNum, code, seq, payload);
        if (known && type == REQ_DEVICE && (code == CMD_ZIGBEE_LOCAL || code == CMD_ZIGBEE_REMOTE)) return zigbee(acc, code, seq, payload);
        // Any other request: the smallest reply GatewayParamsPacket accepts, echoing code and sequence.
        return reply(rspType, accNum, code, seq, new byte[0]);
    }

    static boolean isSyncOrPassword(byte code) {
        return code == CMD_DEVICE_LIST || code == CMD_GROUP_LIST || code == CMD_VERSION || code == CMD_STATUS
                || code == CMD_ACCOUNT_DATA || code == CMD_MAC_BIND || code == CMD_PASSWORD;
    }

    static boolean isSet(byte code) {
        return code == SET_DEVICE || code == SET_GROUP || code == SET_BIND || code == SET_ACCOUNT
                || code == SET_SCENE || code == SET_AREA || code == SET_TIMER;
    }

    /**
     * Stores what a set command writes and returns the reply content built from the stored state
     * (the record as the matching list parser reads it), or {SET_REFUSED}; null for a payload too
     * short to read.
     */
    private synchronized byte[] set(Account acc, byte code, byte[] payload) {
        switch (code) {
            case SET_CHANNEL: return setChannel(payload);
            case SET_DEVICE: return setDevice(payload);
            case SET_GROUP: return setGroup(payload);
            case SET_BIND: return setBinding(payload);
            case SET_ACCOUNT: return setAccount(acc, payload);
            case SET_SCENE: return setScene(payload);
            case SET_AREA: return setArea(acc, payload);
            case SET_TIMER: return setTimer(payload);
            default: return null;
        }
    }

    /**
     * SetChannelPacket: PAN id 2, channel; a zero PAN id keeps the gateway's own. Answered with
     * NetworkPacket: PAN id 2, channel.
     */
    private byte[] setChannel(byte[] p) {
        if (p.length < 3) return null;
        int pan = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
        if (pan != 0) panId = pan;
        channel = p[2] & 0xFF;
        return new byte[]{(byte) (panId >> 8), (byte) panId, (byte) channel};
    }

    /** SetDeviceOrGroupDataPacket: the 49-byte record (as DeviceInfoPacket3), stored under its number. */
    private byte[] setDevice(byte[] p) {
        if (p.length < 49) return null;
        int num = u16(p, 0);
        Device d = devices.get(num);
        if (d != null && d.address == u16(p, 2) && d.endPoint == (p[4] & 0xFF)) {
            d.name = text(p, 5, 24);                  // the same device: renamed, its state kept
            return deviceRecord(d);
        }
        if (d == null && devices.size() >= maxDevices) return new byte[]{SET_REFUSED};
        d = new Device(num, u16(p, 2), p[4] & 0xFF, text(p, 5, 24), u16(p, 29), u16(p, 31),
                Arrays.copyOfRange(p, 41, 49));
        d.factoryId = u16(p, 33);
        d.firmwareId = u16(p, 35);
        d.version = ((p[37] & 0xFF) << 24) | ((p[38] & 0xFF) << 16) | ((p[39] & 0xFF) << 8) | (p[40] & 0xFF);
        devices.put(num, d);
        return deviceRecord(d);
    }

    /** SetGroupPacket: number, group address 2, total 2, page, count, members; page 1 replaces the members. */
    private byte[] setGroup(byte[] p) {
        if (p.length < 7) return null;
        int num = p[0] & 0xFF, address = u16(p, 1), page = p[5] & 0x7F;
        Group g = null;
        for (Group x : groups) if (x.num == num) g = x;
        if (g == null || g.address != address) {
            groups.remove(g);
            g = new Group(num, address);
            groups.add(g);
        }
        if (page <= 1) g.members.clear();
        g.members.addAll(members(p, 7, p[6] & 0xFF));
        return page(new byte[]{(byte) num, (byte) (address >> 8), (byte) address}, g.members, page);
    }

    /** SceneBindPacket: the 18-byte binding record, stored under its number and answered as stored. */
    private byte[] setBinding(byte[] p) {
        if (p.length < 18) return null;
        int num = p[0] & 0xFF;
        bindings.removeIf(b -> b.num == num);
        Binding b = new Binding(num, Arrays.copyOf(p, 18));
        bindings.add(b);
        return b.record.clone();
    }

    /**
     * SetAccountPacket: number, name 24, and in the full form password 16, permission, total 2,
     * page, count, members. Answered with the account list (SceneListPacket), as the account query.
     */
    private byte[] setAccount(Account caller, byte[] p) {
        if (p.length < 25 || caller.num != 1) return p.length < 25 ? null : new byte[]{SET_REFUSED};
        int num = p[0] & 0xFF;
        String accountName = text(p, 1, 24);
        Account a = null;
        for (Account x : accounts.values()) if (x.num == num) a = x;
        String password = p.length >= 41 ? text(p, 25, 16) : a != null ? a.password : "";
        if (a == null || !a.name.equals(accountName)) {
            if (a != null) accounts.remove(a.name);
            Account b = new Account(num, accountName, password);
            if (a != null) { b.permission = a.permission; b.members.addAll(a.members); }
            a = b;
            accounts.put(accountName, a);
        }
        a.password = password;
        if (p.length >= 46) {
            a.permission = p[41] & 0xFF;
            if ((p[44] & 0x7F) <= 1) a.members.clear();
            a.members.addAll(members(p, 46, p[45] & 0xFF));
        }
        return accountList(caller);
    }

    /** SetScenePacket: number, name 24, and in the full form count and 14-byte entries. Answered as SceneDataPacket. */
    private byte[] setScene(byte[] p) {
        if (p.length < 25) return null;
        int num = p[0] & 0xFF;
        Scene sc = null;
        for (Scene x : scenes) if (x.num == num) sc = x;
        if (sc == null) { sc = new Scene(num, ""); scenes.add(sc); }
        sc.name = text(p, 1, 24);
        if (p.length >= 26) {
            sc.entries.clear();
            for (int i = 0; i < (p[25] & 0xFF) && 26 + 14 * (i + 1) <= p.length; i++)
                sc.entries.add(Arrays.copyOfRange(p, 26 + 14 * i, 26 + 14 * (i + 1)));
        }
        return sceneRecord(sc);
    }

    /** A scene as SceneDataPacket reads it: number, name 24, count, 14-byte entries. */
    private static byte[] sceneRecord(Scene sc) {
        byte[] c = new byte[26 + 14 * sc.entries.size()];
        c[0] = (byte) sc.num;
        put(c, 1, sc.name.getBytes(StandardCharsets.UTF_8), 24);
        c[25] = (byte) sc.entries.size();
        for (int i = 0; i < sc.entries.size(); i++) System.arraycopy(sc.entries.get(i), 0, c, 26 + 14 * i, 14);
        return c;
    }

    /**
     * AreaConfigPacket: number, name 24, and in the full form total 2, page, count, members, for the
     * caller's account; page 1 replaces the members. Answered as AreaDevicesPacket.
     */
    private byte[] setArea(Account acc, byte[] p) {
        if (p.length < 25) return null;
        int num = p[0] & 0xFF;
        Area a = null;
        for (Area x : areas) if (x.accountNum == acc.num && x.num == num) a = x;
        if (a == null) { a = new Area(acc.num, num, ""); areas.add(a); }
        a.name = text(p, 1, 24);
        int page = 1;
        if (p.length >= 29) {
            page = p[27] & 0x7F;
            if (page <= 1) a.members.clear();
            a.members.addAll(members(p, 29, p[28] & 0xFF));
        }
        byte[] head = new byte[25];
        head[0] = (byte) num;
        put(head, 1, a.name.getBytes(StandardCharsets.UTF_8), 24);
        return page(head, a.members, page);
    }

    /** ModeSettingPacket: the caller's area of this number is deleted; answered with the number (BytePacket). */
    private synchronized byte[] deleteArea(Account acc, byte seq, byte[] p) {
        if (p.length < 1) return null;
        int num = p[0] & 0xFF;
        areas.removeIf(a -> a.accountNum == acc.num && a.num == num);
        return reply(RSP_GATEWAY, acc.num, DEL_AREA, seq, new byte[]{(byte) num});
    }

    /**
     * SceneTrigger: scene number, flag. Each entry of the scene (active, address 2, end point,
     * state 10) takes effect: a device, or each member of a group (end point 0xFF), is switched on
     * at level state[1], or off when it is 0; a timer entry (active 2) enables the timer of number
     * state[2] when state[1] is not 0, else disables it. Answered with the number, or {SET_REFUSED}
     * for an unknown scene.
     */
    private synchronized byte[] triggerScene(Account acc, byte seq, byte[] p) {
        if (p.length < 1) return null;
        int num = p[0] & 0xFF;
        Scene sc = null;
        for (Scene x : scenes) if (x.num == num) sc = x;
        if (sc == null) return reply(RSP_GATEWAY, acc.num, CMD_SCENE_TRIGGER, seq, new byte[]{SET_REFUSED});
        for (byte[] e : sc.entries) {
            int level = e[5] & 0xFF;
            if (e[0] == 2) {
                for (Timer t : timers) if (t.num == (e[6] & 0xFF)) t.flag = (byte) (level != 0 ? 1 : 0);
                continue;
            }
            List<int[]> targets = new ArrayList<>();
            int address = u16(e, 1), endPoint = e[3] & 0xFF;
            targets.add(new int[]{address, endPoint});
            if (endPoint == GROUP_END_POINT) for (Group g : groups) if (g.address == address) targets.addAll(g.members);
            for (int[] t : targets) {
                for (Device d : devices.values()) {
                    if (d.address != t[0] || d.endPoint != t[1]) continue;
                    d.on = level != 0;
                    if (level != 0) d.level = level;
                }
            }
        }
        return reply(RSP_GATEWAY, acc.num, CMD_SCENE_TRIGGER, seq, new byte[]{(byte) num});
    }

    /**
     * The account query's scene and timer records, under the codes of the commands that write them:
     * each scene as SetScenePacket's answer, each timer as TimerSet's answers, a page of 10 devices
     * (total, page, count) a frame.
     */
    private List<byte[]> sceneAndTimerRecords(int accNum, byte seq) {
        List<byte[]> frames = new ArrayList<>();
        for (Scene sc : scenes) frames.add(reply(RSP_GATEWAY, accNum, SET_SCENE, seq, sceneRecord(sc)));
        for (Timer t : timers) {
            int pages = Math.max(1, (t.entries.size() + 9) / 10);
            for (int page = 1; page <= pages; page++) {
                int from = (page - 1) * 10;
                frames.add(reply(RSP_GATEWAY, accNum, SET_TIMER, seq, timerPage(t, page, from, Math.min(10, t.entries.size() - from))));
            }
        }
        return frames;
    }

    /** DeleteScenePacket: the scene of this number is deleted; answered with the number (BytePacket). */
    private synchronized byte[] deleteScene(Account acc, byte seq, byte[] p) {
        if (p.length < 1) return null;
        int num = p[0] & 0xFF;
        scenes.removeIf(x -> x.num == num);
        return reply(RSP_GATEWAY, acc.num, DEL_SCENE, seq, new byte[]{(byte) num});
    }

    /** GatewayIdentityPacket: the timer of this number is deleted; answered with the number (BytePacket). */
    private synchronized byte[] deleteTimer(Account acc, byte seq, byte[] p) {
        if (p.length < 1) return null;
        int num = p[0] & 0xFF;
        timers.removeIf(x -> x.num == num);
        return reply(RSP_GATEWAY, acc.num, DEL_TIMER, seq, new byte[]{(byte) num});
    }

    /** An on/off or level CommandPacket to a group: address 2, end point 0xFF, cluster 2, then the cluster's arguments. */
    private static boolean isGroupCommand(byte[] p) {
        return p.length >= 6 && u16(p, 0) != BROADCAST && (p[2] & 0xFF) == GROUP_END_POINT
                && (u16(p, 3) == GROUP_ON_OFF || u16(p, 3) == GROUP_LEVEL);
    }

    /**
     * Sets the lights in the addressed group (no reply): on/off takes argument 1 or 0 (at 5), level
     * the level after the five argument bytes and the length (at 11). A read of on/off (flags 00 01, as
     * the area list reads a group's row) sets nothing.
     */
    private synchronized void groupCommand(byte[] p) {
        int address = u16(p, 0), cluster = u16(p, 3);
        boolean read = p.length > 7 && p[6] == 0 && p[7] == 1;
        for (Group g : groups) {
            if (g.address != address) continue;
            for (int[] m : g.members) {
                for (Device d : devices.values()) {
                    if (d.address != m[0] || d.endPoint != m[1]) continue;
                    if (cluster == GROUP_ON_OFF && !read) d.on = p[5] == 1;
                    else if (cluster == GROUP_LEVEL && p.length >= 12) d.level = p[11] & 0xFF;
                }
            }
        }
    }

    /**
     * TimerSet: number, name 24, and in the full form flag, repeat type, repeat cycle, start h/m,
     * end h/m, total, page, count and 23-byte entries (pages of 10); page 1 replaces the entries;
     * or number, name 24, flag. Answered as TimerPacket with the page just written.
     */
    private byte[] setTimer(byte[] p) {
        if (p.length < 25) return null;
        int num = p[0] & 0xFF;
        Timer t = null;
        for (Timer x : timers) if (x.num == num) t = x;
        if (t == null) { t = new Timer(num, ""); timers.add(t); }
        t.name = text(p, 1, 24);
        if (p.length >= 26) t.flag = p[25];
        int page = 1, from = 0, count = t.entries.size();
        if (p.length >= 35) {
            t.schedule = Arrays.copyOfRange(p, 26, 32);
            page = p[33] & 0xFF;
            if (page <= 1) t.entries.clear();
            from = t.entries.size();
            for (int i = 0; i < (p[34] & 0xFF) && 35 + 23 * (i + 1) <= p.length; i++)
                t.entries.add(Arrays.copyOfRange(p, 35 + 23 * i, 35 + 23 * (i + 1)));
            count = t.entries.size() - from;
        }
        return timerPage(t, page, from, count);
    }

    /** A timer page as TimerPacket reads it: number, name 24, flag, schedule 6, total, page, count, entries from. */
    private static byte[] timerPage(Timer t, int page, int from, int count) {
        byte[] c = new byte[35 + 23 * count];
        c[0] = (byte) t.num;
        put(c, 1, t.name.getBytes(StandardCharsets.UTF_8), 24);
        c[25] = t.flag;
        System.arraycopy(t.schedule, 0, c, 26, 6);
        c[32] = (byte) t.entries.size();
        c[33] = (byte) page;
        c[34] = (byte) count;
        for (int i = 0; i < count; i++) System.arraycopy(t.entries.get(from + i), 0, c, 35 + 23 * i, 23);
        return c;
    }

    /** count members (address 2, end point) from offset off. */
    private static List<int[]> members(byte[] p, int off, int count) {
        List<int[]> out = new ArrayList<>();
        for (int i = 0; i < count && off + 3 * (i + 1) <= p.length; i++)
            out.add(new int[]{u16(p, off + 3 * i), p[off + 3 * i + 2] & 0xFF});
        return out;
    }

    /** Page number page (1-based) of the members, as pages() lays it out, or the last page. */
    private static byte[] page(byte[] head, List<int[]> members, int page) {
        List<byte[]> all = pages(head, members);
        return all.get(Math.max(0, Math.min(page, all.size()) - 1));
    }

    static int u16(byte[] b, int off) { return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF); }

    /**
     * Answers a sync query or a password change of a logged-in account from the state; a query may
     * be answered by several frames, all echoing its sequence. Returns the last frame; the others
     * are sent here.
     */
    private synchronized byte[] answer(Account acc, byte code, byte seq, byte[] payload) {
        List<byte[]> frames = new ArrayList<>();
        switch (code) {
            case CMD_DEVICE_LIST:
                for (Device d : devices.values()) frames.add(reply(RSP_GATEWAY, acc.num, code, seq, deviceRecord(d)));
                break;
            case CMD_GROUP_LIST:
                for (Group g : groups) {
                    for (byte[] page : pages(new byte[]{(byte) g.num, (byte) (g.address >> 8), (byte) g.address}, g.members))
                        frames.add(reply(RSP_GATEWAY, acc.num, code, seq, page));
                }
                break;
            case CMD_VERSION:
                frames.add(reply(RSP_GATEWAY, acc.num, code, seq, versionContent()));
                break;
            case CMD_STATUS: {
                byte[] c = new byte[26];                      // StatusPacket2: status, name 24, mode
                put(c, 1, name.getBytes(StandardCharsets.US_ASCII), 24);
                c[25] = 1;                                    // mode 1: scene packets every 300 ms
                frames.add(reply(RSP_GATEWAY, acc.num, code, seq, c));
                break;
            }
            case CMD_ACCOUNT_DATA: {
                int num = payload.length > 0 ? payload[0] : acc.num;
                if (num != acc.num && acc.num != 1) break;    // only Admin may read another account
                frames.add(reply(RSP_GATEWAY, num, REC_ACCOUNTS, seq, accountList(acc)));
                for (Area a : areas) {
                    if (a.accountNum != num) continue;
                    byte[] head = new byte[25];
                    head[0] = (byte) a.num;
                    put(head, 1, a.name.getBytes(StandardCharsets.UTF_8), 24);
                    for (byte[] page : pages(head, a.members)) frames.add(reply(RSP_GATEWAY, num, REC_AREA, seq, page));
                }
                if (num == acc.num) frames.addAll(sceneAndTimerRecords(num, seq));
                break;
            }
            case CMD_PASSWORD: {
                // Payload: account number, new password (16, NUL-padded). Admin may change any account.
                if (payload.length < 17) break;
                int num = payload[0];
                if (num != acc.num && acc.num != 1) break;
                for (Account a : accounts.values()) {
                    if (a.num == num) a.password = text(payload, 1, 16);
                }
                frames.add(reply(RSP_GATEWAY, acc.num, code, seq, new byte[0]));
                break;
            }
            default:
                break;
        }
        if (frames.isEmpty()) return reply(RSP_GATEWAY, acc.num, code, seq, new byte[0]);
        try {
            for (int i = 0; i < frames.size() - 1; i++) send(frames.get(i));
        } catch (Exception e) {
            System.err.println("[standin] " + e);
        }
        return frames.get(frames.size() - 1);
    }

    /**
     * SetGatewayNamePacket: 01 00 00 00, range, name 24, and the power rating / 10 when the app sends
     * one. The gateway keeps them and acks.
     */
    private synchronized byte[] setName(Account acc, byte seq, byte[] payload) {
        if (payload.length < 29) return null;
        colorRange = payload[4] & 0xFF;
        name = text(payload, 5, 24);
        if (payload.length > 29) powerTenths = payload[29] & 0xFF;
        return reply(RSP_GATEWAY, acc.num, CMD_SET_NAME, seq, new byte[0]);
    }

    /** NetworkPacket: PAN id BE, channel, electricity-meter state. */
    private byte[] network(Account acc, byte seq) {
        return reply(RSP_DEVICE, acc.num, CMD_NETWORK, seq,
                new byte[]{(byte) (panId >> 8), (byte) panId, (byte) channel, 0});
    }

    private byte[] selfTest(Account acc, byte seq) {
        selfTests++;
        return reply(RSP_GATEWAY, acc.num, CMD_SELF_TEST, seq, new byte[0]);
    }

    /** DeviceInfoRequest: acked, then the gateway is back in its factory state. */
    private synchronized byte[] reset(Account acc, byte seq) {
        byte[] ack = reply(RSP_GATEWAY, acc.num, CMD_RESET, seq, new byte[0]);
        factoryState();
        return ack;
    }

    /**
     * A CommandPacket: address 2, end point, cluster 2, then the cluster's arguments. To all devices
     * (0xFFFD): on/off (argument 1 or 0), Groups "remove all" (command type 4), and on the private
     * cluster "send the device list" (16) or an attribute write (2; attribute LE at 11..12, value at 14).
     */
    private synchronized byte[] zigbee(Account acc, byte code, byte seq, byte[] payload) {
        if (payload.length < 6) return null;
        boolean all = payload[0] == (byte) 0xFF && payload[1] == (byte) 0xFD;
        int address = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        int cluster = ((payload[3] & 0xFF) << 8) | (payload[4] & 0xFF);
        if (cluster == CLUSTER_ON_OFF) {
            for (Device d : devices.values()) {
                if (d.endPoint != 0xFF && (all || d.address == address)) d.on = payload[5] == 1;
            }
        } else if (cluster == CLUSTER_GROUPS && all && payload[5] == 4) {
            groups.clear();
            deviceGroups.clear();
            devices.values().removeIf(d -> d.endPoint == 0xFF);
        } else if (cluster == CLUSTER_PRIVATE && all && payload[5] == 16) {
            uploads++;
            return answer(acc, CMD_DEVICE_LIST, seq, payload);
        } else if (cluster == CLUSTER_PRIVATE && all && payload[5] == 2 && payload.length >= 15) {
            attributes.put(((payload[12] & 0xFF) << 8) | (payload[11] & 0xFF), payload[14] & 0xFF);
        }
        return reply(RSP_DEVICE, acc.num, code, seq, new byte[0]);
    }

    /**
     * Places a device in the gateway's radio range: while joining is open (now, or at the next
     * permit join) it is announced as a DeviceInfoPacket3 record under code 0x90. A MAC the network
     * does not hold joins as a new device of these profile, device, factory and firmware ids (the
     * next free number and address); a known MAC is announced again with its record.
     */
    public synchronized void placeInRange(String deviceName, byte[] deviceMac, int profileId, int deviceId, int factoryId, int firmwareId) {
        Device d = null;
        for (Device known : devices.values()) if (Arrays.equals(known.mac, deviceMac)) d = known;
        if (d == null) {
            d = new Device(0, 0, 1, deviceName, profileId, deviceId, deviceMac.clone());
            d.factoryId = factoryId;
            d.firmwareId = firmwareId;
        }
        inRange.add(d);
        if (System.currentTimeMillis() < joinUntil) sendAll(announce());
    }

    /** Opens (seconds > 0) or closes joining; the status reply (1 = open) comes before the announcements. */
    private synchronized byte[] permitJoin(Account acc, byte seq, byte[] payload) {
        int seconds = payload.length > 0 ? payload[0] & 0xFF : 0;
        joinRequests.add(seconds);
        joinUntil = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
        joinAccountNum = acc.num;
        joinSeq = seq;
        List<byte[]> frames = new ArrayList<>();
        frames.add(reply(RSP_GATEWAY, acc.num, CMD_SCAN, seq, new byte[]{(byte) (seconds > 0 ? 1 : 0)}));
        if (seconds > 0) frames.addAll(announce());
        sendAll(frames.subList(0, frames.size() - 1));
        return frames.get(frames.size() - 1);
    }

    /** Joins the devices in range (new ones get a number and an address) and returns their announcements. */
    private List<byte[]> announce() {
        List<byte[]> frames = new ArrayList<>();
        for (Device d : inRange) {
            if (!devices.containsValue(d)) {
                int num = 1, address = 1;
                while (devices.containsKey(num)) num++;
                while (true) {
                    final int a = address;
                    if (devices.values().stream().noneMatch(x -> x.address == a)) break;
                    address++;
                }
                Device joined = new Device(num, address, d.endPoint, d.name, d.profileId, d.deviceId, d.mac);
                joined.factoryId = d.factoryId;
                joined.firmwareId = d.firmwareId;
                d = joined;
                devices.put(num, d);
            }
            frames.add(reply(RSP_GATEWAY, joinAccountNum, CMD_SCAN, joinSeq, deviceRecord(d)));
        }
        inRange.clear();
        return frames;
    }

    private void sendAll(List<byte[]> frames) {
        try {
            for (byte[] f : frames) send(f);
        } catch (Exception e) {
            System.err.println("[standin] " + e);
        }
    }

    /** DeviceInfoPacket3: num 2, address 2, end point, name 24, profile 2, device 2, factory 2, firmware 2, version 4, MAC 8. */
    private static byte[] deviceRecord(Device d) {
        byte[] c = new byte[49];
        c[0] = (byte) (d.num >> 8); c[1] = (byte) d.num;
        c[2] = (byte) (d.address >> 8); c[3] = (byte) d.address;
        c[4] = (byte) d.endPoint;
        put(c, 5, d.name.getBytes(StandardCharsets.UTF_8), 24);
        c[29] = (byte) (d.profileId >> 8); c[30] = (byte) d.profileId;
        c[31] = (byte) (d.deviceId >> 8); c[32] = (byte) d.deviceId;
        c[33] = (byte) (d.factoryId >> 8); c[34] = (byte) d.factoryId;
        c[35] = (byte) (d.firmwareId >> 8); c[36] = (byte) d.firmwareId;
        putInt(c, 37, d.version, false);
        System.arraycopy(d.mac, 0, c, 41, 8);
        return c;
    }

    /**
     * Member pages as GroupDevicePacket and AreaDevicesPacket read them: head, total 2, page
     * (1-based, bit 7 on the last), count, then (address 2, end point) per member, 70 a page.
     */
    private static List<byte[]> pages(byte[] head, List<int[]> members) {
        List<byte[]> out = new ArrayList<>();
        int total = members.size();
        int pageCount = Math.max(1, (total + PAGE - 1) / PAGE);
        for (int p = 0; p < pageCount; p++) {
            int from = p * PAGE, count = Math.min(PAGE, total - from);
            byte[] c = new byte[head.length + 4 + 3 * count];
            System.arraycopy(head, 0, c, 0, head.length);
            int o = head.length;
            c[o] = (byte) (total >> 8); c[o + 1] = (byte) total;
            c[o + 2] = (byte) ((p + 1) | (p == pageCount - 1 ? 0x80 : 0));
            c[o + 3] = (byte) count;
            for (int i = 0; i < count; i++) {
                int[] m = members.get(from + i);
                c[o + 4 + 3 * i] = (byte) (m[0] >> 8);
                c[o + 5 + 3 * i] = (byte) m[0];
                c[o + 6 + 3 * i] = (byte) m[1];
            }
            out.add(c);
        }
        return out;
    }

    /** ConfigPacket: version, firmware 4 (BE), Bluetooth 4 (LE), radio 4 (LE, as in discovery), vendor 2, product 2. */
    private byte[] versionContent() {
        byte[] c = new byte[17];
        c[0] = 0x01;
        putInt(c, 1, stm32Version, false);
        putInt(c, 5, 1, true);
        putInt(c, 9, cc2538Version, true);
        return c;
    }

    /** SceneListPacket (an account list): spare, mode (bit 7 set), count, then (number, name 24, password 16, permission). */
    private byte[] accountList(Account caller) {
        List<Account> list = new ArrayList<>();
        for (Account a : accounts.values()) if (caller.num == 1 || a.num == caller.num) list.add(a);
        byte[] c = new byte[3 + 42 * list.size()];
        c[1] = (byte) 0x80;
        c[2] = (byte) list.size();
        for (int i = 0; i < list.size(); i++) {
            Account a = list.get(i);
            int o = 3 + 42 * i;
            c[o] = (byte) a.num;
            put(c, o + 1, a.name.getBytes(StandardCharsets.UTF_8), 24);
            put(c, o + 25, a.password.getBytes(StandardCharsets.UTF_8), 16);
            c[o + 41] = (byte) a.permission;
        }
        return c;
    }

    /** Content parsed by packet/GatewayInfoPacket: 59 fixed bytes, then one 31-byte server entry. */
    private byte[] discoveryContent(byte code) {
        byte[] c = new byte[59 + 31];
        c[0] = 0x01;                                   // protocolVersion
        c[1] = code;                                   // "commad", read and dropped: echo of the request code
        System.arraycopy(mac, 0, c, 2, 6);             // gateway MAC
        c[8] = (byte) (listenPort >> 8);               // magicNumber = the port the app unicasts to, BE
        c[9] = (byte) listenPort;
        c[10] = (byte) powerTenths;                    // hardwareVersion: the device power rating / 10
        c[11] = 0x01;                                  // flags
        put(c, 12, name.getBytes(StandardCharsets.US_ASCII), 24);
        putInt(c, 36, stm32Version, false);            // STM32 version, read BE (>= 20)
        putInt(c, 40, cc2538Version, true);            // CC2538 version, byte-reversed by the parser, so LE (> 3)
        putInt(c, 44, 1, true);                        // Bluetooth version, read LE by hasBluetooth (> 0)
        c[48] = (byte) (panId >> 8);                   // wirelessVersion: PAN ID BE,
        c[49] = (byte) panId;
        c[50] = (byte) channel;                        //   channel 11..26,
        c[51] = 0x00;                                  //   spare
        c[52] = (byte) (serverPort >> 8);              // remote-server port, BE
        c[53] = (byte) serverPort;
        c[54] = 0x00; c[55] = 0x00;                    // vendorId (read and dropped)
        c[56] = 0x00; c[57] = 0x00;                    // productId (read and dropped)
        c[58] = 1;                                     // one server entry
        c[59] = 0x01;                                  // entry flag (nothing in the app reads it)
        put(c, 60, serverAddress.getBytes(StandardCharsets.US_ASCII), 30);
        return c;
    }

    private byte[] currentClock() {
        byte[] t = clock;
        if (t != null) return t.clone();
        // No login has set the time yet: seconds since 2000-01-01 UTC, BE, then a zero offset.
        long secs = System.currentTimeMillis() / 1000 - 946684800L;
        return new byte[]{(byte) (secs >> 24), (byte) (secs >> 16), (byte) (secs >> 8), (byte) secs, 0, 0};
    }

    /**
     * Reply header as protocol/GatewayParamsPacket reads it: [0] type, [1] account number - 1,
     * [2..7] MAC, [8] state = request code (must be nonzero), [9..10] content length BE,
     * [11] request sequence (the pending key), [12..] content, then the one-byte sum.
     */
    byte[] reply(byte type, int accountNum, byte code, byte seq, byte[] content) {
        byte[] r = new byte[12 + content.length + 1];
        r[0] = type;
        r[1] = (byte) (accountNum - 1);
        System.arraycopy(mac, 0, r, 2, 6);
        r[8] = code != 0 ? code : (byte) 0xFF;
        r[9] = (byte) (content.length >> 8);
        r[10] = (byte) content.length;
        r[11] = seq;
        System.arraycopy(content, 0, r, 12, content.length);
        r[r.length - 1] = sum(r, r.length - 1);
        return r;
    }

    // ---- device edit ----

    static final byte CMD_ZCL = 0x01, CMD_DELETE = 0x16, CMD_SCENE_BIND = 0x24,
            CMD_CHANNEL_ADDRESSES = 0x26, CMD_SAVE_STATE_SET = 0x32, CMD_SAVE_STATE_READ = 0x33;
    static final int CLUSTER_IDENTIFY = 0x0003, CLUSTER_OTA = 0x0019;

    static boolean isDeviceEdit(byte type, byte code) {
        if (type == REQ_GATEWAY) return code == CMD_DELETE;
        return code == CMD_ZCL || code == CMD_DELETE || code == CMD_SCENE_BIND || code == CMD_CHANNEL_ADDRESSES
                || code == CMD_SAVE_STATE_SET || code == CMD_SAVE_STATE_READ;
    }

    /** Adds a device record (HA profile) with the next free number, e.g. a bindable switch. */
    public synchronized Device addDevice(int address, int endPoint, String deviceName, int deviceId) {
        int num = 1;
        while (devices.containsKey(num)) num++;
        Device d = new Device(num, address, endPoint, deviceName, 0x0104, deviceId, lightMac(num));
        devices.put(num, d);
        return d;
    }

    private Device byAddress(byte[] b, int off) {
        int address = ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
        for (Device d : devices.values()) if (d.address == address && d.endPoint != 0xFF) return d;
        return null;
    }

    /**
     * Device requests of the edit screen, answered from and written to the device's state.
     * Device replies (0x08) carry EndpointPacket content [address][end point][state], ZCL replies
     * ClusterCommandPacket content [address LE][end point][cluster LE][command][flag][data].
     */
    private synchronized byte[] deviceEdit(int accNum, byte type, byte code, byte seq, byte[] p) {
        byte rspType = type == REQ_DEVICE ? RSP_DEVICE : RSP_GATEWAY;
        if (code == CMD_DELETE) {
            // NumberPacket (type 1): number; CommandRetweetDeleteDevice (type 4): address, MAC.
            Device d = type == REQ_GATEWAY ? devices.get(((p[0] & 0xFF) << 8) | (p[1] & 0xFF)) : byAddress(p, 0);
            if (d == null || ignoreDeletes) return null;
            devices.remove(d.num);
            for (Group g : groups) g.members.removeIf(m -> m[0] == d.address && m[1] == d.endPoint);
            for (Area a : areas) a.members.removeIf(m -> m[0] == d.address && m[1] == d.endPoint);
            return reply(rspType, accNum, code, seq, new byte[]{(byte) (d.num >> 8), (byte) d.num, 0});
        }
        Device d = byAddress(p, 0);
        if (d == null) return null;
        byte[] addressEp = {p[0], p[1], p[2]};
        switch (code) {
            case CMD_SAVE_STATE_SET:
                d.saveState = p[3];
                return reply(rspType, accNum, code, seq, new byte[]{p[0], p[1], p[2], (byte) d.saveState});
            case CMD_SAVE_STATE_READ:
                return reply(rspType, accNum, code, seq, new byte[]{p[0], p[1], p[2], (byte) d.saveState});
            case CMD_SCENE_BIND:
            case CMD_CHANNEL_ADDRESSES:
                return reply(rspType, accNum, code, seq, bind(d, p));
            default:
                return zcl(d, accNum, code, seq, addressEp, p);
        }
    }

    /** CommandPacket: address, end point, cluster BE, command, four flags, [length, data]. */
    private byte[] zcl(Device d, int accNum, byte code, byte seq, byte[] addressEp, byte[] p) {
        if (p.length < 10) return null;
        int cluster = ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
        int command = p[5];
        if (cluster == CLUSTER_IDENTIFY) {
            // createTimed: ... 02, time LE (no reply wanted)
            if (p.length >= 13) d.identifySeconds = (p[11] & 0xFF) | ((p[12] & 0xFF) << 8);
            return null;
        }
        byte[] data;
        if (cluster == CLUSTER_OTA && command == 0) {
            data = new byte[asksAttribute(p, 0x00FE) ? 10 : 8];   // factory 2, firmware 2, version 4 (BE, as the tables)
            if (data.length == 10) { data[8] = (byte) (d.powerRating >> 8); data[9] = (byte) d.powerRating; }   // then the rating
            data[0] = (byte) (d.factoryId >> 8); data[1] = (byte) d.factoryId;
            data[2] = (byte) (d.firmwareId >> 8); data[3] = (byte) d.firmwareId;
            putInt(data, 4, d.version, false);
        } else if (cluster == CLUSTER_PRIVATE && command == 0) {
            // Read attributes response: (id LE 2, type 0x21 uint16 LE / 0x20 uint8, value) per attribute.
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (Map.Entry<Integer, Integer> e : d.attributes.entrySet()) {
                int id = e.getKey(), v = e.getValue();
                boolean wide = isWideAttribute(id);
                out.write(id); out.write(id >> 8); out.write(wide ? 0x21 : 0x20); out.write(v);
                if (wide) out.write(v >> 8);
            }
            data = out.toByteArray();
        } else if (cluster == CLUSTER_PRIVATE && command == 2 && p.length > 11) {
            // Write attributes: length, then the same records; each value is kept.
            int end = Math.min(p.length, 11 + (p[10] & 0xFF));
            for (int o = 11; o + 3 < end; ) {
                int id = (p[o] & 0xFF) | ((p[o + 1] & 0xFF) << 8);
                boolean wide = p[o + 2] == 0x21;
                int v = wide ? (p[o + 3] & 0xFF) | ((p[o + 4] & 0xFF) << 8) : p[o + 3] & 0xFF;
                d.attributes.put(id, v);
                o += wide ? 5 : 4;
            }
            data = new byte[]{0};                     // write attributes response: success
        } else if (cluster == CLUSTER_PRIVATE && command == 66 && p.length > 11 && p[11] == 63) {
            d.bindings.clear();                       // ValuePacket 63: a six-scene panel's bindings are cleared
            data = new byte[]{63};                    // answered with the command and the value
        } else {
            return null;
        }
        byte[] c = new byte[7 + data.length];
        c[0] = addressEp[1]; c[1] = addressEp[0]; c[2] = addressEp[2];
        c[3] = (byte) cluster; c[4] = (byte) (cluster >> 8);
        c[5] = (byte) (command == 0 ? 0x01 : command == 2 ? 0x04 : command);   // read / write attributes response, else the command
        System.arraycopy(data, 0, c, 7, data.length);
        return reply(RSP_DEVICE, accNum, code, seq, c);
    }

    /** Whether a read lists attribute id (LE) in its data: length at 10, ids from 11. */
    static boolean asksAttribute(byte[] p, int id) {
        for (int o = 11; p.length > 10 && o + 1 < Math.min(p.length, 11 + (p[10] & 0xFF)); o += 2)
            if (((p[o] & 0xFF) | ((p[o + 1] & 0xFF) << 8)) == id) return true;
        return false;
    }

    /** Private attributes sent as uint16 (DeviceSettingsSaver): life hours, hours used, sensor restart, discharge time. */
    static boolean isWideAttribute(int id) {
        return id == 0x00 || id == 0x01 || id == 0x03 || id == 0x04;
    }

    // ---- groups ----

    static final byte CMD_DELETE_RECORD = 0x16, CMD_CLEAR_GROUP = 0x2C;
    static final int CLUSTER_PRIVATE_ATTRIBUTES = 0xFFEE, BROADCAST = 0xFFFD;

    public synchronized java.util.Set<Integer> getDeviceGroups(int address, int endPoint) {
        return new java.util.HashSet<>(deviceGroups.getOrDefault(address << 8 | endPoint, java.util.Set.of()));
    }

    public synchronized Map<Integer, Integer> getGroupAttributes(int groupAddress) {
        return new LinkedHashMap<>(groupAttributes.getOrDefault(groupAddress, Map.of()));
    }

    /** Record delete and group clearing (gateway), Groups-cluster commands and writes to a group address (device). */
    boolean isGroupRequest(byte type, byte code, byte[] p) {
        if (type == REQ_GATEWAY) return code == CMD_DELETE_RECORD || code == CMD_CLEAR_GROUP;
        if (type != REQ_DEVICE || code != CMD_ZCL || p.length < 6) return false;
        if (u16(p, 0) == BROADCAST && (u16(p, 3) != CLUSTER_GROUPS || p[5] == 4)) return false;   // to all devices: zigbee()
        return u16(p, 3) == CLUSTER_GROUPS || (p[2] & 0xFF) == 0xFF;
    }

    private synchronized byte[] groupRequest(int accNum, byte type, byte code, byte seq, byte[] p) {
        byte rspType = type == REQ_DEVICE ? RSP_DEVICE : RSP_GATEWAY;
        if (code == CMD_DELETE_RECORD) {
            // NumberPacket: record number 2. A group record takes its group (and members) along.
            if (p.length < 2 || ignoreDeletes) return null;
            Device d = devices.remove(u16(p, 0));
            if (d == null) return reply(rspType, accNum, code, seq, new byte[]{p[0], p[1], 1});
            if (d.endPoint == 0xFF) {
                groups.removeIf(g -> g.address == d.address);
            } else {
                for (Group g : groups) g.members.removeIf(m -> m[0] == d.address && m[1] == d.endPoint);
                for (Area a : areas) a.members.removeIf(m -> m[0] == d.address && m[1] == d.endPoint);
            }
            return reply(rspType, accNum, code, seq, new byte[]{p[0], p[1], 0});
        }
        if (code == CMD_CLEAR_GROUP) {
            // AddressSettingPacket: group number; answered (number, 1) once its members are cleared, (number, 0) if unknown.
            if (p.length < 1) return null;
            byte done = 0;
            for (Group g : groups) if (g.num == (p[0] & 0xFF)) { g.members.clear(); done = 1; }
            return reply(rspType, accNum, code, seq, new byte[]{p[0], done});
        }
        // CommandPacket: address 2, end point, cluster BE, command, ... ; createWithKey(ForAdd) ends with the group address LE at 11.
        int address = u16(p, 0), endPoint = p[2] & 0xFF, cluster = u16(p, 3), command = p[5];
        if (cluster == CLUSTER_GROUPS) {
            if (p.length < 13) return null;
            int group = (p[11] & 0xFF) | ((p[12] & 0xFF) << 8);
            for (Map.Entry<Integer, java.util.Set<Integer>> e : new ArrayList<>(deviceGroups.entrySet())) {
                if (address == BROADCAST && command == 3) e.getValue().remove(group);
            }
            if (address == BROADCAST) return null;                  // a broadcast gets no answer
            Device d = null;
            for (Device x : devices.values()) if (x.address == address && x.endPoint == endPoint) d = x;
            byte status = d == null ? (byte) 0x8B : 0;               // ZCL NOT_FOUND for an unknown device
            if (d != null) {
                java.util.Set<Integer> set = deviceGroups.computeIfAbsent(address << 8 | endPoint, k -> new java.util.HashSet<>());
                if (command == 0) set.add(group); else set.remove(group);
            }
            // ClusterCommandPacket: address LE, end point, cluster LE, command, flag, (status, group id LE).
            return reply(RSP_DEVICE, accNum, code, seq, new byte[]{(byte) address, (byte) (address >> 8), (byte) endPoint,
                    (byte) cluster, (byte) (cluster >> 8), (byte) command, 0, status, (byte) group, (byte) (group >> 8)});
        }
        if (cluster == CLUSTER_PRIVATE_ATTRIBUTES && command == 2 && p.length > 11) {
            // Write attributes to a group address: length at 10, then (id LE, type 0x20 uint8 / 0x21 uint16 LE, value).
            Map<Integer, Integer> attributes = groupAttributes.computeIfAbsent(address, k -> new LinkedHashMap<>());
            int end = Math.min(p.length, 11 + (p[10] & 0xFF));
            for (int o = 11; o + 3 < end; ) {
                int id = (p[o] & 0xFF) | ((p[o + 1] & 0xFF) << 8);
                boolean wide = p[o + 2] == 0x21;
                attributes.put(id, wide ? (p[o + 3] & 0xFF) | ((p[o + 4] & 0xFF) << 8) : p[o + 3] & 0xFF);
                o += wide ? 5 : 4;
            }
            return reply(rspType, accNum, code, seq, new byte[0]);  // an empty ack: the app resends the write until acked
        }
        return null;                                                // other group commands get no answer
    }

    // ---- firmware updates ----

    // STM32 install (type 1): FirmwareUpdateCommand 0xD2, DataChunkCommand 0xD0 in 128-byte blocks.
    // CC2538 install (type 4): FirmwareVersionPacket 0xC0, FirmwareSizePacket 0xC2, FirmwareDataPacket
    // 0xC4, RebootPacket 0xC6. A device's (type 4): QueryDeviceInfoCommand 0xD0,
    // StartFirmwareUpdateCommand 0xD2, ReadFirmwareBlockCommand 0xD4, RebootDeviceCommand 0xD6.
    // Ids, versions, sizes and positions of the type-4 frames are little-endian.
    static final byte OTA_VERSION = (byte) 0xC0, OTA_SIZE = (byte) 0xC2, OTA_DATA = (byte) 0xC4, OTA_REBOOT = (byte) 0xC6,
            OTA_D0 = (byte) 0xD0, OTA_D2 = (byte) 0xD2, OTA_BLOCK = (byte) 0xD4, OTA_DEVICE_REBOOT = (byte) 0xD6;
    static final int STM32_BLOCK = 128;
    /** Bytes the gateway or a device asks for per block (FirmwareInfoPacket flag, FirmwareStartResponse mode). */
    public static final int OTA_BLOCK_SIZE = 200;
    /** Versions the gateway runs; an install replaces them once its image is complete (and, for STM32, its CRC-32 matches). */
    public volatile int stm32Version = 22, cc2538Version = 5;
    /** The image being received: its target (0 = STM32, 1 = CC2538, else the device's address + 2), version, size, CRC, bytes. */
    private int otaTarget = -1, otaVersion, otaSize, otaCrc, otaBlocks;
    private java.io.ByteArrayOutputStream otaImage = new java.io.ByteArrayOutputStream();
    private boolean otaComplete;
    /** Images received whole, by target, for tests. */
    public volatile int installs;

    static boolean isFirmware(byte type, byte code) {
        if (type == REQ_GATEWAY) return code == OTA_D0 || code == OTA_D2;
        return type == REQ_DEVICE && (code == OTA_VERSION || code == OTA_SIZE || code == OTA_DATA || code == OTA_REBOOT
                || code == OTA_D0 || code == OTA_D2 || code == OTA_BLOCK || code == OTA_DEVICE_REBOOT);
    }

    private synchronized byte[] firmware(int accNum, byte type, byte code, byte seq, byte[] p) {
        byte[] c = type == REQ_GATEWAY ? stm32(code, p) : code == OTA_D0 || code == OTA_D2 || code == OTA_BLOCK || code == OTA_DEVICE_REBOOT
                ? deviceOta(code, p) : cc2538(code, p);
        return c == null ? null : reply(type == REQ_GATEWAY ? RSP_GATEWAY : RSP_DEVICE, accNum, code, seq, c);
    }

    private void otaStart(int target, int version, int size, int crc) {
        otaTarget = target; otaVersion = version; otaSize = size; otaCrc = crc; otaBlocks = 0;
        otaImage = new java.io.ByteArrayOutputStream();
        otaComplete = false;
    }

    /**
     * FirmwareUpdateCommand: flag, version 4, CRC 4, size 4, factory 2, firmware 2 (BE), acked with a
     * status byte (no answer without flag 1 and a size). DataChunkCommand: flags, count 2, number 2 (from 1), length, data; each block is
     * answered with (count, index of the next block), the last with (1, 1 installed / 1, 0 failed).
     * A block out of order, of the wrong size or count gets no answer.
     */
    private byte[] stm32(byte code, byte[] p) {
        if (code == OTA_D2) {
            if (p.length < 17 || p[0] != 1 || readInt(p, 9) <= 0) return null;
            otaStart(0, readInt(p, 1), readInt(p, 9), readInt(p, 5));
            return new byte[]{0};
        }
        if (p.length < 6 || otaTarget != 0) return null;
        int count = u16(p, 1), num = u16(p, 3), len = p[5] & 0xFF;
        int blocks = (otaSize + STM32_BLOCK - 1) / STM32_BLOCK;
        int expected = num < blocks ? STM32_BLOCK : otaSize - STM32_BLOCK * (blocks - 1);
        if (count != blocks || num != otaBlocks + 1 || len != expected || p.length != 6 + len) return null;
        otaImage.write(p, 6, len);
        otaBlocks++;
        if (num < count) return new byte[]{(byte) count, (byte) num};
        boolean ok = otaImage.size() == otaSize && crc32(otaImage.toByteArray()) == otaCrc;
        otaTarget = -1;
        if (ok) { stm32Version = otaVersion; installs++; }
        return new byte[]{1, (byte) (ok ? 1 : 0)};
    }

    /**
     * CC2538: the version check and the reboot are answered with (0, factory, firmware, running
     * version); the size (seq, factory, firmware, version, size) and each block (seq, factory,
     * firmware, version, position, length, data) with the next block wanted (0, factory, firmware,
     * version, position, length), after the last one with the end report (address 2, 0, status,
     * factory, firmware, version). The reboot runs a complete image.
     */
    private byte[] cc2538(byte code, byte[] p) {
        switch (code) {
            case OTA_VERSION:
                if (p.length < 8) return null;
                return versionReport(p, 0, cc2538Version);
            case OTA_SIZE:
                if (p.length < 13) return null;
                otaStart(1, readIntLe(p, 5), readIntLe(p, 9), 0);
                return blockWanted(p, 1, false);
            case OTA_DATA:
                if (p.length < 14 || otaTarget != 1) return null;
                if (!takeBlock(p, 9, 13)) return blockWanted(p, 1, false);
                return otaImage.size() < otaSize ? blockWanted(p, 1, false) : endReport(p, 1, 0);
            default:
                if (p.length < 8) return null;
                if (otaComplete && otaTarget == 1 && readIntLe(p, 4) == otaVersion) { cc2538Version = otaVersion; otaTarget = -1; }
                return versionReport(p, 0, cc2538Version);
        }
    }

    /**
     * A device (address LE 2, end point first): the image notify and the reboot are answered with
     * its Query-Next-Image request (address, 0, 0, factory, firmware, running version); the start
     * (status, factory, firmware, version, size) and each block (status, factory, firmware, version,
     * offset, length, data) with an Image-Block request (..., version, offset, length), after the
     * last one with the end report. A start with status 0x98 (no image) is not answered.
     */
    private byte[] deviceOta(byte code, byte[] p) {
        if (p.length < 3) return null;
        int address = (p[0] & 0xFF) | ((p[1] & 0xFF) << 8);
        Device d = null;
        for (Device x : devices.values()) if (x.address == address && x.endPoint != 0xFF) d = x;
        if (d == null) return null;
        switch (code) {
            case OTA_D0:
                return deviceVersion(d, d.version);
            case OTA_D2:
                if (p.length < 16 || p[3] != 0) return null;
                otaStart(address + 2, readIntLe(p, 8), readIntLe(p, 12), 0);
                return blockWanted(p, 4, true);
            case OTA_BLOCK:
                if (p.length < 17 || otaTarget != address + 2) return null;
                if (!takeBlock(p, 12, 16)) return blockWanted(p, 4, true);
                return otaImage.size() < otaSize ? blockWanted(p, 4, true) : endReport(p, 4, address);
            default:
                if (otaComplete && otaTarget == address + 2) { d.version = otaVersion; otaTarget = -1; }
                return deviceVersion(d, d.version);
        }
    }

    /** Takes the block at (position LE at pos, length at len, data) when it is the one wanted. */
    private boolean takeBlock(byte[] p, int pos, int len) {
        int n = p[len] & 0xFF;
        if (readIntLe(p, pos) != otaImage.size() || n != Math.min(OTA_BLOCK_SIZE, otaSize - otaImage.size())
                || p.length != len + 1 + n) return false;
        otaImage.write(p, len + 1, n);
        otaBlocks++;
        return true;
    }

    /** FirmwareInfoPacket (0, ids, version, position, length) or, for a device, FirmwareStartResponse (address, 0, 0, ...). */
    private byte[] blockWanted(byte[] p, int ids, boolean device) {
        byte[] c = new byte[device ? 17 : 14];
        int o = device ? 4 : 1;
        if (device) { c[0] = p[0]; c[1] = p[1]; }
        System.arraycopy(p, ids, c, o, 4);
        putInt(c, o + 4, otaVersion, true);
        putInt(c, o + 8, otaImage.size(), true);
        c[o + 12] = (byte) Math.min(OTA_BLOCK_SIZE, otaSize - otaImage.size());
        return c;
    }

    /** DeviceInfoResponse: address LE 2, 0, status (0 = image complete), ids, version. */
    private byte[] endReport(byte[] p, int ids, int address) {
        otaComplete = true;
        installs++;
        byte[] c = new byte[12];
        c[0] = (byte) address; c[1] = (byte) (address >> 8);
        System.arraycopy(p, ids, c, 4, 4);
        putInt(c, 8, otaVersion, true);
        return c;
    }

    /** packet2/FirmwareVersionPacket: 0, factory LE 2, firmware LE 2, version LE 4. */
    private static byte[] versionReport(byte[] p, int ids, int version) {
        byte[] c = new byte[9];
        System.arraycopy(p, ids, c, 1, 4);
        putInt(c, 5, version, true);
        return c;
    }

    /** DeviceVersionResponse: address LE 2, 0, 0, factory LE 2, firmware LE 2, version LE 4. */
    private static byte[] deviceVersion(Device d, int version) {
        byte[] c = new byte[12];
        c[0] = (byte) d.address; c[1] = (byte) (d.address >> 8);
        c[4] = (byte) d.factoryId; c[5] = (byte) (d.factoryId >> 8);
        c[6] = (byte) d.firmwareId; c[7] = (byte) (d.firmwareId >> 8);
        putInt(c, 8, version, true);
        return c;
    }

    static int readInt(byte[] b, int off) { return (u16(b, off) << 16) | u16(b, off + 2); }

    static int readIntLe(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    static int crc32(byte[] data) {
        java.util.zip.CRC32 c = new java.util.zip.CRC32();
        c.update(data);
        return (int) c.getValue();
    }

    // ---- helpers ----

    /** AES/CFB/NoPadding with the key and IV of util/AesCipher.java; a fresh cipher per datagram. */
    public static byte[] crypt(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
            c.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sum of the first n bytes mod 256, as PacketBuilder.finish writes and BasePacket.packetDataCheck checks. */
    public static byte sum(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) s += b[i];
        return (byte) s;
    }

    static boolean sumOk(byte[] b) { return b.length > 1 && sum(b, b.length - 1) == b[b.length - 1]; }

    /** A NUL-padded text field, as FormatHelper.createStingByteArray writes it, up to the first NUL. */
    static String text(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.UTF_8).trim();
    }

    // ---- light control ----

    /** Reply code of a device's state report: [address][end point][on][level][CT BE][x LE][y LE][channel 1..3][curtain]. */
    static final byte RSP_DEVICE_STATE = 0x3A;
    static final int CLUSTER_LEVEL = 0x0008, CLUSTER_COLOR = 0x0300;
    // Light sensor: the lux read (ReadLuxCommand) and LuxConfigCommand's private command.
    static final byte CMD_LUX_READ = 0x23, LUX_CONFIG = 0x61;
    static final byte CMD_KEEP_LUX = 0x22;
    // Microwave sensor: ReadMicrowaveSensorCommand's read and SetSensorConfigCommand.
    static final byte CMD_MICROWAVE_READ = 0x2B, CMD_SENSOR_CONFIG = 0x2A;

    /** A CommandPacket to one device end point: on/off, level, colour, or the private switch/curtain command (0xFFEE, 3). */
    static boolean isLightCommand(byte[] p) {
        if (p.length < 10 || u16(p, 0) == BROADCAST || (p[2] & 0xFF) == 0xFF) return false;
        int cluster = u16(p, 3);
        return cluster == CLUSTER_ON_OFF || cluster == CLUSTER_LEVEL || cluster == CLUSTER_COLOR
                || (cluster == CLUSTER_PRIVATE && p[5] == 3 && p.length >= 20)
                || (cluster == CLUSTER_PRIVATE && p[5] == LUX_CONFIG && p.length >= 24);
    }

    /** Test setup: a device of the network (addDevice) also in the named area. */
    public synchronized void addToArea(String areaName, Device d) {
        for (Area a : areas) if (a.name.equals(areaName)) a.members.add(new int[]{d.address, d.endPoint});
    }

    public synchronized Device device(int address, int endPoint) {
        for (Device d : devices.values()) if (d.address == address && d.endPoint == endPoint) return d;
        return null;
    }

    /**
     * Sets the end point's state (a read of on/off, global command with flags 00 01, sets nothing)
     * and answers with its state report. Levels, CT and x/y are read after the length byte (11).
     */
    private synchronized byte[] lightCommand(int accNum, byte code, byte seq, byte[] p) {
        Device d = device(u16(p, 0), p[2] & 0xFF);
        if (d == null) return null;
        int cluster = u16(p, 3), command = p[5];
        boolean read = p[6] == 0 && p[7] == 1;
        if (cluster == CLUSTER_ON_OFF && !read) d.on = command == 1;
        else if (cluster == CLUSTER_LEVEL && p.length >= 12) d.level = p[11] & 0xFF;
        else if (cluster == CLUSTER_COLOR && command == 0x0A && p.length >= 13) {
            d.colorTemp = (p[11] & 0xFF) | ((p[12] & 0xFF) << 8);
            d.colorX = d.colorY = 0;
        } else if (cluster == CLUSTER_COLOR && command == 0x07 && p.length >= 15) {
            d.colorX = (p[11] & 0xFF) | ((p[12] & 0xFF) << 8);
            d.colorY = (p[13] & 0xFF) | ((p[14] & 0xFF) << 8);
            d.colorTemp = 0;
        } else if (cluster == CLUSTER_PRIVATE && p[11] == 7) {
            System.arraycopy(p, 12, d.channels, 0, 3);
            d.on = d.channels[0] != 0;
        } else if (cluster == CLUSTER_PRIVATE && p[11] == 8) {
            for (int i = 0; i < 3; i++) if (p[12 + i] != 0) d.channels[i] = p[12 + i];   // 0 leaves a channel
            if (p[12] != 0) d.on = p[12] != (byte) 0xFF;   // channel 1 is the light's on/off
        } else if (cluster == CLUSTER_PRIVATE && command == LUX_CONFIG) {
            // 00 00 01, then on, off, warm, cold lux and keep time, 2 bytes each (BE, as the device fields).
            d.luxOn = u16(p, 14); d.luxOff = u16(p, 16); d.luxWarm = u16(p, 18); d.luxCold = u16(p, 20); d.luxKeep = u16(p, 22);
        } else if (cluster == CLUSTER_PRIVATE) {
            d.curtain = p[11];
        }
        return reply(RSP_DEVICE, accNum, RSP_DEVICE_STATE, seq, stateReport(d));
    }

    /** SetKeepLuxTimeCommand (address, end point, 00 00 01, lux, time; or 01, mode, 00, 4 x 00): keeps them; no answer. */
    private synchronized byte[] keepLux(byte[] p) {
        Device d = p.length < 10 ? null : device(u16(p, 0), p[2] & 0xFF);
        if (d == null) return null;
        if (p[3] == 1) d.keepLuxMode = p[4] & 0xFF;
        else { d.keepLux = u16(p, 6); d.luxKeep = u16(p, 8); }
        return null;
    }

    /** ReadLuxCommand (address, end point): SwitchStatePacket [address][end point][0][group 0 0][lux][keep time]. */
    private synchronized byte[] luxRead(int accNum, byte code, byte seq, byte[] p) {
        if (p.length < 3) return null;
        Device d = device(u16(p, 0), p[2] & 0xFF);
        if (d == null) return null;
        return reply(RSP_DEVICE, accNum, code, seq, new byte[]{p[0], p[1], p[2], 0, 0, 0,
                (byte) (d.lux >> 8), (byte) d.lux, (byte) (d.luxKeep >> 8), (byte) d.luxKeep});
    }

    /**
     * ReadMicrowaveSensorCommand (address, end point): DevicePowerPacket content, the kept settings (auto,
     * centre, minimum, hold times, distance, top brightness at 9..10) and the measured brightness at
     * 17..18. SetSensorConfigCommand (address, end point, then 01, auto; or 00 00 01, centre, minimum,
     * hold times, distance, 2 bytes, top brightness): keeps them.
     */
    private synchronized byte[] microwave(int accNum, byte code, byte seq, byte[] p) {
        if (p.length < 3) return null;
        Device d = device(u16(p, 0), p[2] & 0xFF);
        if (d == null) return null;
        if (code == CMD_SENSOR_CONFIG && p.length >= 5) {
            if (p[3] == 1) d.microwaveAuto = p[4] == 1;
            else if (p.length >= 15) {
                d.microwaveCenter = p[6]; d.microwaveMin = p[7]; d.microwaveMaxKeep = p[8]; d.microwaveCenterKeep = p[9];
                d.microwaveDistance = p[10]; d.microwaveMax = u16(p, 13);
            }
            return reply(RSP_DEVICE, accNum, code, seq, new byte[0]);
        }
        byte[] c = new byte[21];
        c[0] = p[0]; c[1] = p[1]; c[2] = p[2]; c[3] = (byte) (d.microwaveAuto ? 1 : 0);
        c[4] = (byte) d.microwaveCenter; c[5] = (byte) d.microwaveMin; c[6] = (byte) d.microwaveMaxKeep;
        c[7] = (byte) d.microwaveCenterKeep; c[8] = (byte) d.microwaveDistance;
        c[9] = (byte) (d.microwaveMax >> 8); c[10] = (byte) d.microwaveMax;
        c[17] = (byte) (d.lux >> 8); c[18] = (byte) d.lux;
        return reply(RSP_DEVICE, accNum, code, seq, c);
    }

    private static byte[] stateReport(Device d) {
        return new byte[]{(byte) (d.address >> 8), (byte) d.address, (byte) d.endPoint, (byte) (d.on ? 1 : 0), (byte) d.level,
                (byte) (d.colorTemp >> 8), (byte) d.colorTemp, (byte) d.colorX, (byte) (d.colorX >> 8), (byte) d.colorY, (byte) (d.colorY >> 8),
                d.channels[0], d.channels[1], d.channels[2], (byte) d.curtain};
    }

    static void put(byte[] dst, int off, byte[] src, int len) {
        System.arraycopy(src, 0, dst, off, Math.min(src.length, len));
    }

    static void putInt(byte[] dst, int off, int v, boolean littleEndian) {
        for (int i = 0; i < 4; i++) {
            int shift = littleEndian ? 8 * i : 8 * (3 - i);
            dst[off + i] = (byte) (v >> shift);
        }
    }

    public static void main(String[] args) throws Exception {
        int listen = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_LISTEN_PORT;
        int reply = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_REPLY_PORT;
        GatewayStandIn g = new GatewayStandIn(listen, reply);
        g.start();
        System.out.println("[standin] " + g.getName() + " on 127.0.0.1:" + listen + ", replies to 127.0.0.1:" + reply);
        new CountDownLatch(1).await();
    }

    // ---- bindings and sub-accounts ----

    // SingleBytePacket deletes a sub-account, LoginPacket sets its permission (type 0x01).
    static final byte DEL_ACCOUNT = 0x33, SET_PERMISSION = 0x36;

    /**
     * SceneBindCommand (0x24: device, scene, light, own group, sensor) and SetChannelAddressesCommand
     * (0x26: device, channel, 4 x (address, mode)) both write the device's four targets; all empty
     * clears them. Answered in the request's layout: address, end point, the four targets as kept.
     */
    private byte[] bind(Device d, byte[] p) {
        d.bindings.clear();
        boolean any = false;
        for (int i = 0; i < 4 && 3 + 3 * i + 3 <= p.length; i++) any |= u16(p, 3 + 3 * i) != 0;
        for (int i = 0; any && i < 4 && 3 + 3 * i + 3 <= p.length; i++) d.bindings.add(new int[]{u16(p, 3 + 3 * i), p[5 + 3 * i] & 0xFF});
        byte[] c = new byte[3 + 12];
        c[0] = p[0]; c[1] = p[1]; c[2] = p[2];
        for (int i = 0; i < d.bindings.size() && i < 4; i++) {
            int[] b = d.bindings.get(i);
            c[3 + 3 * i] = (byte) (b[0] >> 8); c[4 + 3 * i] = (byte) b[0]; c[5 + 3 * i] = (byte) b[1];
        }
        return c;
    }

    /** SingleBytePacket: account number. Admin deletes a sub-account; answered with its number (empty when refused). */
    private synchronized byte[] deleteAccount(Account acc, byte seq, byte[] p) {
        int num = p.length > 0 ? p[0] & 0xFF : 0;
        boolean removed = acc.num == 1 && num > 1 && accounts.values().removeIf(a -> a.num == num);
        if (removed) areas.removeIf(a -> a.accountNum == num);
        return reply(RSP_GATEWAY, acc.num, DEL_ACCOUNT, seq, removed ? new byte[]{(byte) num} : new byte[0]);
    }

    /** LoginPacket: account number, permission. Admin sets it; answered with (number, permission) as kept. */
    private synchronized byte[] setPermission(Account acc, byte seq, byte[] p) {
        Account a = null;
        if (p.length >= 2 && acc.num == 1) for (Account x : accounts.values()) if (x.num == (p[0] & 0xFF)) a = x;
        if (a != null) a.permission = p[1] & 0xFF;
        return reply(RSP_GATEWAY, acc.num, SET_PERMISSION, seq, a == null ? new byte[0] : new byte[]{(byte) a.num, (byte) a.permission});
    }
}
