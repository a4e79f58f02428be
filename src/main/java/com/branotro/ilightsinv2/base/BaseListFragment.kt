/*
 * Base for list screens on the shared base_list_fragment layout, which holds a swipe-refresh
 * container, a recycler view and an overlay of progress bar, hint text and hint image. The three
 * show methods switch between content, loading and hint states by changing the visibility of the
 * same views, and only showHint makes the click layer respond. Swipe refresh stays off unless a
 * subclass overrides isSwipeRefreshEnabled; when on, each pull calls onRefresh with the layout,
 * and setRefreshing starts or stops its spinner.
 */
package com.branotro.ilightsinv2.base

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R

abstract class BaseListFragment : BaseFragment() {

    /**
     * Default for isSwipeRefreshEnabled; nothing in this class sets it, so the base value is
     * false.
     */
    private var swipeRefreshEnabled = false

    override val layoutId: Int
        get() = R.layout.base_list_fragment

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val refreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.fragmentSwipeRefreshLayout)
        // A disabled layout ignores the pull gesture, so with the default false no listener is
        // attached.
        refreshLayout.isEnabled = isSwipeRefreshEnabled
        if (isSwipeRefreshEnabled) {
            refreshLayout.setOnRefreshListener {
                val refreshLayout: SwipeRefreshLayout = requireView().findViewById(R.id.fragmentSwipeRefreshLayout)
                onRefresh(refreshLayout)
            }
        }
    }

    fun setRefreshing(isRefreshing: Boolean) {
        // requireView throws IllegalStateException before onCreateView or after onDestroyView; the
        // same limit applies to every show method below.
        requireView().findViewById<SwipeRefreshLayout>(R.id.fragmentSwipeRefreshLayout).isRefreshing = isRefreshing
    }

    open val isSwipeRefreshEnabled: Boolean
        get() = swipeRefreshEnabled

    open fun onRefresh(view: SwipeRefreshLayout) {}

    fun showContent() {
        // Undoes what showHint set on the click layer, so taps no longer reach its earlier
        // listener.
        requireView().findViewById<FrameLayout>(R.id.fragmentClickLayout).apply {
            isClickable = false
            isFocusable = false
            setOnClickListener(null)
        }
        requireView().findViewById<LinearLayout>(R.id.fragmentExtraLayout).visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.fragmentProgressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.fragmentHintText).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.fragmentHintImage).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).visibility = View.VISIBLE
    }

    fun showLoading() {
        requireView().findViewById<FrameLayout>(R.id.fragmentClickLayout).apply {
            isClickable = false
            isFocusable = false
            setOnClickListener(null)
        }
        requireView().findViewById<LinearLayout>(R.id.fragmentExtraLayout).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.fragmentProgressBar).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.fragmentHintText).apply {
            visibility = View.VISIBLE
            // The loading state reuses the hint text view with a fixed string resource.
            text = getString(R.string.call_device_def_name)
        }
        requireView().findViewById<ImageView>(R.id.fragmentHintImage).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).visibility = View.GONE
    }

    /**
     * onClickListener fires on any tap on the click layer while the hint is shown; a later
     * showContent or showLoading removes it.
     */
    fun showHint(hint: String, onClickListener: View.OnClickListener) {
        requireView().findViewById<FrameLayout>(R.id.fragmentClickLayout).apply {
            isClickable = true
            isFocusable = true
            setOnClickListener(onClickListener)
        }
        requireView().findViewById<LinearLayout>(R.id.fragmentExtraLayout).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.fragmentProgressBar).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.fragmentHintText).apply {
            visibility = View.VISIBLE
            text = hint
        }
        requireView().findViewById<ImageView>(R.id.fragmentHintImage).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.fragmentRecyclerView).visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
