// Stand-in for Firebase Crashlytics (a cloud service, not served here): crash records are
// logged locally with android.util.Log, tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    @Volatile private var collectionEnabled = true
    @Volatile private var userId = ""

    fun recordException(throwable: Throwable) {
        val state = if (collectionEnabled) "" else " (collection disabled: kept on device only)"
        Log.e(TAG, "non-fatal exception recorded, user '$userId'$state", throwable)
    }

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i(TAG, "collection enabled: $enabled")
    }

    fun setUserId(identifier: String) {
        userId = identifier
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
