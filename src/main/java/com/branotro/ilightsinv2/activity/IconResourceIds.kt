package com.branotro.ilightsinv2.activity

/**
 * Returns a fixed list of resource ids.
 */
internal object IconResourceIds : () -> Array<Int> {
    /**
     * A new array on every call, so callers may change it freely.
     */
    override fun invoke(): Array<Int> {
        return arrayOf(
            2131296877, 2131296879, 2131296881,
            2131296880
        )
    }
}
