/*
 * A picker is built with FilePicker.from(activity), set up by chained setters that each return the
 * same object, and launched by start. start drops the activity reference, makes this picker the
 * companion's current one and empties the shared result list before it opens FilePickerActivity.
 * choose fills the list that selectedPaths returns. The companion state is shared, so the picker
 * started last decides both the options and the result.
 */
package com.branotro.ilightsinv2.filepicker.core

import android.app.Activity
import android.content.Intent
import com.branotro.ilightsinv2.activity.FilePickerActivity
import com.branotro.ilightsinv2.filepicker.ListItem

/**
 * Options of the picker screen (FilePickerActivity), started for a result. The screen reads the
 * options of the picker started last; on RESULT_OK selectedPaths() holds the chosen paths.
 */
class FilePicker private constructor(private var activity: Activity?) {
    /**
     * take(maxFiles) in choose needs this to be zero or more: 0 always empties the result, and a
     * negative count throws.
     */
    private var maxFiles = 1
    var filesSelectable = true
        private set
    var multiple = false
        private set
    private var listFilter: ListFilter? = null

    fun setMaxCount(count: Int): FilePicker {
        maxFiles = count
        return this
    }

    fun setFilter(filter: ListFilter): FilePicker {
        listFilter = filter
        return this
    }

    /** False: only a folder can be chosen. */
    fun setFileSelectable(selectable: Boolean): FilePicker {
        filesSelectable = selectable
        return this
    }

    /** True: file rows are checked and unchecked, and the choose button returns them. */
    fun setMulti(multi: Boolean): FilePicker {
        multiple = multi
        return this
    }

    fun start(requestCode: Int) {
        // A second start on the same picker throws here, because the next line clears activity.
        val from = activity!!
        activity = null
        current = this
        // A fresh list, so a result from an earlier pick is never reported for this one.
        paths = ArrayList()
        from.startActivityForResult(Intent(from, FilePickerActivity::class.java), requestCode)
    }

    /**
     * Keeps the paths of the entries the filter passes (the checked ones without a filter), at most
     * the max count; false when none is left.
     */
    fun choose(items: ArrayList<ListItem>): Boolean {
        // A filter replaces the checked-only default and sees every entry, checked or not.
        val kept = listFilter?.filter(items) ?: ArrayList(items.filter { it.isChecked })
        // Order is kept: with four passing entries and the default max of 1, only the first path
        // is returned.
        paths = ArrayList(kept.map { it.path }.take(maxFiles))
        return paths.isNotEmpty()
    }

    companion object {
        var current = FilePicker(null)
            private set
        private var paths = ArrayList<String>()

        fun from(activity: Activity): FilePicker = FilePicker(activity)

        fun selectedPaths(): ArrayList<String> = paths
    }
}
