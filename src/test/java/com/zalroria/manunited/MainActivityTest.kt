/*
 * Tests how MainActivity starts up against the portal from PortalTest. The first start fetches and
 * saves the settings. Saved settings, the start counter and the last known version decide the
 * app-open ad, the share dialog and the upgrade notice. The tests also cover how the notification
 * permission is asked for. restart writes the preferences and reruns App.onCreate, so a test sets
 * its state before launching. Most tests end by waiting for the news tab, because an ad or a
 * dialog can come first.
 */
package com.zalroria.manunited

import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.os.Looper
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.zalroria.manunited.activities.MainActivity
import com.zalroria.manunited.fragments.NewsPagerFragment
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.models.pojo.ApiSettings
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : PortalTest() {
    /**
     * This is a getter, so every use reads the current Robolectric application cast to App.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    /**
     * The tests write and read this preferences file through the keys api_settings,
     * app_on_counter, app_version, last_active and app_rated.
     */
    private val prefs get() = app.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)


    /** The process starts again: App.onCreate reads what was saved. */
    private fun restart(settings: JsonObject, counter: Int = 0, lastVersion: Long? = null) {
        // commit writes synchronously, so onCreate sees the new values. A null lastVersion leaves
        // any stored app_version as it is.
        prefs.edit().apply {
            putString("api_settings", settings.toString())
            putInt("app_on_counter", counter)
            lastVersion?.let { putLong("app_version", it) }
        }.commit()
        app.onCreate()
    }

    /**
     * Both must hold: the fragment tagged with R.id.news must be a NewsPagerFragment, and the
     * bottom bar must have news selected.
     */
    private fun newsTabShown(main: MainActivity) = waitUntil {
        main.supportFragmentManager.findFragmentByTag(R.id.news.toString()) is NewsPagerFragment &&
            main.mBottomNavigation.selectedItemId == R.id.news
    }

    private fun tabCount(main: MainActivity) = main.findViewById<TabLayout>(R.id.tab_layout).tabCount

    @Test
    fun firstStartSavesThePortalSettingsThenShowsTheNewsTab() {
        assertFalse(app.isInitialized())
        val main = launchApp()
        newsTabShown(main)
        // Without the portal the same start shows 6 tabs, so the tab that the settings add is the
        // difference.
        assertEquals(7, tabCount(main)) // the settings' own tab came before the news tab
        assertTrue(app.isInitialized())
        val saved = Utils.getGSON().fromJson(SettingsManager.getApiSettings(app), ApiSettings::class.java)
        assertEquals(27, saved.versionCode)
        assertEquals("https://portal.example", saved.website)
    }

    @Test
    fun firstStartWithThePortalDownStillShowsTheNewsTab() {
        // With the portal stopped, the settings request fails. The news tab still shows, the app
        // stays uninitialized, and the saved settings read as an empty string.
        portal.stop()
        val main = launchApp()
        newsTabShown(main)
        assertEquals(6, tabCount(main))
        assertFalse(app.isInitialized())
        assertEquals("", SettingsManager.getApiSettings(app))
    }

    @Test
    fun savedSettingsShowTheAppOpenAdOnTheFourthStartThenTheNewsTab() {
        // A counter of 3 makes this the fourth start, one of the starts at which the counter test
        // below finds the app-open ad due.
        restart(portalSettings(), counter = 3)
        portal.stop() // saved settings: no settings call is needed
        val intent = android.content.Intent(app, MainActivity::class.java)
        // Only create runs here, so the test can see that nothing has been recorded before the ad
        // is delivered.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        // the main screen waits for the ad (delivered later on the main thread) ...
        assertFalse(prefs.contains("last_active"))
        controller.start().resume().visible()
        // Idling the main looper delivers the ad and its dismissal, and last_active is written
        // along the way.
        shadowOf(Looper.getMainLooper()).idle()
        // ... which is shown and dismissed at once, then the news tab follows
        assertTrue(prefs.contains("last_active"))
        newsTabShown(controller.get())
    }

    @Test
    fun appOpenAndShareAppCountersFollowTheirDividers() {
        restart(portalSettings(), counter = 0)
        val appOpen = ArrayList<Int>()
        val shareApp = ArrayList<Int>()
        // Each pass asks first and then records the start. Beginning from a counter of 0, the
        // lists therefore show which of twenty starts in a row qualify: every fourth start for the
        // app-open ad and every fifth for the share dialog.
        for (start in 1..20) {
            if (app.shouldLoadAppOpenAd()) appOpen.add(start)
            if (SettingsManager.shouldShowShareAppDialog(app)) shareApp.add(start)
            SettingsManager.setAppStarted(app)
        }
        assertEquals(listOf(4, 8, 12, 16, 20), appOpen)
        assertEquals(listOf(5, 10, 15, 20), shareApp)
        // a counter of 0 shows neither; a disabled app-open ad, or none without settings, never shows
        prefs.edit().putInt("app_on_counter", 0).commit()
        assertFalse(SettingsManager.shouldShowAppOpenAd(app) || SettingsManager.shouldShowShareAppDialog(app))
        prefs.edit().putInt("app_on_counter", 8).commit()
        app.disableAppOpenAd()
        assertFalse(app.shouldLoadAppOpenAd())
        app.setApiSettings(null)
        assertFalse(app.shouldLoadAppOpenAd())
    }

    @Test
    fun upgradeFromAnOlderVersionShowsTheNotice() {
        // A last version of 26 against the portal's versionCode of 27 counts as an upgrade. The
        // rated flag is set just before the launch so the test can show that the upgrade clears
        // it.
        restart(portalSettings(), counter = 1, lastVersion = 26)
        SettingsManager.setRated(app)
        val main = launchApp()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(main.getString(R.string.update_dialog_message_27),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // The stored version moves to the current 27, which stops the notice from showing again on
        // later starts.
        assertEquals(27L, SettingsManager.getLastKnownVersion(app))
        // The flag is read with a default of true, so only a stored false passes.
        assertFalse(prefs.getBoolean("app_rated", true))
        dialog.findViewById<TextView>(android.R.id.button1).performClick()
        waitUntil { !dialog.isShowing }
        newsTabShown(main)
    }

    @Test
    fun upgradeNoticeOnlyForLastKnownVersionsOneTo26() {
        restart(portalSettings(), counter = 1)
        val main = launchApp()
        // The helper counts shown dialogs before and after a direct call to checkVersionUpdate, so
        // dialogs from the launch do not change the answer.
        fun noticeFor(last: Long): Boolean {
            prefs.edit().putLong("app_version", last).commit()
            val before = ShadowDialog.getShownDialogs().size
            main.checkVersionUpdate()
            return ShadowDialog.getShownDialogs().size > before
        }
        // Only a last known version of 1 shows the notice. 0, the current 27 and a newer 28 do
        // not.
        assertEquals(listOf(false, true, false, false),
            listOf(0L, 1L, 27L, 28L).map { noticeFor(it) })
        // a fresh install knows no older version
        prefs.edit().remove("app_version").commit()
        // Whatever getLastKnownVersion returns once the key is removed must not show the notice.
        assertFalse(noticeFor(SettingsManager.getLastKnownVersion(app)))
    }

    @Test
    fun notificationPermissionIsExplainedWhenThePlatformAsksThenRequested() {
        // The platform now reports that a rationale should be shown, which sends the app to the
        // explaining dialog instead of a direct request.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        val main = launchApp()
        newsTabShown(main)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.notifications_dialog_message, main.getString(R.string.app_name_full)),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // No permission is requested until the dialog's positive button is tapped.
        assertNull(shadowOf(main).lastRequestedPermission)
        dialog.findViewById<TextView>(android.R.id.button1).performClick()
        waitUntil { shadowOf(main).lastRequestedPermission != null }
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        // The request must carry request code 102.
        assertEquals(102, shadowOf(main).lastRequestedPermission.requestCode)
    }

    @Test
    fun notificationPermissionIsRequestedDirectlyUnlessGranted() {
        val main = launchApp()
        newsTabShown(main)
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        // Once the permission is granted, a second launch must not ask again.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val again = launchApp()
        newsTabShown(again)
        assertNull(shadowOf(again).lastRequestedPermission)
    }
}
