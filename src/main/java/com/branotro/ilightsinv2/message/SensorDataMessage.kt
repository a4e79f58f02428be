/*
 * Wraps an ExtendedSecureRequest from the sensor protocol package in its own message type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.protocol.sensor.ExtendedSecureRequest

class SensorDataMessage(packet: ExtendedSecureRequest) {
    val packet = packet
}
