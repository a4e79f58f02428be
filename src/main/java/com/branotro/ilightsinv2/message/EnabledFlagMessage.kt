/*
 * Carries a single boolean that marks something as enabled or disabled.
 */
package com.branotro.ilightsinv2.message

class EnabledFlagMessage(val flag: Boolean)
