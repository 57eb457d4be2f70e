// Stand-in for Firebase Analytics (a cloud service, not served here): events are logged
// locally with android.util.Log, tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        // Event names: up to 40 letters, digits and underscores, starting with a letter.
        if (!name.matches(Regex("[A-Za-z][A-Za-z0-9_]{0,39}"))) {
            Log.w(TAG, "invalid event name, not logged: $name")
            return
        }
        @Suppress("DEPRECATION")
        val values = params?.keySet()?.sorted()?.joinToString(", ") { "$it=${params.get(it)}" } ?: ""
        Log.i(TAG, "event $name {$values}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
