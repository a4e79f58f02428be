/*
 * Assembles command packets for a device address and channel. Every factory uses one frame: byte
 * 0x04, account name, account password, an opcode, the payload fed through a ByteCursor, one
 * sequence byte, then the same payload written plainly. createRaw takes every field as a
 * parameter, and createWithKeyForAdd, createWithKey and createShort delegate to it. createSimple
 * delegates to createAddressed, and createDefault delegates to createCommand. Some factories then
 * stamp type, deviceAddress and channel onto the public fields, and those fields otherwise keep
 * their defaults.
 */
package com.branotro.ilightsinv2.command;

import com.branotro.ilightsinv2.connection.GatewayConnection;
import com.branotro.ilightsinv2.protocol.ActionPacket;
import com.branotro.ilightsinv2.protocol.ByteCursor;
import com.branotro.ilightsinv2.protocol.PacketBuilder;
import com.branotro.ilightsinv2.g.constants.CommandConstants;
import com.branotro.ilightsinv2.util.ByteBuffers;
import com.branotro.ilightsinv2.util.ByteUtils;

/**
 * Command packet.
 */
public class CommandPacket extends ActionPacket
{
	/**
	 * Stays 0 unless a factory sets it: 4 for createWithKeyForAdd, 1 for createTimed, 3 for
	 * createAddressed and createSimple, 5 for createWithKey and createShort, and 6 for
	 * createDefault.
	 */
	public int type = 0;
	/**
	 * Holds the shared ByteBuffers.twoBytes array until a factory assigns the caller's addr, which
	 * is stored by reference.
	 */
	public byte[] deviceAddress = ByteBuffers.twoBytes;
	public byte channel = 0;

	protected CommandPacket(byte[] packetData)
	{
		super(packetData);
		byte[] initValues = initBaseValues(packetData);
		initValues(packetData, initValues);
	}
	
	public static CommandPacket createWithKeyForAdd(GatewayConnection connection,
				byte[] addr, byte ch, byte arg0, byte arg1, byte level, byte[] params) 
	{
		// Opcode is 4 for a remote connection and 1 otherwise, with args {0, 4}, commandType 0,
		// outputId 1 and magic byte 3. params must hold at least two bytes, because its first two
		// are swapped and a zero is appended: {0x12, 0x34} becomes {0x34, 0x12, 0}.
		CommandPacket packet = createRaw(connection.isRemote() ? (byte) 4 : (byte) 1,
				connection.getAccountName(), connection.getAccountPassword(), connection.nextSequence(),
				addr, ch, new byte[] { 0, 4 }, (byte) 0, (byte) 1, arg0, arg1, level, (byte) 3,
				new byte[] { params[1], params[0], 0 });

		packet.type = 4;
		packet.deviceAddress = addr;
		packet.channel = ch;

		return packet;
	}

	public void setType(int t) {
		this.type = t;
	}
	
	/**
	 * Opcode is 1 for a local connection and 4 for a remote one. Six single argument bytes follow
	 * command, and args comes last. The packet keeps the default type, deviceAddress and channel.
	 */
	public static CommandPacket createCommand(GatewayConnection connection,
				byte[] addr, byte ch, byte[] command, byte arg0, byte arg1, byte arg2, byte arg3, byte arg4, byte arg5,
				byte[] args) 
	{
		PacketBuilder params = new PacketBuilder()
				.addByte((byte) 0x04)
				.addBytes(connection.getAccountName())
				.addBytes(connection.getAccountPassword())
				.addByte(!connection.isRemote() ? (byte) 1 : (byte) 4);
		// The cursor is fed exactly the fields that are written plainly after the sequence byte,
		// in the same order.
		ByteCursor secured = new ByteCursor();
		secured.advanceBy(addr);
		secured.advanceOne(ch);
		secured.advanceBy(command);
		secured.advanceOne(arg0);
		secured.advanceOne(arg1);
		secured.advanceOne(arg2);
		secured.advanceOne(arg3);
		secured.advanceOne(arg4);
		secured.advanceOne(arg5);
		secured.advanceBy(args);
		params.addBytes(secured.toBytes());
		params.addByte(connection.nextSequence());
		params.addBytes(addr)
				.addByte(ch)
				.addBytes(command)
				.addByte(arg0)
				.addByte(arg1)
				.addByte(arg2)
				.addByte(arg3)
				.addByte(arg4)
				.addByte(arg5)
				.addBytes(args);

		byte[] packetData = params.finish();
		return new CommandPacket(packetData);
	}
	
