/*
 * Confirm button for a dialog with two number wheels: reads the value each wheel shows, reports
 * the pair to the range listener, then cancels the dialog.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.dialog.RangeListener

internal class DualPickerConfirmListener(private val recycler: RecyclerView,
                                private val adapter: BaseActivity.NumberPickerAdapter,
                                private val secondRecycler: RecyclerView,
                                private val secondAdapter: BaseActivity.NumberPickerAdapter,
                                private val callback: RangeListener,
                                private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        // The chosen value is two positions past the first attached child, wrapped by the adapter
        // count; with count 24 and first child at 23, (23+2)%24 gives 1. The count must be
        // nonzero.
        val value0 = (recycler.getChildAdapterPosition(recycler.getChildAt(0))+2)%adapter.count
        val value1 = (secondRecycler.getChildAdapterPosition(secondRecycler.getChildAt(0))+2)%secondAdapter.count
        callback.onRangeChanged(value0, value1)
        dialog.cancel()
    }
}
