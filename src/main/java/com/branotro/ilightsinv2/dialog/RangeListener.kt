/*
 * Abstract callback: a subclass must implement onRangeChanged, while overriding onStart is
 * optional.
 */
package com.branotro.ilightsinv2.dialog

abstract class RangeListener {
        /**
         * Optional hook that does nothing unless a subclass overrides it.
         */
        open fun onStart(){

        }
        /**
         * Reports the new range as min and max values.
         */
        abstract fun onRangeChanged(min: Int, max: Int)

}
