/*
 * Carries a year and a month, both held as strings rather than numbers.
 */
package com.branotro.ilightsinv2.message

class DateRangeMessage(val year: String, val month: String)
