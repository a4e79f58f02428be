/*
 * Each invoke builds a new Handler bound to the calling thread's Looper, so that thread must have
 * one.
 */
package com.branotro.ilightsinv2.base

import android.os.Handler

internal object HandlerProvider : () -> Handler {
    override fun invoke(): Handler = Handler()
}
