/*
 * Carries one boolean flag with no further context of its own.
 */
package com.branotro.ilightsinv2.message

class FlagMessage(val flag: Boolean)
