/*
 * Gives an activity the app's included toolbar: onCreate installs it as the support action bar
 * with a back icon, the title and subtitle setters write into the toolbar's own text views, and
 * the home button runs initToast, which finishes the activity unless a subclass overrides it.
 */
package com.branotro.ilightsinv2.base

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.branotro.ilightsinv2.R

abstract class BaseToolbarActivity : BaseActivity() {

    override fun setTitle(title: CharSequence?) {
        // Overrides the Activity title so the text lands in includeToolbarTitle instead of the
        // action bar's own title.
        findViewById<TextView>(R.id.includeToolbarTitle).text = title
    }

    override fun setTitle(titleId: Int) {
        findViewById<TextView>(R.id.includeToolbarTitle).text = getString(titleId)
    }

    fun setSubtitle(subtitle: CharSequence?) {
        // Null hides the subtitle view; any other value, even an empty one, shows it.
        if (subtitle == null) {
            findViewById<TextView>(R.id.includeToolbarSubTitle).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.includeToolbarSubTitle).visibility = View.VISIBLE
            findViewById<TextView>(R.id.includeToolbarSubTitle).text = subtitle
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == android.R.id.home)
            initToast()
        return super.onOptionsItemSelected(menuItem)
    }

    protected open fun initToast() {
        finish()
    }

    private fun initToolbar() {
        // A layout without the included toolbar fails with an exception here, during onCreate.
        if (findViewById<Toolbar>(R.id.includeToolbar) == null) {
            throw Exception("布局文件中没有包含 include_app_bar.xml !请检查你的布局文件!")
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.includeToolbar))
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            findViewById<Toolbar>(R.id.includeToolbar).setNavigationIcon(R.drawable.ic_back)
        } else {
            // Reached only when setSupportActionBar left supportActionBar null; no back icon is
            // set then.
            logMessage("anctionbar为空")
        }
    }
}
