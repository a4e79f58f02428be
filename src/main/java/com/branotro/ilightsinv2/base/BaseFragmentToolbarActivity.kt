/*
 * Hosts one fragment under a toolbar: after BaseToolbarActivity's onCreate, the subclass supplies
 * the fragment through initToolbar and it is put into the layout's frame by a committed replace
 * transaction.
 */
package com.branotro.ilightsinv2.base

import android.os.Bundle
import android.widget.FrameLayout
import com.branotro.ilightsinv2.R

abstract class BaseFragmentToolbarActivity<T : BaseFragment> : BaseToolbarActivity() {

    override fun getLayoutResId(): Int = R.layout.base_fragment_toolbar_activity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        replaceFragment(initToolbar())
    }

    protected abstract fun initToolbar(): T

    /**
     * Uses replace, not add, so each onCreate call leaves a single fragment in the container.
     */
    private fun replaceFragment(fragment: T) {
        supportFragmentManager.beginTransaction().apply {
            val fragmentLayout : FrameLayout = findViewById(R.id.baseFragmentToolbarFragmentLayout)
            replace(fragmentLayout.id, fragment)
        }.commit()
    }
}