	/**
	 * Like createCommand but with five argument bytes and partialSeq appended last. Only the
	 * channel field is set afterwards.
	 */
	public static CommandPacket createSequenced(GatewayConnection connection,
				byte[] addr, byte ch, byte[] command, byte arg0, byte arg1, byte arg2, byte arg3, byte arg4, byte[] args, byte[] partialSeq) 
	{
		PacketBuilder params = new PacketBuilder()
				.addByte((byte) 0x04)
				.addBytes(connection.getAccountName())
				.addBytes(connection.getAccountPassword())
				.addByte(!connection.isRemote() ? (byte) 1 : (byte) 4);
		ByteCursor secured = new ByteCursor();
		secured.advanceBy(addr);
		secured.advanceOne(ch);
		secured.advanceBy(command);
		secured.advanceOne(arg0);
		secured.advanceOne(arg1);
		secured.advanceOne(arg2);
		secured.advanceOne(arg3);
		secured.advanceOne(arg4);
		secured.advanceBy(args);
		secured.advanceBy(partialSeq);
		params.addBytes(secured.toBytes());
		params.addByte(connection.nextSequence());
		params.addBytes(addr)
				.addByte(ch)
				.addBytes(command)
				.addByte(arg0)
				.addByte(arg1)
				.addByte(arg2)
				.addByte(arg3)
				.addByte(arg4)
				.addBytes(args)
				.addBytes(partialSeq);
		
		byte[] packetData = params.finish();
		CommandPacket packet = new CommandPacket(packetData);
		packet.channel = ch;
		return packet;
	}

	/**
	 * Unlike the other factories, it takes the opcode, credentials and sequence byte directly
	 * instead of reading them from a connection, and it sets none of the public fields.
	 */
	public static CommandPacket createRaw(byte opcode, byte[] accountName, byte[] accountPassword, byte sequence,
										  byte[] addr, byte ch, byte[] args, byte commandType, byte outputId, byte stateType, byte action, byte value,
										  byte magicbyte3, byte[] params) {
		PacketBuilder packet = new PacketBuilder()
				.addByte((byte) 0x04)
				.addBytes(accountName)
				.addBytes(accountPassword)
				.addByte(opcode);
		ByteCursor secured = new ByteCursor();
		secured.advanceBy(addr);
		secured.advanceOne(ch);
		secured.advanceBy(args);
		secured.advanceOne(commandType);
		secured.advanceOne(outputId);
		secured.advanceOne(stateType);
		secured.advanceOne(action);
		secured.advanceOne(value);
		secured.advanceOne(magicbyte3);
		secured.advanceBy(params);
		packet.addBytes(secured.toBytes());
		packet.addByte(sequence)
				.addBytes(addr)
				.addByte(ch)
				.addBytes(args)
				.addByte(commandType)
				.addByte(outputId)
				.addByte(stateType)
				.addByte(action)
				.addByte(value)
				.addByte(magicbyte3)
				.addBytes(params);
		CommandPacket commandPacket = new CommandPacket(packet.finish());
		return commandPacket;
	}

	public static CommandPacket createTimed(GatewayConnection connection,
			byte[] addr, byte ch, byte arg0, byte arg1, byte arg2, int time) 
	{
		byte[] command1 = CommandConstants.firstCode;
		// time becomes bytes through ByteUtils.shortToBytes and then passes through
		// ByteUtils.reverseBytes2, and that result is appended last in both copies.
		byte[] time2b = ByteUtils.shortToBytes(time);
		byte[] reversedTime = ByteUtils.reverseBytes2(time2b);
		PacketBuilder params = new PacketBuilder()
		.addByte((byte) 0x04)
				.addBytes(connection.getAccountName())
				.addBytes(connection.getAccountPassword())
				.addByte(!connection.isRemote() ? (byte) 1 : (byte) 4);
		ByteCursor secured = new ByteCursor();
		secured.advanceBy(addr);
		secured.advanceOne(ch);
		// Payload after addr and ch is firstCode, 0, 1, arg0, arg1, arg2, the marker 2, then the
		// reversed time bytes.
		secured.advanceBy(command1);
		secured.advanceOne((byte) 0);
		secured.advanceOne((byte) 1);
		secured.advanceOne(arg0);
		secured.advanceOne(arg1);
		secured.advanceOne(arg2);
		secured.advanceOne((byte) 2);
		secured.advanceBy(reversedTime);
		params.addBytes(secured.toBytes());
		params.addByte(connection.nextSequence())
				.addBytes(addr)
				.addByte(ch)
				.addBytes(command1)
				.addByte((byte) 0)
				.addByte((byte) 1)
				.addByte(arg0)
				.addByte(arg1)
				.addByte(arg2)
				.addByte((byte) 2)
				.addBytes(reversedTime);

		byte[] packetData = params.finish();
		CommandPacket packet = new CommandPacket(packetData);
		packet.type = 1;
		packet.deviceAddress = addr;
		packet.channel = ch;

		return packet;
	}
	
