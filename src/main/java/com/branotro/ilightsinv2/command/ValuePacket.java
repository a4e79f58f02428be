/*
 * Builds a packet for a device address and channel whose layout differs from SetPacket in two
 * ways: its marker is 66 instead of 65, and the single level byte comes before the args array. The
 * frame is byte 0x04, credentials, opcode 1 locally or 4 remotely, the cursor-encoded payload, one
 * sequence byte, then the payload written plainly.
 */
package com.branotro.ilightsinv2.command;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ActionPacket;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.g.constants.CommandConstants;
import com.branotro.ilightsinv2.util.ByteBuffers;

/**
 * Value packet.
 */
public class ValuePacket extends ActionPacket
{
	/**
	 * Left at 0 by the constructor, and create assigns the channel byte to it.
	 */
	public byte value = 0;

	protected ValuePacket(byte[] packetData)
	{
		super(packetData);
		byte[] defaultAddress = ByteBuffers.twoBytes;
		byte[] initValues = initBaseValues(packetData);
		initValues(packetData, initValues);
	}

	public static ValuePacket create(GatewayConnection connection,
									 byte[] addr, byte channel, byte[] args, byte level) {
		byte[] second = CommandConstants.sixthCode;
		PacketBuilder params = new PacketBuilder()
				.addByte((byte) 0x04)
				.addBytes(connection.getAccountName())
				.addBytes(connection.getAccountPassword())
				.addByte(!connection.isRemote() ? (byte) 1 : (byte) 4);
		ByteCursor secured = new ByteCursor();
		secured.advanceBy(addr);
		secured.advanceOne(channel);
		secured.advanceBy(second);
		// Fixed bytes after sixthCode are 66, 1, 0, 1, 0, the same in both copies.
		secured.advanceOne((byte) 66);
		secured.advanceOne((byte) 1);
		secured.advanceOne((byte) 0);
		secured.advanceOne((byte) 1);
		secured.advanceOne((byte) 0);
		secured.advanceOne(level);
		secured.advanceBy(args);
		params.addBytes(secured.toBytes());
		params.addByte(connection.nextSequence())
				.addBytes(addr)
				.addByte(channel)
				.addBytes(second)
				.addByte((byte) 66)
				.addByte((byte) 1)
				.addByte((byte) 0)
				.addByte((byte) 1)
				.addByte((byte) 0)
				.addByte(level)
				.addBytes(args);

		byte[] packetData = params.finish();
		ValuePacket packet = new ValuePacket(packetData);
		packet.value = channel;

		return packet;
	}

}
