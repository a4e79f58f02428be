/*
 * Message type whose constructor takes a SetDeviceOrGroupDataPacket from the command2 package.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.command2.SetDeviceOrGroupDataPacket

class NetworkPacketMessage(packet: SetDeviceOrGroupDataPacket)
