// Stand-in for Firebase Cloud Messaging (a cloud service, not served here): the token is made
// locally (random, one per process) and topic subscriptions are logged locally; both answer
// through already-completed com.google.android.gms.tasks Tasks.
package com.google.firebase.messaging

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val localToken = "local:" + UUID.randomUUID().toString().replace("-", "")

    val token: Task<String>
        get() = Tasks.forResult(localToken)

    fun subscribeToTopic(topic: String): Task<Void?> {
        if (!topic.matches(Regex("[a-zA-Z0-9-_.~%]{1,900}"))) {
            return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        }
        Log.i(TAG, "subscribed to topic $topic")
        return Tasks.forResult(null)
    }

    companion object {
        private const val TAG = "FirebaseMessaging"
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
