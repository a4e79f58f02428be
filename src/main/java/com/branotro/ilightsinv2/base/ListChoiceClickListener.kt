/*
 * On the confirm click, turns the list's scroll position into a chosen index. It reports the
 * matching string and then the index to the panel listener, then closes the dialog.
 */
package com.branotro.ilightsinv2.base

import android.app.Dialog
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.dialog.PanelEventListener

internal class ListChoiceClickListener(
    private val recyclerView: RecyclerView,
    private val adapter: BaseActivity.StringPickerAdapter,
    private val listener: PanelEventListener,
    private val items: Array<String>,
    private val dialog: Dialog
): View.OnClickListener{
    override fun onClick(view: View?) {
        // The chosen entry is the one two rows below the first visible row.
        val selectedIndex = (
                recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0))
                        + 2) % adapter.values.size
        // The index wraps by adapter.values.size: first visible position 9 of 10 gives 11 % 10 =
        // 1. Items must cover that index, and an empty adapter throws on the modulo.
        listener.onMessage(items[selectedIndex])
        listener.onValueChanged(selectedIndex)
        dialog.cancel()
    }
}
