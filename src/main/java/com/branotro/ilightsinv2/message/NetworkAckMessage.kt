/*
 * Message type whose constructor takes a ByteValuePacket from the command2 package.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.command2.ByteValuePacket

class NetworkAckMessage(packet: ByteValuePacket)
