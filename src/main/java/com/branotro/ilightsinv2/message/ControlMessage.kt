package com.branotro.ilightsinv2.message

/**
 * Has no fields, so its type alone is the signal; the empty parentheses only declare a no-argument
 * constructor.
 */
class ControlMessage()
