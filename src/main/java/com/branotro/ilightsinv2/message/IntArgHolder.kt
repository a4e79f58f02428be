/*
 * Takes one integer argument at construction and exposes nothing.
 */
package com.branotro.ilightsinv2.message

/**
 * Because i is not declared val, the integer is not kept.
 */
class IntArgHolder(i: Int)
