/*
 * Carries one boolean flag that marks a ready or not-ready state.
 */
package com.branotro.ilightsinv2.message

class ReadyFlagMessage(val flag: Boolean)
