/*
 * Confirm button for a single list wheel that maps the shown row to an hour from the given list,
 * reports that hour, and cancels the dialog.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.dialog.PanelEventListener

internal class HourPickerConfirmListener(private val recycler: RecyclerView,
                                private val adapter: BaseActivity.ListPickerAdapter,
                                private val callback: PanelEventListener,
                                private val list: ArrayList<Int>,
                                private val dialog: Dialog)
    : View.OnClickListener {

    override fun onClick(view: View?) {
        // The row is the first attached child's position plus two, wrapped by the adapter's value
        // count, so position 5 of 24 gives 7 and then list[7]; the list must be at least that
        // long.
        val i = (recycler.getChildAdapterPosition(recycler.getChildAt(0))+2)%adapter.values.size
        val hour = list[i]
        callback.onValueChanged(hour)
        dialog.cancel()
    }
}
