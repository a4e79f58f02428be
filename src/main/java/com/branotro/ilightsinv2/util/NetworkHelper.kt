/*
 * A process-wide singleton around the system ConnectivityManager. getInstance builds it once under
 * double-checked locking, and the volatile field lets other threads see the finished instance.
 * Only the manager, obtained through the application context, is kept; the context passed on later
 * calls is ignored.
 */
package com.branotro.ilightsinv2.util

import android.content.Context
import android.net.ConnectivityManager

class NetworkHelper private constructor(context: Context) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * 0 when no network is connected, 1 for Wi-Fi, 2 for mobile data, 3 for any other network.
     */
    fun getNetworkType(): Int {
        val info = connectivityManager.activeNetworkInfo
        // A network that exists but is not yet connected also counts as 0.
        if (info == null || !info.isConnected) return 0
        return when (info.type) {
            ConnectivityManager.TYPE_WIFI -> 1
            ConnectivityManager.TYPE_MOBILE -> 2
            else -> 3
        }
    }

    companion object {
        @Volatile
        private var instance: NetworkHelper? = null

        @JvmStatic
        fun getInstance(context: Context): NetworkHelper {
            return instance ?: synchronized(this) {
                instance ?: NetworkHelper(context).also { instance = it }
            }
        }
    }
}
