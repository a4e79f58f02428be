/*
 * Shows appInfo.version under a version info title; onCreate sets both after super.onCreate, and
 * onDestroy adds nothing to its parent.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity

class VersionInfoActivity : BaseToolbarActivity() {
    override fun getLayoutResId() = R.layout.activity_version_info

    private fun initToolbar() {
        setTitle(R.string.version_info_titile)
    }

    private fun showVersion() {
        // The layout from getLayoutResId must contain versionInfoText, or the lookup yields null.
        findViewById<TextView>(R.id.versionInfoText).text = appInfo.version
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()
        showVersion()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
