/*
 * Exercises the contact form under Robolectric. Invalid fields keep the send button enabled and
 * post nothing, and a valid send delivers one HTML-escaped report to the portal's issue list. The
 * tests also cover recovery after a failed send and the links the screen opens. Each test builds a
 * fresh ContactUsActivity with open() and fills the three fields. Results are read from toasts,
 * view visibility, the portal's recorded issues and the activity's started intents.
 */
package com.zalroria.manunited

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import com.zalroria.manunited.activities.ContactUsActivity
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import portal.PortalServer

@RunWith(RobolectricTestRunner::class)
class ContactUsTest : PortalTest() {
    private val app get() = RuntimeEnvironment.getApplication() as App

    private fun open() = Robolectric.buildActivity(ContactUsActivity::class.java).setup().get()

    private fun ContactUsActivity.fill(name: String, email: String, message: String) {
        findViewById<EditText>(R.id.contact_user_name).setText(name)
        findViewById<EditText>(R.id.contact_user_email).setText(email)
        findViewById<EditText>(R.id.contact_user_message).setText(message)
    }

    /**
     * Returns the send view after clicking it, so the caller can check whether sending disabled
     * it.
     */
    private fun ContactUsActivity.send(): View = findViewById<View>(R.id.contact_send).also { it.performClick() }

    @Test
    fun aGoodFormSendsOneHtmlReportAndShowsTheSuccessText() {
        SettingsManager.addArchive(app, 12)
        SettingsManager.addArchive(app, 7)
        val contact = open()
        // Each case leaves one field invalid: an empty name, an empty email, or a nine-character
        // message. Each shows its own toast, leaves the button enabled and sends nothing.
        for ((fields, message) in listOf(
            Triple("", "ann@example.org", "Hello there, team") to R.string.label_enter_name,
            Triple("Ann", "", "Hello there, team") to R.string.label_enter_email,
            Triple("Ann", "ann@example.org", "123456789") to R.string.message_error_enter_message,
        )) {
            contact.fill(fields.first, fields.second, fields.third)
            assertTrue(contact.send().isEnabled)
            assertEquals(contact.getString(message), ShadowToast.getTextOfLatestToast())
        }
        assertTrue(portal.issues.isEmpty())

        // The name and message carry &, <, > and quotes to check that they are escaped in the HTML
        // report. The ten-digit message passes the length check that rejected nine digits.
        contact.fill("Ann & Bob", "ann@example.org", "1234567890 <b>\"hi\"</b>")
        val button = contact.send()
        assertFalse(button.isEnabled)
        waitUntil { contact.findViewById<View>(R.id.contact_success).visibility == View.VISIBLE }
        assertEquals(View.GONE, contact.findViewById<View>(R.id.contact_layout).visibility)
        // The archive appears as 7,12, with a trailing comma, although 12 was added first.
        val expected = "<p>APP: com.zalroria.manunited (v27)</p>" +
            "<p>USER: ${Utils.getUserId(app)}</p>" +
            "<p>----------------------------------------</p>" +
            "<p>NAME: Ann &amp; Bob</p>" +
            "<p>EMAIL: ann@example.org</p>" +
            "<p>MESSAGE: 1234567890 &lt;b&gt;&quot;hi&quot;&lt;/b&gt;</p>" +
            "<p>ARCHIVE: 7,12,</p>"
        // A single issue equal to the expected body shows that the report was sent exactly once.
        assertEquals(listOf(PortalServer.Issue("0", expected)), portal.issues)
    }

    @Test
    fun aFailedSendReEnablesTheButtonForAnotherTry() {
        val contact = open()
        contact.fill("Ann", "ann@example.org", "The app is great")
        System.setProperty("portal.url", "http://127.0.0.1:1") // nothing listens there
        val button = contact.send()
        assertFalse(button.isEnabled)
        // The failure re-enables the button, leaving the form visible and the success view hidden.
        waitUntil { button.isEnabled }
        assertEquals(View.VISIBLE, contact.findViewById<View>(R.id.contact_layout).visibility)
        assertEquals(View.GONE, contact.findViewById<View>(R.id.contact_success).visibility)

        System.setProperty("portal.url", portal.url)
        // The activity is the same and the fields are not refilled, so the text typed before the
        // failed try is sent again.
        contact.send()
        waitUntil { contact.findViewById<View>(R.id.contact_success).visibility == View.VISIBLE }
        // an empty archive is reported as 0
        assertTrue(portal.issues.single().message.endsWith("<p>MESSAGE: The app is great</p><p>ARCHIVE: 0</p>"))
    }

    @Test
    fun linksOpenTheirUrlsAndBackCloses() {
        // With no website saved, the website link is hidden.
        assertEquals(View.GONE, open().findViewById<View>(R.id.contact_web).visibility)

        SettingsManager.setWebsite(app, "https://portal.example")
        val contact = open()
        // Clicks a view and returns the intent it started, or null when it started none.
        fun tap(id: Int): Intent? {
            contact.findViewById<View>(id).performClick()
            return shadowOf(contact).nextStartedActivity
        }
        val urls = listOf(R.id.contact_web, R.id.contact_play_store, R.id.contact_privacy_policy).map {
            tap(it)!!.also { intent -> assertEquals(Intent.ACTION_VIEW, intent.action) }.dataString
        }
        assertEquals(listOf("https://portal.example",
            "https://play.google.com/store/apps/details?id=com.zalroria.manunited",
            "https://developer.example/privacy"), urls)
        // without a network the links do nothing
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Clearing the active network info just above makes the network check fail, so the tap
        // starts no intent.
        assertNull(tap(R.id.contact_play_store))

        contact.findViewById<View>(R.id.header_back_btn).performClick()
        assertTrue(contact.isFinishing)
    }
}
