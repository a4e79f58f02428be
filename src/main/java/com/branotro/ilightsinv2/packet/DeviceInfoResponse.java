/*
 * Parses a device info packet from a gateway, taking state and level from the parts array that
 * initBaseValues returns. parse yields null when packetDataCheck fails or isBroken reports true.
 */
package com.branotro.ilightsinv2.packet;

import com.branotro.ilightsinv2.protocol.GatewayParamsPacket;
import com.branotro.ilightsinv2.util.ByteBuffers;

/**
 * Device info packet received from a gateway.
 */
public class DeviceInfoResponse extends GatewayParamsPacket
{
	private byte state = 0;
	private byte level = 0;

	private DeviceInfoResponse(byte[] fullpacket)
	{
		super(fullpacket);
		initValues(fullpacket, initBaseValues(fullpacket));
	}
	
	public byte getState()
	{
		return state;
	}

	public byte getLevel() { return level; }
	
	@Override
	public byte[] getCommandDeviceAddress()
	{
		// Returns the same shared array whatever the packet contained.
		return ByteBuffers.twoBytes;
	}

	@Override
	protected void initValues(byte[] fullpacket, byte[] partspacket)
	{
		super.initValues(fullpacket, partspacket);
		// partspacket needs at least two elements, or an ArrayIndexOutOfBoundsException escapes
		// the constructor.
		this.state = partspacket[0];
		this.level = partspacket[1];
	}

	public static DeviceInfoResponse parse(byte[] fullpacket)
	{
		DeviceInfoResponse response = new DeviceInfoResponse(fullpacket);
		if (!response.packetDataCheck() ||
				response.isBroken())
		{
			return null;
		}

		return response;
	} 
}
