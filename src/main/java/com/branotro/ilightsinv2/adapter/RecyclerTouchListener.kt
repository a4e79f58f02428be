/*
 * Feeds every touch event of a RecyclerView into a gesture detector without ever intercepting, and
 * turns recognized taps and long presses on rows whose root view has id vi_row_invBn_bn1 into
 * ItemClickListener calls. Single taps are split by horizontal position: taps in the outer 13.7%
 * on either side become side clicks, and the rest become ordinary clicks. The edge thresholds come
 * once from the activity's display width at construction. Long presses ignore position.
 */
package com.branotro.ilightsinv2.adapter

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GestureDetectorCompat
import androidx.recyclerview.widget.RecyclerView
import com.branotro.ilightsinv2.R

class RecyclerTouchListener(private val activity: Activity, val recyclerView: RecyclerView, val itemClickListener: ItemClickListener) : RecyclerView.OnItemTouchListener {

    /**
     * Built in init around GestureListener, which reads recyclerView and itemClickListener from
     * this instance.
     */
    private val gestureDetector: GestureDetectorCompat

    private val screenWidth: Int //In pixels.

    /**
     * For a 1080 px wide screen this is 147.96, and rightEdge is 932.04.
     */
    private val leftEdge: Double //13.7% of screen width.

    private val rightEdge: Double //86.3% of screen width.

    init {
        gestureDetector = GestureDetectorCompat(recyclerView.context, GestureListener())
        screenWidth = activity.resources.displayMetrics.widthPixels
        leftEdge = screenWidth.toDouble() * 0.137
        rightEdge = screenWidth.toDouble() * 0.863
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Returning false leaves the event to the RecyclerView and its children, such as row
        // buttons, so the detector only observes.
        gestureDetector.onTouchEvent(e)
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        gestureDetector.onTouchEvent(e)
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

    }

    //Interface to handle click listeners.
    interface ItemClickListener {
        /**
         * Called for taps between the edges; onItemSideClick gets edge taps, and onItemLongClick
         * gets long presses.
         */
        fun onItemClick(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, child: View, position: Int)
        fun onItemSideClick(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, child: View, position: Int)
        fun onItemLongClick(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>, child: View, position: Int)
    }

    /**
     * Taps near the left or right edge of an item are reported as side clicks.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(event: MotionEvent?) {
            // Coordinates are relative to the RecyclerView.
            val view = recyclerView.findChildViewUnder(event!!.x, event.y)

            if (view != null) {
                // Long presses on rows with any other id produce no callback.
                if (view.id == R.id.vi_row_invBn_bn1) {
                    itemClickListener.onItemLongClick(recyclerView.adapter!! as RecyclerView.Adapter<RecyclerView.ViewHolder>, view, recyclerView.getChildAdapterPosition(view))
                }
                return
            }
        }

        override fun onSingleTapUp(event: MotionEvent?): Boolean {
            val view = recyclerView.findChildViewUnder(event!!.x, event.y) //Get the item.
            if (view != null) { //Item clicked.
                if (view.id == R.id.vi_row_invBn_bn1) { //Inv button cell
                    // event.x is in RecyclerView coordinates, while the edges come from full
                    // screen width. On a 1080 px screen, x=100 gives a side click and x=500 gives
                    // a click. Both bounds are inclusive.
                    if (event.x <= leftEdge || event.x >= rightEdge)
                        itemClickListener.onItemSideClick(recyclerView.adapter!! as RecyclerView.Adapter<RecyclerView.ViewHolder>, view, recyclerView.getChildAdapterPosition(view)) //Handled.
                    else
                        itemClickListener.onItemClick(recyclerView.adapter!! as RecyclerView.Adapter<RecyclerView.ViewHolder>, view, recyclerView.getChildAdapterPosition(view)) //Handled.
                }
                // Returns true for any row hit, even one whose id does not match and so triggers
                // no callback.
                return true //Event handled.
            }
            // Reached when the tap lands outside every row.
            return false
        }

    }
}
