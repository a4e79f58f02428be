/*
 * Displays the app's privacy guide in an activity: it sets the toolbar title, then loads a fixed
 * web page into the layout's WebView.
 */
package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseToolbarActivity

class AppPrivacyActivity : BaseToolbarActivity() {

    override fun getLayoutResId(): Int { return R.layout.activity_app_privacy}

    private fun initToolbar() {
        title = "隐私保护指引"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()

        // Setting a WebViewClient before loading keeps followed links inside this WebView rather
        // than handing them to an external browser.
        findViewById<WebView>(R.id.web).webViewClient = WebViewClient()
        findViewById<WebView>(R.id.web).loadUrl("http://www.vendor.example/privacy.html")
    }
}
