/*
 * Carries a kind byte, a code byte, a length and an enabled flag together.
 */
package com.branotro.ilightsinv2.message

class KindCodeMessage(val kind: Byte, val code: Byte, val length: Int, val enabled: Boolean) {

}
