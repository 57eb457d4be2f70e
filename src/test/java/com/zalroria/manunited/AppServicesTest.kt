/*
 * Checks under Robolectric several App-wide behaviours: the one App instance backs every screen,
 * analytics events are logged, and non-fatal errors go to Crashlytics. It also checks that the
 * saved source list loads at start and that interstitial points add up across screens. The tests
 * read the effects from shared preferences and the shadow log. State carries over between steps
 * within a test, so the order of calls matters.
 */
package com.zalroria.manunited

import android.content.Context
import android.content.Intent
import com.zalroria.manunited.activities.NewsActivity
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.fragments.SettingsFragment
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppServicesTest : PortalTest() {
    /**
     * These are getters rather than stored values, so each access reads the application
     * Robolectric currently provides.
     */
    private val app get() = RuntimeEnvironment.getApplication() as App
    private val prefs get() = app.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)

    /**
     * Only the message texts are returned, so checks on an attached throwable call
     * ShadowLog.getLogsForTag directly, as done below.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun theManifestAppServesEveryScreenLogsEventsAndRecordsExceptions() {
        assertSame(app, App.get())
        val main = launchApp()
        assertSame(app, main.mApp)
        assertSame(app, SettingsFragment.newInstance().mApp)
        assertTrue(logs("FirebaseCrashlytics").contains("collection enabled: true"))
        assertTrue(logs("FirebaseMessaging").contains("subscribed to topic news"))

        // The four parts are logged as one event, open_news_tab_page_2_: lowercased, with spaces
        // and parts joined by underscores and the empty part dropped. mainactivity_ is the event
        // logged by launching the main screen.
        app.logEvent("Open", "News Tab", "", "Page 2")
        assertTrue(logs("FirebaseAnalytics").containsAll(listOf("event mainactivity_ {}", "event open_news_tab_page_2_ {}")))
        // an App that never started has no analytics: the failure is recorded, not thrown
        App().logEvent("Open")
        // Taking the last entry whose throwable is an UninitializedPropertyAccessException picks
        // the record from App() rather than any earlier one.
        val record = ShadowLog.getLogsForTag("FirebaseCrashlytics").last { it.throwable is UninitializedPropertyAccessException }
        assertEquals("non-fatal exception recorded, user '${Utils.getUserId(app)}'", record.msg)
    }

    @Test
    fun savedSourcesLoadAtStartFillMySourcesOnFirstRunAndDropRemovedOnes() {
        // Each start commits the source JSON, and the selection when given, so they are on disk
        // before onCreate runs again on the same App.
        fun start(json: String, mine: Set<String>? = null) {
            prefs.edit().putString("sources_json", json).apply { mine?.let { putStringSet("my_sources", it) } }.commit()
            app.onCreate()
        }
        fun source(name: String) = """{"source":"$name","display":"${name.uppercase()}","icon":""}"""
        start("[${source("a")},${source("b")},${source("c")}]")
        assertEquals(setOf("a", "b", "c"), app.sourcesMap.keys)
        assertEquals("B", app.sourcesMap["b"]!!.display)
        assertEquals(setOf("a", "b", "c"), SettingsManager.getMySources(app))
        assertFalse(app.isCustomSources)

        // On the second run, b was selected but is missing from the list, so it is dropped. c and
        // d are not added because a selection already exists. That leaves {a}, and the sources
        // count as custom.
        start("[${source("a")},${source("c")},${source("d")}]", setOf("a", "b"))
        assertEquals(setOf("a", "c", "d"), app.sourcesMap.keys)
        assertEquals(setOf("a"), SettingsManager.getMySources(app))
        assertTrue(app.isCustomSources)

        // a broken list is recorded and keeps the selection
        start("[{", setOf("a", "c"))
        assertEquals(setOf("a", "c"), SettingsManager.getMySources(app))
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.throwable is com.google.gson.JsonSyntaxException })

        // an empty list loads (no endless reload) and keeps the selection
        start("[]")
        assertEquals(emptySet<String>(), app.sourcesMap.keys)
        assertEquals(setOf("a", "c"), SettingsManager.getMySources(app))
    }

    @Test
    fun interstitialPointsAddUpAcrossScreensToTwelveAndResetWhenTheAdShows() {
        val archive = Intent(app, NewsListActivity::class.java).putExtra("news_type", 11)
        // without settings no ads are loaded, so no points are counted
        Robolectric.buildActivity(NewsListActivity::class.java, archive).setup()
        assertEquals(0, app.interstitialPointCounter)

        launchApp() // the portal's settings turn ads on
        assertTrue(app.shouldLoadAds())
        repeat(9) { Robolectric.buildActivity(NewsListActivity::class.java, archive).setup() }
        assertEquals(9, app.interstitialPointCounter)
        val controller = Robolectric.buildActivity(NewsActivity::class.java,
            Intent(app, NewsActivity::class.java).putExtra("single_news_id", 32L)).setup()
        val article = controller.get()
        // The nine list screens gave 9 points and the article screen brings the total to 12. The
        // wait also needs the article's interstitial to be loaded before back is pressed.
        waitUntil { app.interstitialPointCounter == 12 && article.isInterstitialAdAvailable() }
        article.onBackPressedDispatcher.onBackPressed()
        // the ad was shown (points reset), then dismissed, and back carries on
        assertEquals(0, app.interstitialPointCounter)
        assertTrue(article.isFinishing)
        assertFalse(article.isInterstitialAdAvailable())
    }
}
