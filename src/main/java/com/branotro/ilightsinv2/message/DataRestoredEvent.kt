/*
 * Declares a class with no data, identified only by its type.
 */
package com.branotro.ilightsinv2.message

class DataRestoredEvent
