/*
 * Checks the news pager on the main screen: which tabs it builds, the title and icon of each,
 * which tab opens first and what each tab lists once selected. tabs waits for the club list
 * through clubList and then reads every tab's custom view, giving an empty title when the title
 * view is hidden. Other tests change the saved settings or the portal's settings answer before
 * launchApp and watch the tab set and the header's website link follow. The last test covers the
 * start counter that decides when the header gets that link.
 */
package com.zalroria.manunited

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zalroria.manunited.R.drawable.*
import com.zalroria.manunited.activities.MainActivity
import com.zalroria.manunited.helpers.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The news tabs (NewsPagerFragment, AppFragmentPagerAdapter) and the query of each tab. */
@RunWith(RobolectricTestRunner::class)
class NewsTabsTest : PortalTest() {
    /**
     * The tests only compare this site with what the header shows and with the intent a tap
     * starts.
     */
    private val site = "https://portal.example"

    /** Each tab's title (empty when hidden) and icon, once the pager shows the club tab. */
    private fun tabs(main: MainActivity): List<Pair<String?, Int>> {
        clubList(main)
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        // The pager opens on index 2, which is the club tab.
        assertEquals(2, tabs.selectedTabPosition)
        // Each icon is compared by the resource id its drawable was created from, read through the
        // drawable's Robolectric shadow.
        return (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.customView!! }.map {
            (if (it.vis(R.id.tab_title)[0] == View.VISIBLE) it.text(R.id.tab_title) else "") to
                shadowOf(it.findViewById<ImageView>(R.id.tab_icon).drawable).createdFromResId
        }
    }

    @Test
    fun sevenTabsWithTheServersTabOptionFourthOpenOnTheClubTab() {
        val main = launchApp()
        // With the portal's tab option present there are seven tabs, and CHAMPIONS LEAGUE sits
        // fourth, right after the club tab; the first tab has no title, only the notifications
        // icon.
        assertEquals(listOf("" to ic_notifications, "FOOTBALL NEWS" to ic_news, "MANCHESTER UNITED" to ic_arsenal,
            "CHAMPIONS LEAGUE" to ic_bonus, "PREMIER LEAGUE" to ic_premier_league, "TRANSFERS" to ic_trasfer,
            "ENGLAND FOOTBALL TEAM" to ic_england), tabs(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.website_url).visibility) // first start
    }

    @Test
    fun sixTabsWithoutATabOptionAndTheWebsiteLinkOnEveryThirdStart() {
        // Removing tabOption from the portal's settings answer drops the CHAMPIONS LEAGUE tab and
        // leaves six.
        portal.settings().remove("tabOption")
        // A stored counter of 3, together with a saved website, makes the header show the link on
        // this launch.
        prefs().edit().putInt("app_on_counter", 3).putString("website", site).commit()
        val main = launchApp()
        assertEquals(listOf("", "FOOTBALL NEWS", "MANCHESTER UNITED", "PREMIER LEAGUE", "TRANSFERS", "ENGLAND FOOTBALL TEAM"),
            tabs(main).map { it.first })
        val website = main.findViewById<View>(R.id.website_url)
        assertEquals(listOf(View.VISIBLE, site), listOf(website.visibility, website.text(R.id.website_url)))
        website.performClick()
        // Tapping the link must start an activity for the site's address.
        assertView(site, shadowOf(main).nextStartedActivity)
    }

    @Test
    fun eachTabListsWhatThePortalAnswersToItsQueryOnceShown() {
        prefs().edit().putStringSet("my_sources", setOf("reddevilsdaily")).commit() // one of five sources chosen
        val main = launchApp()
        clubList(main)
        val expected = mapOf( // all but the tag lists (14) keep to the chosen sources
            0 to listOf(32L),                                  // 1: notifications
            1 to listOf(32L, 28L, 24L, 20L, 15L, 10L, 5L),     // 2: club news
            3 to listOf(24L, 10L),                             // 15: the TabOption's tag and category
            5 to listOf(29L, 19L, 11L, 8L, 2L))                // 14: a tag
        // The transfers tab is checked before it is ever selected: its adapter holds no items yet,
        // so a tab loads only once it is shown.
        val transfers = newsFragments(main).single { it.arguments?.getString("news_tag") == "transfers" }
        assertEquals(0, transfers.requireView().findViewById<RecyclerView>(R.id.news_recycler_view).adapter!!.itemCount)
        for ((index, ids) in expected) {
            val list = selectTab(main, index).requireView().findViewById<RecyclerView>(R.id.news_recycler_view)
            waitUntil { list.visibility == View.VISIBLE }
            // Only the leading rows are compared, as many as each expected list holds.
            assertEquals(ids.map { title(it) }, rows(list).take(ids.size).map { label(it) })
        }
    }

    @Test // the header's website on every third start; other callers always get it
    fun headerGetsTheWebsiteOnEveryThirdStart() {
        val app = RuntimeEnvironment.getApplication()
        SettingsManager.setWebsite(app, site)
        prefs().edit().putInt("app_on_counter", 0).commit()
        // The counter starts at 0 and each setAppStarted counts one start; getWebsite with true
        // returns the site only on starts 3 and 6 and an empty string otherwise.
        assertEquals(listOf("", "", site, "", "", site), (1..6).map { SettingsManager.setAppStarted(app); SettingsManager.getWebsite(app, true) })
        // With false the site comes back whatever the counter is.
        assertEquals(site, SettingsManager.getWebsite(app, false))
    }
}
