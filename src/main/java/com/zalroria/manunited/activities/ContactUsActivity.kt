/*
 * Presents a contact form along with links to a website, the store listing and a privacy policy.
 * Send validates the fields, builds an HTML report of app version, user id, the entered lines and
 * an archive string, and posts it through a Retrofit service. A successful response hides the form
 * and shows the success text; a failure re-enables the send button so the user can retry. Each
 * link opens only when a network is available. If no app can open a link, a toast is shown and the
 * error is recorded in Crashlytics.
 */
package com.zalroria.manunited.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.DeviceInfo
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.pojo.Issue
import com.zalroria.manunited.services.AppNetworkService
import com.zalroria.manunited.services.ServiceGenerator
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ContactUsActivity : BaseActivity() {

    private lateinit var headerTitleTxt: AppCompatTextView
    private lateinit var usernameTxt: AppCompatEditText
    private lateinit var userEmailTxt: AppCompatEditText
    private lateinit var messageTxt: AppCompatEditText

    private lateinit var sendBtn: AppCompatTextView

    private lateinit var emailTxt: AppCompatTextView
    /**
     * Starts hidden and becomes visible only after the server accepts a report.
     */
    private lateinit var successTxt: AppCompatTextView

    private lateinit var webTxt: AppCompatTextView
    private lateinit var playStoreTxt: AppCompatTextView
    private lateinit var privacyPolicyTxt: AppCompatTextView

    private lateinit var headerBackBtn: AppCompatImageView
    /**
     * Hidden together with its fields once a report is sent successfully.
     */
    private lateinit var contactFormLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        initViews()

        successTxt.visibility = View.GONE

        // Locale.ROOT keeps the uppercasing independent of the device language; for example, a
        // Turkish locale would otherwise turn "i" into a dotted capital.
        headerTitleTxt.text = getString(R.string.label_contact_us).uppercase(Locale.ROOT)

        sendBtn.setOnClickListener { onSendClick(it) }

        // When the website is empty, the link is hidden rather than opening an empty URI.
        val website: String = SettingsManager.getWebsite(this, false)
        if (website.isEmpty()) {
            webTxt.visibility = View.GONE
        } else {
            webTxt.setOnClickListener { onWebClick(website, it) }
        }

        playStoreTxt.setOnClickListener { onPlayStoreClick(it) }
        privacyPolicyTxt.setOnClickListener { onPrivacyPolicyClick(it) }

        headerBackBtn.setOnClickListener { onBackClick(it) }
    }

    private fun initViews() {
        headerTitleTxt = findViewById(R.id.header_title_txt)
        usernameTxt = findViewById(R.id.contact_user_name)
        userEmailTxt = findViewById(R.id.contact_user_email)
        messageTxt = findViewById(R.id.contact_user_message)

        sendBtn = findViewById(R.id.contact_send)

        emailTxt = findViewById(R.id.contact_email)
        successTxt = findViewById(R.id.contact_success)

        webTxt = findViewById(R.id.contact_web)

        playStoreTxt = findViewById(R.id.contact_play_store)
        privacyPolicyTxt = findViewById(R.id.contact_privacy_policy)

        headerBackBtn = findViewById(R.id.header_back_btn)
        contactFormLayout = findViewById(R.id.contact_layout)

        // Changes only the keyboard's content type to plain text, without modifying the field's
        // other state.
        messageTxt.setRawInputType(InputType.TYPE_CLASS_TEXT)

        // INVISIBLE rather than GONE keeps the button's space, so the header keeps the same layout
        // as on screens that show it.
        findViewById<AppCompatImageView>(R.id.header_share_btn).visibility = View.INVISIBLE
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }
        )
    }

    /**
     * The checks run in order: name, then email, then a message of at least 10 characters, and
     * only the first failure shows a toast. For example, a filled name and email with the message
     * "Hello" (5 characters) gets the message error and nothing is sent.
     */
    private fun onSendClick(view: View) {
        val username = usernameTxt.text.toString()
        val useremail = userEmailTxt.text.toString()
        val message = messageTxt.text.toString()

        if (username.isEmpty()) {
            Toast.makeText(this, R.string.label_enter_name, Toast.LENGTH_SHORT).show()
        } else if (useremail.isEmpty()) {
            Toast.makeText(this, R.string.label_enter_email, Toast.LENGTH_SHORT).show()
        } else if (message.length < 10) {
            Toast.makeText(this, R.string.message_error_enter_message, Toast.LENGTH_SHORT).show()
        } else {
            // Each value carries a label prefix; sendReport HTML-encodes them, so user text
            // appears in the report as text.
            sendReport(
                "NAME: $username",
                "EMAIL: $useremail",
                "MESSAGE: $message",
                "ARCHIVE: ${SettingsManager.getMyArchiveString(this)}"
            )
        }
    }

    private fun onWebClick(url: String, view: View) {
        try {
            // With no network the tap silently does nothing; no toast is shown.
            if (DeviceInfo.isNetworkAvailable(this)) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                mApp.logEvent(TAG, getString(R.string.event_web))
            }
        } catch (e: Throwable) {
            Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    private fun onPlayStoreClick(view: View) {
        try {
            if (DeviceInfo.isNetworkAvailable(this)) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://play.google.com/store/apps/details?id=com.zalroria.manunited")))
                mApp.logEvent(TAG, getString(R.string.event_play_store))
            }
        } catch (e: Throwable) {
            Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    private fun onPrivacyPolicyClick(view: View) {
        try {
            if (DeviceInfo.isNetworkAvailable(this)) {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://developer.example/privacy")))
                mApp.logEvent(TAG, getString(R.string.event_privacy_policy))
            }
        } catch (e: Throwable) {
            Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    private fun onBackClick(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    // Builds an HTML report from the given lines and sends it to the backend
    private fun sendReport(vararg args: String) {
        // Prevents repeated taps from queueing duplicate reports. Only onFailure enables the
        // button again; after a success it stays disabled while the form is hidden.
        sendBtn.isEnabled = false
        val report = StringBuilder()
        report.append("<p>APP: com.zalroria.manunited (v" + Utils.getCurrentVersion(this) + ")</p>")
        report.append("<p>USER: " + Utils.getUserId(this) + "</p>")
        report.append("<p>----------------------------------------</p>")
        for (arg in args) {
            // htmlEncode escapes characters such as <, > and &, so "a<b" becomes "a&lt;b" inside
            // its paragraph.
            report.append("<p>" + TextUtils.htmlEncode(arg) + "</p>")
        }
        val strReport = report.toString()
        Utils.log(TAG, strReport)
        showProgressDialog()
        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        val call = service.reportIssue(Issue("0", strReport))
        // enqueue runs the request asynchronously, and Retrofit on Android delivers these
        // callbacks on the main thread, where the views are updated.
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                cancelProgressDialog()
                try {
                    // A non-2xx status is passed to onFailure with an exception naming the request
                    // URL, so it gets the same cleanup and Crashlytics logging as a network error.
                    if (response.isSuccessful) {
                        contactFormLayout.visibility = View.GONE
                        successTxt.visibility = View.VISIBLE
                    } else {
                        onFailure(call, Exception(TAG + ".contact() " + call.request().url + "}"))
                    }
                } catch (e: Exception) {
                    // Errors raised while updating the views are also sent through onFailure,
                    // which re-enables sending.
                    onFailure(call, e)
                }
            }

            // Reached both from Retrofit and from onResponse. Either way, it closes the progress
            // dialog and leaves the form visible with its text intact for another try.
            override fun onFailure(call: Call<String>, t: Throwable) {
                cancelProgressDialog()
                sendBtn.isEnabled = true
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    companion object {
        val TAG: String = ContactUsActivity::class.java.simpleName
    }
}
