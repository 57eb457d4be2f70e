package com.zalroria.manunited.activities

import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.SettingsManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Ends the post of a comment written in its dialog: on success the news id is recorded among "my
 * comments" and the dialog closes; on failure the send view is enabled again for another try.
 */
class LeaveCommentCallback(
    private val activity: BaseActivity,
    private val newsId: Long,
    private val dialog: AlertDialog,
    private val sendView: View
) : Callback<String> {

    override fun onResponse(call: Call<String>, response: Response<String>) {
        activity.cancelProgressDialog()
        try {
            if (response.isSuccessful) {
                SettingsManager.addComment(activity, newsId)
                dialog.dismiss()
            } else {
                onFailure(call, Exception("$TAG.onResponse() ${call.request().url}}"))
            }
        } catch (e: Exception) {
            onFailure(call, e)
        }
    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        activity.cancelProgressDialog()
        sendView.isEnabled = true
        Toast.makeText(activity, R.string.message_error_sending_comment, Toast.LENGTH_LONG).show()
        FirebaseCrashlytics.getInstance().recordException(t)
        t.printStackTrace()
    }

    companion object {
        val TAG: String = LeaveCommentCallback::class.java.simpleName
    }
}
