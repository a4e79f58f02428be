/*
 * Carries a year held as a string rather than a number.
 */
package com.branotro.ilightsinv2.message

class YearMessage(val year: String)
