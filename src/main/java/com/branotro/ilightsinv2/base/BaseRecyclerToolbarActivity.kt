/*
 * Base for toolbar screens built around one vertical RecyclerView. onCreate runs, in order,
 * initViews, initData, the recycler setup that creates the adapter, the optional head view and the
 * swipe-refresh wiring. The inner RecyclerAdapter holds no data: item count, view types, creation
 * and binding all go to the abstract methods the subclass implements, so the subclass owns the
 * list and the adapter must be notified when that list changes.
 */
package com.branotro.ilightsinv2.base

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.viewholder.DividerDecoration

abstract class BaseRecyclerToolbarActivity : BaseToolbarActivity() {
    /**
     * Assigned only in setupRecyclerView, which runs after initViews and initData; reading it from
     * either of those throws UninitializedPropertyAccessException.
     */
    protected lateinit var adapter: RecyclerAdapter

    private var headViewResId = 0

    override fun getLayoutResId(): Int = R.layout.base_recycler_toolbar_activity

    /**
     * Backing defaults for the open flags below; nothing here changes them, so a subclass turns a
     * feature on by overriding its getter.
     */
    private var swipeRefreshEnabled = false
    private var dividerEnabled = false

    // Layout id of an optional head view; 0 means none
    protected open val headViewId: Int
        get() = headViewResId

    protected open val isSwipeRefreshEnabled: Boolean
        get() = swipeRefreshEnabled

    protected open val isDividerEnabled: Boolean
        get() = dividerEnabled

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initViews()
        initData()
        setupRecyclerView()
        setupHeadView()
        setupSwipeRefresh()
    }

    abstract fun initData()

    abstract fun initViews()

    abstract fun createViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder

    abstract fun bindViewHolder(holder: RecyclerView.ViewHolder?, position: Int)

    abstract fun getItemViewType(position: Int): Int

    abstract fun getItemCount(): Int

    protected open fun onRefresh(view: SwipeRefreshLayout) {}

    /**
     * Returns the lateinit adapter, so it has the same limit on when it may be called.
     */
    protected fun initToolbar(): RecyclerAdapter {
        return adapter
    }

    private fun setupRecyclerView() {
        val recyclerView : RecyclerView = findViewById(R.id.baseRecyclerToolbarRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = RecyclerAdapter()
        recyclerView.adapter = adapter
        if (isDividerEnabled) {
            addDivider()
        }
    }

    protected fun addHeadView(headView: View) {
        val headLayout : LinearLayout = findViewById(R.id.baseRecyclerToolbarHeadLayout)
        // Head views go into the LinearLayout in call order; they are not list items and are not
        // counted by getItemCount.
        headLayout.addView(headView)
    }

    private fun setupHeadView() {
        if (headViewId != 0) {
            // If inflateLayout throws, only setupHeadView returns; onCreate still goes on to
            // setupSwipeRefresh.
            val headView = try {
                inflateLayout(headViewId)
            } catch (e: Exception) {
                return
            }
            addHeadView(headView)
        }
    }

    private fun setupSwipeRefresh() {
        if (isSwipeRefreshEnabled) {
            val refreshLayout : SwipeRefreshLayout = findViewById(R.id.baseRecyclerToolbarSwipeRefreshLayout)
            refreshLayout.setOnRefreshListener {
                val refreshLayout: SwipeRefreshLayout = findViewById(R.id.baseRecyclerToolbarSwipeRefreshLayout)
                onRefresh(refreshLayout)
            }
        } else {
            // With refresh off the layout is disabled so the pull gesture does nothing.
            val refreshLayout : SwipeRefreshLayout = findViewById(R.id.baseRecyclerToolbarSwipeRefreshLayout)
            refreshLayout.isEnabled = false
        }
    }

    private fun addDivider() {
        val localityRecyclerView : RecyclerView = findViewById(R.id.baseRecyclerToolbarRecyclerView)
        localityRecyclerView.addItemDecoration(DividerDecoration(this))
    }

    /**
     * Inner so it can call the activity's abstract methods through
     * this@BaseRecyclerToolbarActivity; positions and view types pass through unchanged.
     */
    inner class RecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount(): Int {
            return this@BaseRecyclerToolbarActivity.getItemCount()
        }

        override fun getItemViewType(position: Int): Int {
            return this@BaseRecyclerToolbarActivity.getItemViewType(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return this@BaseRecyclerToolbarActivity.createViewHolder(parent, viewType)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            this@BaseRecyclerToolbarActivity.bindViewHolder(holder, position)
        }
    }

    /**
     * Lookup of a view of the layout; subclasses may cache it.
     */
    open fun findViewCached(viewId: Int): View? {
        // This base version keeps no cache and looks the view up on every call.
        return findViewById(viewId)
    }
}
