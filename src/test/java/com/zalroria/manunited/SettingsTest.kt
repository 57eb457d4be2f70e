/*
 * Covers the settings tab of the main screen and the App state behind it: the text size and
 * notification controls, the buttons that open the archive list and the contact screen, and the
 * source switches. openSettings taps the bottom navigation item and waits until SettingsFragment's
 * view is shown. The source switches appear only while App.isGreen holds, and the last test ties
 * that flag to the server's versionCode against the app's own version. The same flag decides
 * whether a source shows its own name and icon. settingsWith builds an ApiSettings from the
 * portal's real settings answer with only versionCode replaced.
 */
package com.zalroria.manunited

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import com.zalroria.manunited.activities.ContactUsActivity
import com.zalroria.manunited.activities.MainActivity
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.fragments.SettingsFragment
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.pojo.ApiSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest : PortalTest() {
    /**
     * A getter, so the application is looked up and cast to App on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App


    private fun settingsWith(versionCode: Int) =
        Utils.getGSON().fromJson(portalSettings().apply { addProperty("versionCode", versionCode) }, ApiSettings::class.java)

    /** Taps the settings tab of the bottom navigation and returns its view once shown. */
    private fun openSettings(main: MainActivity): View {
        main.findViewById<View>(R.id.settings).performClick()
        var view: View? = null
        waitUntil {
            // The fragment is found by a tag made from the menu item id, the same scheme clubList
            // uses for the news tab.
            view = (main.supportFragmentManager.findFragmentByTag(R.id.settings.toString()) as? SettingsFragment)?.view
            // isShown, not merely a non-null view, so the wait lasts until the view is attached
            // and visible.
            view?.isShown == true
        }
        return view!!
    }

    private fun switches(settings: View): List<SwitchCompat> {
        val layout = settings.findViewById<LinearLayout>(R.id.settings_sources)
        // Each source row holds one SwitchCompat under switch_text, and the list follows the rows'
        // child order.
        return (0 until layout.childCount).map { layout.getChildAt(it).findViewById(R.id.switch_text) }
    }

    @Test
    fun settingsTabSavesTextSizeAndNotificationsAndOpensArchiveAndContactUs() {
        // A stored 1.2 must show as the large option.
        SettingsManager.setFontSize(app, 1.2f)
        val main = launchApp()
        val settings = openSettings(main)
        assertTrue(settings.findViewById<RadioButton>(R.id.settings_text_size_large_rb).isChecked)
        settings.findViewById<RadioButton>(R.id.settings_text_size_small_rb).performClick()
        assertEquals(0.8f, SettingsManager.getFontSize(app))
        settings.findViewById<RadioButton>(R.id.settings_text_size_huge_rb).performClick()
        assertEquals(1.5f, SettingsManager.getFontSize(app))

        val notifications = settings.findViewById<CheckBox>(R.id.settings_notifications_checkbox)
        // Notifications start checked, and one tap turns the stored flag off.
        assertTrue(notifications.isChecked)
        notifications.performClick()
        assertFalse(SettingsManager.shouldShowNotifications(app))

        settings.findViewById<View>(R.id.settings_archive_btn).performClick()
        val archive = shadowOf(main).nextStartedActivity
        assertEquals(NewsListActivity::class.java.name, archive.component!!.className)
        // The archive is list type 11, the same value NewsListTest opens directly.
        assertEquals(11, archive.getIntExtra("news_type", -1))
        settings.findViewById<View>(R.id.settings_contact_us_title).performClick()
        assertEquals(ContactUsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun sourceSwitchesAreSortedCheckedAsSavedAndSaveEachChange() {
        val main = launchApp()
        clubList(main) // the club tab's first page saves the portal's sources
        // The sorted keys give the order the switches are expected to appear in.
        val all = app.sourcesMap.keys.sorted()
        assertEquals(5, all.size)
        assertEquals(all.toSet(), SettingsManager.getMySources(app)) // all are mine on the first run
        // Removing the second source before opening settings shows that a saved choice is
        // reflected in the switch states.
        SettingsManager.removeSource(app, all[1])
        val settings = openSettings(main)
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.settings_sources_title).visibility)
        val switches = switches(settings)
        assertEquals(all, switches.map { it.tag })
        assertEquals(all.map { app.sourcesMap[it]!!.display }, switches.map { it.text.toString() })
        assertEquals(all.map { it != all[1] }, switches.map { it.isChecked })

        // Turning that source back on restores all five, and a full set does not count as custom.
        switches[1].performClick()
        assertEquals(all.toSet(), SettingsManager.getMySources(app))
        assertFalse(app.isCustomSources)
        // Turning off the fourth switch leaves a set that differs from all sources, so
        // isCustomSources turns true.
        switches[3].performClick()
        assertEquals(all.toSet() - all[3], SettingsManager.getMySources(app))
        assertTrue(app.isCustomSources)
    }

    @Test
    fun sourceSwitchesAreHiddenUnlessTheServerVersionIsGreen() {
        // versionCode 26 is one below the app's 27, so these saved settings are not green.
        val settings = portalSettings().apply { addProperty("versionCode", 26) }
        app.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit()
            .putString("api_settings", settings.toString())
            .putString("sources_json", settings.get("sourcesJson").asString).commit()
        // Calling onCreate again makes App read the settings just written, as a restarted process
        // would.
        app.onCreate() // the process starts again with saved settings from an older server version
        // With the portal stopped, no fresh answer can replace the saved one during launch.
        portal.stop()
        // The five sources still load from the saved JSON, so the hidden switches come from the
        // version rule and not from missing sources.
        assertEquals(5, app.sourcesMap.size)
        val view = openSettings(launchApp())
        assertEquals(View.GONE, view.findViewById<View>(R.id.settings_sources_title).visibility)
        assertTrue(switches(view).isEmpty())
    }

    @Test
    fun isGreenAndIsLatestVersionFollowTheServerVersion() {
        // the app is version 27
        fun rules(settings: ApiSettings?): Pair<Boolean, Boolean> {
            app.setApiSettings(settings, false)
            return app.isGreen to app.isLatestVersion
        }
        // With no settings at all, the app is neither green nor latest.
        assertEquals(false to false, rules(null))
        // With the app at 27: 26 gives latest but not green, 27 gives both, and 28 gives green but
        // not latest. The three cases fit green meaning a server version of at least 27 and latest
        // meaning one of at most 27.
        assertEquals(false to true, rules(settingsWith(26)))
        assertEquals(true to true, rules(settingsWith(27)))
        assertEquals(true to false, rules(settingsWith(28)))
        // a source shows its own name and icon only while green
        val json = portalSettings().get("sourcesJson").asString
        // The sources load while the version 28 settings from the last case, which are green, are
        // still set.
        SettingsManager.setSourcesJson(app, json)
        val source = app.sourcesMap.values.first()
        // While green, a source's display name comes back as stored.
        assertEquals(source.display, app.getDisplaySource(source.source))
        rules(settingsWith(26))
        // Once not green, the source shows the app's full name and an empty icon.
        assertEquals(app.getString(R.string.app_name_full), app.getDisplaySource(source.source))
        assertEquals("", app.getSourceIcon(source.source))
    }
}
