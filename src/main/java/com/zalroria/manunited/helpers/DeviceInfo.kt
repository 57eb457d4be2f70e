/*
 * Reads the device's network connectivity and its screen width in density-independent pixels. Both
 * are stateless reads of a system service or of resources.
 */
package com.zalroria.manunited.helpers

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager

object DeviceInfo {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A missing active network yields false rather than null, through the comparison with
        // true.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * The display width in dp, e.g. 1080 px at density 2.625 gives 411.
     */
    fun getDisplayWidth(activity: Activity): Int {
        val metrics = activity.resources.displayMetrics
        return (metrics.widthPixels / metrics.density).toInt()
    }
}
