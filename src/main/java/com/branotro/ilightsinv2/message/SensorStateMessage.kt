/*
 * Wraps a ChallengeRequest from the sensor protocol package in its own message type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.protocol.sensor.ChallengeRequest

class SensorStateMessage(packet: ChallengeRequest) {
    val packet = packet
}
