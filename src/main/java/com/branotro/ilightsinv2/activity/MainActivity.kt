package com.branotro.ilightsinv2.activity

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.branotro.ilightsinv2.R
import com.branotro.ilightsinv2.base.BaseActivity

/**
 * Home screen after a login: names the logged-in account and logs out back to the login screen.
 */
class MainActivity : BaseActivity() {

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.mainTitle).text = manager2.getAccountName(this)
        findViewById<Button>(R.id.mainLogout).setOnClickListener {
            sendEvent("Logout")
            startActivityOf(LoginActivity::class.java)
        }
    }
}
