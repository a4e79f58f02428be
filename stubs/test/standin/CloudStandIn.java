/*
 * A plain stand-in for the cloud server that holds firmware files (the fixed 203.0.113.x hosts), for
 * runs and tests on 127.0.0.1. It is not the vendor's server. It uses only the JDK and serves the
 * files it is given, by factory id, firmware id and key (2 = gateway STM32 image, 1 = ZigBee image),
 * and each gateway's log database (energy report) by the gateway's MAC.
 * Every byte layout comes from the app's own code: util/AesCipher.java (cipher),
 * protocol/sensor/SecureRequest (0x30) and ExtendedSecureRequest (0x32) as the requests (0x10 frames:
 * MAC 1..6, name 24, password 16, code 47, length BE 48..49, sequence 50, payload, sum), and
 * protocol/AbstractGatewayPacket with packets/ChannelPacket and packets/ColorPacket as the replies
 * (0x15 frames of the same header), which go back to the sender's address (the app's OtaThread).
 * Start (after mvn test-compile): java -cp target/test-classes standin.CloudStandIn [port] [factory:firmware:key:version=file ...]
 * (ids in hex, version in decimal), e.g. 6768:5026:2:23=stm32.bin.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;
import javax.crypto.Cipher;

import static standin.GatewayStandIn.crypt;
import static standin.GatewayStandIn.putInt;
import static standin.GatewayStandIn.sum;
import static standin.GatewayStandIn.sumOk;
import static standin.GatewayStandIn.u16;

public class CloudStandIn {
    public static final int DEFAULT_PORT = 59300;
    static final byte REQ_CLOUD = 0x10, RSP_CLOUD = 0x15, CMD_CHECK = 0x30, CMD_READ = 0x32;
    static final int CODE = 47, LEN = 48, SEQ = 50, PAYLOAD = 51, MIN = 52;

    /** A firmware file: its identity, version and bytes; crc is the CRC-32 of the bytes. */
    public static final class Firmware {
        public final int factory, firmware, key, version, crc;
        public final byte[] data;
        Firmware(int factory, int firmware, int key, int version, byte[] data) {
            this.factory = factory; this.firmware = firmware; this.key = key; this.version = version;
            this.data = data.clone();
            CRC32 c = new CRC32();
            c.update(data);
            this.crc = (int) c.getValue();
        }
    }

    private final int port;
    private final Map<String, Firmware> files = new LinkedHashMap<>();
    /** Checks (0x30) and chunk reads (0x32) answered so far, for tests. */
    public volatile int checks, reads;
    private DatagramSocket socket;
    private Thread receiver;
    private volatile boolean running;

    public CloudStandIn(int port) { this.port = port; }

    public int getPort() { return port; }

    /** Serves data as the newest file for (factory, firmware, key), replacing an earlier one. */
    public synchronized Firmware put(int factory, int firmware, int key, int version, byte[] data) {
        Firmware f = new Firmware(factory, firmware, key, version, data);
        files.put(id(factory, firmware, key), f);
        return f;
    }

    private static String id(int factory, int firmware, int key) { return factory + ":" + firmware + ":" + key; }

    public synchronized void start() throws java.io.IOException {
        if (running) return;
        socket = new DatagramSocket(null);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        running = true;
        receiver = new Thread(this::receiveLoop, "CloudStandIn-" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    public synchronized void stop() {
        running = false;
        if (socket != null) socket.close();
        if (receiver != null) {
            try { receiver.join(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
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
                if (reply == null) continue;
                byte[] enc = crypt(Cipher.ENCRYPT_MODE, reply);
                socket.send(new DatagramPacket(enc, enc.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (running) System.err.println("[cloud] " + e);
            }
        }
    }

    /** Answers one decrypted 0x10 frame; null for none (bad frame, other code, or a read of a file it lacks). */
    synchronized byte[] handle(byte[] req) {
        if (req.length < MIN || req[0] != REQ_CLOUD || !sumOk(req)) return null;
        int n = u16(req, LEN);
        if (PAYLOAD + n + 1 != req.length) return null;
        byte[] p = Arrays.copyOfRange(req, PAYLOAD, PAYLOAD + n);
        if (req[CODE] == CMD_CHECK && p.length >= 5) return reply(req, check(p));
        if (req[CODE] == CMD_READ && p.length >= 19) {
            byte[] content = read(p);
            return content == null ? null : reply(req, content);
        }
        if (req[CODE] == CMD_LOG_SIZE) return reply(req, logSize(req));
        if (req[CODE] == CMD_LOG_READ && p.length >= 6) {
            byte[] content = logRead(req, p);
            return content == null ? null : reply(req, content);
        }
        return null;
    }

    /**
     * SecureRequest: factory 2, firmware 2, key. ChannelPacket: factory 2, firmware 2, key, version 4,
     * size 4, CRC 4 (BE); version, size and CRC are 0 when the cloud holds no file for it.
     */
    private byte[] check(byte[] p) {
        checks++;
        Firmware f = files.get(id(u16(p, 0), u16(p, 2), p[4] & 0xFF));
        byte[] c = new byte[17];
        System.arraycopy(p, 0, c, 0, 5);
        if (f != null) {
            putInt(c, 5, f.version, false);
            putInt(c, 9, f.data.length, false);
            putInt(c, 13, f.crc, false);
        }
        return c;
    }

    /**
     * ExtendedSecureRequest: factory 2, firmware 2, key, version 4, CRC 4, offset 4, length 2 (BE).
     * ColorPacket: the same 19 bytes with the length served, then the file's bytes from the offset.
     */
    private byte[] read(byte[] p) {
        Firmware f = files.get(id(u16(p, 0), u16(p, 2), p[4] & 0xFF));
        int version = readInt(p, 5), offset = readInt(p, 13), length = u16(p, 17);
        if (f == null || f.version != version || offset < 0 || offset >= f.data.length) return null;
        reads++;
        int served = Math.min(length, f.data.length - offset);
        byte[] c = new byte[19 + served];
        System.arraycopy(p, 0, c, 0, 9);
        putInt(c, 9, f.crc, false);
        putInt(c, 13, offset, false);
        c[17] = (byte) (served >> 8);
        c[18] = (byte) served;
        System.arraycopy(f.data, offset, c, 19, served);
        return c;
    }

    // Gateway logs (energy report): the log database given for a gateway's MAC. StatusRequest
    // (0x40, no payload) gets its size (4 BE); ChallengeRequest (0x42: offset 4 BE, length 2 BE) gets
    // the offset, the length served and the bytes from the offset (ContentPacket).
    static final byte CMD_LOG_SIZE = 0x40, CMD_LOG_READ = 0x42;
    private final Map<String, byte[]> logs = new LinkedHashMap<>();
    /** Log chunks served so far, for tests. */
    public volatile int logReads;

    /** Serves data as the log database of the gateway with this MAC (6 bytes). */
    public synchronized void putLog(byte[] gatewayMac, byte[] data) { logs.put(Arrays.toString(gatewayMac), data.clone()); }

    private byte[] log(byte[] req) { return logs.get(Arrays.toString(Arrays.copyOfRange(req, 1, 7))); }

    private byte[] logSize(byte[] req) {
        byte[] f = log(req), c = new byte[4];
        putInt(c, 0, f == null ? 0 : f.length, false);
        return c;
    }

    private byte[] logRead(byte[] req, byte[] p) {
        byte[] f = log(req);
        int offset = readInt(p, 0), length = u16(p, 4);
        if (f == null || offset < 0 || offset >= f.length) return null;
        logReads++;
        int served = Math.min(length, f.length - offset);
        byte[] c = new byte[6 + served];
        putInt(c, 0, offset, false);
        c[4] = (byte) (served >> 8);
        c[5] = (byte) served;
        System.arraycopy(f, offset, c, 6, served);
        return c;
    }

    /** 0x15 frame: the request's MAC, name and password, its code, content length BE, its sequence, content, sum. */
    private static byte[] reply(byte[] req, byte[] content) {
        byte[] r = new byte[PAYLOAD + content.length + 1];
        System.arraycopy(req, 0, r, 0, CODE + 1);
        r[0] = RSP_CLOUD;
        r[LEN] = (byte) (content.length >> 8);
        r[LEN + 1] = (byte) content.length;
        r[SEQ] = req[SEQ];
        System.arraycopy(content, 0, r, PAYLOAD, content.length);
        r[r.length - 1] = sum(r, r.length - 1);
        return r;
    }

    static int readInt(byte[] b, int off) { return (u16(b, off) << 16) | u16(b, off + 2); }

    public static void main(String[] args) throws Exception {
        CloudStandIn cloud = new CloudStandIn(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        for (int i = 1; i < args.length; i++) {
            String[] idAndFile = args[i].split("=", 2);
            String[] id = idAndFile[0].split(":");
            cloud.put(Integer.parseInt(id[0], 16), Integer.parseInt(id[1], 16), Integer.parseInt(id[2]),
                    Integer.parseInt(id[3]), Files.readAllBytes(Paths.get(idAndFile[1])));
        }
        cloud.start();
        System.out.println("[cloud] firmware files on 127.0.0.1:" + cloud.getPort() + " (" + cloud.files.size() + " files)");
        new CountDownLatch(1).await();
    }
}
