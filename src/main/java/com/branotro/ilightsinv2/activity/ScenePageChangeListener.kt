package com.branotro.ilightsinv2.activity

import androidx.viewpager.widget.ViewPager

/**
 * Page-change callbacks left empty on purpose, so paging triggers no action.
 */
class ScenePageChangeListener : ViewPager.j {
    override fun a(state: Int) {

    }

    override fun a(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun b(position: Int) {

    }
}
