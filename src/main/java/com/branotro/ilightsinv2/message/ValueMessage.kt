/*
 * Carries a single integer value with no further context of its own.
 */
package com.branotro.ilightsinv2.message

class ValueMessage(val value: Int) {

}
