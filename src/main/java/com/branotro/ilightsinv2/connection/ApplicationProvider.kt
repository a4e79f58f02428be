package com.branotro.ilightsinv2.connection

import com.branotro.ilightsinv2.application.MyApplication

/**
 * Supplies the application instance on demand rather than holding it.
 */
private object ApplicationProvider : () -> MyApplication {
    override fun invoke() = MyApplication.getInstance()

}
