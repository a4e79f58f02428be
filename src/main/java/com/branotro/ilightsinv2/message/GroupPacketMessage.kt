package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.command2.LoginRequest

/**
 * Login time-out: holds the LoginRequest that got no reply.
 */
class GroupPacketMessage(val packet: LoginRequest) {

}
