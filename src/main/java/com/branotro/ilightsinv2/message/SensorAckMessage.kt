/*
 * Wraps a SecureRequest from the sensor protocol package in its own message type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.protocol.sensor.SecureRequest

class SensorAckMessage(packet: SecureRequest) {
    val packet = packet
}
