/*
 * Checks the byte layouts the gateway tests rely on. It covers the LoginRequest frame with its
 * trailing sum, and an AES round trip that keeps the frame length. It also covers local replies
 * with their state check and sum check, a list reply, and a scene record. Last, it checks server
 * replies read from their long header and a server reply too short to parse.
 */
package com.branotro.ilightsinv2;

import com.branotro.ilightsinv2.command2.LoginRequest;
import com.branotro.ilightsinv2.packet.ReservedPacket;
import com.branotro.ilightsinv2.packet.SceneDataPacket;
import com.branotro.ilightsinv2.packet.StatusPacket3;
import com.branotro.ilightsinv2.packets.HeaderPacket;
import com.branotro.ilightsinv2.util.AesCipher;
import com.branotro.ilightsinv2.util.ByteUtils;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** The frame rules the gateway tests rest on: request layout, sum, encryption and the reply families. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * One fixed address is used by every built reply, so parsed addresses can be compared against
     * it.
     */
    private static final byte[] MAC = {2, 0x53, 0x49, 0x47, (byte) 0xE6, 0x1B};

    /** A local reply: type 06, account number - 1, MAC, state (the request's code), length, sequence, content, sum. */
    private static byte[] reply(byte state, byte sequence, byte... content) {
        // The 13 extra bytes are type 0, account 1, address 2 to 7, state 8, byte 9, length 10,
        // sequence 11 and the sum last. Six bytes of content, for example, give 19 bytes with the
        // sum at index 18.
        byte[] frame = new byte[13 + content.length];
        frame[0] = 0x06;
        System.arraycopy(MAC, 0, frame, 2, 6);
        frame[8] = state;
        frame[10] = (byte) content.length;
        frame[11] = sequence;
        System.arraycopy(content, 0, frame, 12, content.length);
        return withSum(frame);
    }

    /** A server (0x15) reply of this length to the log size request (0x40): MAC at 1, code at 47, the rest zero. */
    private static byte[] logSizeReply(int length) {
        // No sum is added here; callers that need one pass the frame through withSum, which
        // overwrites the last byte. For a length of 56, that is index 55.
        byte[] frame = new byte[length];
        frame[0] = 0x15;
        System.arraycopy(MAC, 0, frame, 1, 6);
        frame[47] = 0x40;
        return frame;
    }

    private static byte[] withSum(byte[] frame) {
        // Adds every byte but the last as signed values and keeps the low 8 bits, so overflow
        // wraps. For example, {6, 1, 0} gets a sum of 7.
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) sum += frame[i];
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    @Test
    public void requestFrameLayoutSumAndEncryption() throws Exception {
        byte[] account = ByteUtils.stringToBytes("Admin", 24);
        byte[] password = ByteUtils.stringToBytes("00000000", 16);
        byte[] time = {1, 2, 3, 4, 5, 6};
        byte[] frame = LoginRequest.Factory.create(account, password, (byte) 7, time).getPacketData();

        // 52 bytes = type 1 + account 24 + password 16 + code 1 + length 2 + sequence 1 + time 6 +
        // sum 1.
        assertEquals(52, frame.length);
        assertEquals(0x01, frame[0]);
        assertArrayEquals(account, Arrays.copyOfRange(frame, 1, 25));
        assertArrayEquals(password, Arrays.copyOfRange(frame, 25, 41));
        assertEquals(0x50, frame[41]);
        assertArrayEquals(new byte[]{0, 6}, Arrays.copyOfRange(frame, 42, 44));
        assertEquals(7, frame[44]);
        assertArrayEquals(time, Arrays.copyOfRange(frame, 45, 51));
        // Recomputing the sum on a copy must leave it unchanged, which shows the factory wrote a
        // correct sum.
        assertArrayEquals(frame, withSum(frame.clone()));

        LoginRequest parsed = new LoginRequest(frame);
        assertEquals(6, parsed.getParamsLength());
        assertEquals(7, parsed.getCommandOrder());

        byte[] encrypted = AesCipher.encrypt(frame);
        // The ciphertext has the same length as the plain frame, differs from it, and decrypts
        // back to it.
        assertEquals(frame.length, encrypted.length);
        assertFalse(Arrays.equals(frame, encrypted));
        assertArrayEquals(frame, AesCipher.decrypt(encrypted));
    }

    @Test
    public void localReplyParsesItsHeaderAndIsRejectedWhenBroken() {
        ReservedPacket packet = ReservedPacket.Factory.parse(reply((byte) 0x50, (byte) 9, new byte[6]));
        // Byte 1 is left at 0, and the parser reports account 1.
        assertEquals(1, packet.getRecAccountNum());
        assertArrayEquals(MAC, packet.getBaseGatewayMacAddress());
        assertEquals(9, packet.getCommandOrder());

        // The same reply with state 0 is rejected, and so is one whose sum byte is off by one.
        assertNull(ReservedPacket.Factory.parse(reply((byte) 0, (byte) 9, new byte[6])));
        byte[] badSum = reply((byte) 0x50, (byte) 9, new byte[6]);
        badSum[badSum.length - 1]++;
        assertNull(ReservedPacket.Factory.parse(badSum));
    }

    @Test
    public void listRepliesReadTheirContentAfterTheHeader() {
        // A one-byte content of 3 under state 0x90 parses back to 3.
        assertEquals(3, StatusPacket3.Companion.parse(reply((byte) 0x90, (byte) 2, (byte) 3)).parse());
    }

    @Test
    public void serverReplyReadsSequenceAndContentAfterItsLongHeader() {
        // In a 56-byte server frame, the sequence sits at 50, the four size bytes at 51 to 54, and
        // the sum at 55.
        byte[] frame = logSizeReply(56);
        frame[50] = 4;
        byte[] size = {0, 0, 0x10, 0};
        System.arraycopy(size, 0, frame, 51, 4);
        HeaderPacket packet = HeaderPacket.Factory.parse(withSum(frame));
        assertEquals(4, packet.getCommandOrder());
        assertArrayEquals(MAC, packet.getGatewayMacAddress());
        assertArrayEquals(size, packet.getSizeBytes());
    }

    @Test
    public void sceneRecordWithNoEntriesParses() {
        byte[] record = new byte[26];   // number, name 24, count 0
        record[0] = 5;
        SceneDataPacket scene = SceneDataPacket.Factory.parse(reply((byte) 0x1A, (byte) 3, record));
        assertEquals(5, scene.getFlag());
        assertEquals(0, scene.getEntries().size());
    }

    @Test
    public void shortServerReplyGivesNull() {
        // A 50-byte frame ends before the sequence byte at index 50, so the parser returns null.
        assertNull(HeaderPacket.Factory.parse(withSum(logSizeReply(50))));
    }
}
