/*
 * Wraps a StatusRequest from the sensor protocol package in its own message type.
 */
package com.branotro.ilightsinv2.message

import com.branotro.ilightsinv2.protocol.sensor.StatusRequest

class SensorConfigMessage(packet: StatusRequest) {
    val packet = packet
}
