/*
 * A plain holder: isChecked starts false, and extra() returns null unless a subclass overrides it.
 */
package com.branotro.ilightsinv2.filepicker

/**
 * An entry the file picker offers: its path, whether the user chose it, and the extra a filter may look at.
 */
open class ListItem(val path: String) {
    var isChecked = false

    open fun extra(): Any? = null
}
