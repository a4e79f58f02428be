/*
 * FilePicker.choose uses filter's result in place of the checked entries, then caps it at the max
 * count.
 */
package com.branotro.ilightsinv2.filepicker.core

import com.branotro.ilightsinv2.filepicker.ListItem

/**
 * Picks, from the shown entries (the chosen ones checked), those whose paths the picker returns.
 */
abstract class ListFilter {
    abstract fun filter(listData: ArrayList<ListItem>): ArrayList<ListItem>
}
