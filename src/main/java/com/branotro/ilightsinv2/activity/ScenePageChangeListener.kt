/*
 * Page change listener whose three callbacks all do nothing, so attaching it has no effect on page
 * changes.
 */
package com.branotro.ilightsinv2.activity

import androidx.viewpager.widget.ViewPager

class ScenePageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {

    }
}
