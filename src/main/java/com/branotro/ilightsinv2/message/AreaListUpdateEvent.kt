/*
 * It has no members of its own, so only its type tells receivers anything.
 */
package com.branotro.ilightsinv2.message

/**
 * Neither i nor position is stored, and the no-arg constructor passes 0 with no positions.
 */
class AreaListUpdateEvent(i: Int, vararg position: Int) {
    constructor() : this(0)
}