	public static CommandPacket createSimple(GatewayConnection connection,
				byte[] addr, byte ch, byte[] command) 
	{
		// Delegates with arg0 = 0, arg1 = 1 and arg2 = 0, so the result also gets type 3.
		return createAddressed(connection, addr, ch, command, (byte) 0, (byte) 1, (byte) 0);
	}
	
	public static CommandPacket createAddressed(GatewayConnection connection,
				byte[] addr, byte ch, byte[] command, byte arg0, byte arg1, byte arg2) 
	{
		// After addr and ch the payload is sixthCode, 3, 1, arg0, arg1, arg2, 9, then command.
		// Here command sits at the end, whereas in createCommand it follows the channel.
		byte[] second = CommandConstants.sixthCode;
		PacketBuilder params = new PacketBuilder()
				.addByte((byte) 0x04)
				.addBytes(connection.getAccountName())
				.addBytes(connection.getAccountPassword())
				.addByte(!connection.isRemote() ? (byte) 1 : (byte) 4);
		ByteCursor secured = new ByteCursor();
		secured.advanceBy(addr);
		secured.advanceOne(ch);
		secured.advanceBy(second);
		secured.advanceOne((byte) 3);
		secured.advanceOne((byte) 1);
		secured.advanceOne(arg0);
		secured.advanceOne(arg1);
		secured.advanceOne(arg2);
		secured.advanceOne((byte) 9);
		secured.advanceBy(command);
		params.addBytes(secured.toBytes());
		params.addByte(connection.nextSequence())
				.addBytes(addr)
				.addByte(ch)
				.addBytes(second)
				.addByte((byte) 3)
				.addByte((byte) 1)
				.addByte(arg0)
				.addByte(arg1)
				.addByte(arg2)
				.addByte((byte) 9)
				.addBytes(command);

		byte[] packetData = params.finish();
		CommandPacket packet = new CommandPacket(packetData);
		packet.type = 3;
		packet.deviceAddress = addr;
		packet.channel = ch;

		return packet;
	}
	
	public static CommandPacket createWithKey(GatewayConnection connection,
			byte[] addr, byte ch, byte arg0, byte arg1, byte arg2, byte[] parameter) 
	{
		// Same layout as createWithKeyForAdd except commandType 3 and magic byte 2, with only the
		// two parameter bytes swapped: {0x12, 0x34} becomes {0x34, 0x12}. parameter needs at least
		// two elements.
		CommandPacket packet = createRaw(connection.isRemote() ? (byte) 4 : (byte) 1,
				connection.getAccountName(), connection.getAccountPassword(), connection.nextSequence(),
				addr, ch, new byte[] { 0, 4 }, (byte) 3, (byte) 1, arg0, arg1, arg2,
				(byte) 2, new byte[] {parameter[1], parameter[0]});

		packet.type = 5;
		packet.deviceAddress = addr;
		packet.channel = ch;

		return packet;
	}
	public static CommandPacket createShort(GatewayConnection connection,
			byte[] addr, byte ch, byte arg0, byte arg1, byte arg2)
	{
		// Uses commandType 4, magic byte 0 and an empty params array, so the payload ends with
		// arg2 followed by 0.
		CommandPacket packet = createRaw(connection.isRemote() ? (byte) 4 : (byte) 1,
				connection.getAccountName(), connection.getAccountPassword(), connection.nextSequence(),
				addr, ch, new byte[] { 0, 4 }, (byte) 4, (byte) 1, arg0, arg1, arg2,
				(byte) 0,  new byte[] {});

		packet.type = 5;
		packet.deviceAddress = addr;
		packet.channel = ch;

		return packet;
	}

	public static CommandPacket createDefault(GatewayConnection connection,
				byte[] addr, byte ch) {
		// Passes sixthCode with the bytes 16, 1, 0, 0, 0, 0 and empty args, then sets type 6 over
		// the 0 that createCommand leaves.
		CommandPacket packet = createCommand(connection, addr, ch, CommandConstants.sixthCode,
				(byte) 16, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, new byte[] {});
		packet.type = 6;
		packet.deviceAddress = addr;
		packet.channel = ch;
		return packet;
	}
}
