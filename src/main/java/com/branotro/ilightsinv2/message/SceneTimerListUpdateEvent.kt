/*
 * Event type signalling a change to the scene timer list.
 */
package com.branotro.ilightsinv2.message

class SceneTimerListUpdateEvent(start: Int = 0, vararg position: Int) {

}
