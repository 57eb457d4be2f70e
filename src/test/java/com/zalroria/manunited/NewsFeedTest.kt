/*
 * Tests the news tab lists built by NewsFragment and NewsAdapter. It covers row order with ad and
 * bonus-video placeholders, row details and marks, paging, refresh, dialogs driven by the
 * settings, the disabled and offline states, and what tapping a row starts. The top-level helpers
 * at the end are shared with the other screen tests. They read the portal's settings and data, lay
 * a RecyclerView out tall enough to bind every row, label rows and find tab fragments. Titles come
 * from the portal's own data file, so the expectations follow that data.
 */
package com.zalroria.manunited

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalroria.manunited.activities.*
import com.zalroria.manunited.fragments.NewsFragment
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.models.News
import com.zalroria.manunited.services.NewsAdapter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import portal.PortalServer

/** Each tab's list (NewsFragment + NewsAdapter) on the club tab, and opening its rows. */
@RunWith(RobolectricTestRunner::class)
class NewsFeedTest : PortalTest() {

    @Test
    fun rowsShowTheirDetailsAndPlaceholdersRefreshRestartsWithNewSettings() {
        val main = launchApp()
        val list = clubList(main)
        var rows = rows(list)
        // page 1 (32..13) with ads at 2, 6, 10, 15 and bonus videos at 4, 18
        val expected = (32L downTo 13L).map { title(it) }.toMutableList()
        listOf(2, 4, 6, 10, 15, 18).forEach { expected.add(it, if (it == 4 || it == 18) "video" else "ad") }
        assertEquals(expected, rows.take(26).map { label(it) })
        assertNull(ShadowDialog.getLatestDialog()) // same versionCode, first sources: no dialog
        assertEquals(listOf("1 hour ago", "Pitchside Post", "2 comments"),
            listOf(R.id.news_time, R.id.news_source, R.id.news_comments).map { rows[5].text(it) }) // 29
        // marks: 29 photos and comments, 27 a video, 22 snippets
        assertEquals(listOf(VISIBLE, GONE, VISIBLE, GONE, VISIBLE, GONE, VISIBLE, GONE, GONE),
            listOf(5, 8, 14).flatMap { rows[it].vis(R.id.news_photo, R.id.news_video, R.id.news_comments) })
        // a refresh restarts at page 1 and its settings hide sources and comment counts
        portal.settings().addProperty("versionCode", 26)
        portal.settings().addProperty("commentsEnabled", false)
        // The tall layout already asked for page 2. Waiting for its 33 rows, 26 plus 7 news,
        // settles that page before the refresh.
        waitUntil { list.adapter!!.itemCount == 33 } // page 2, asked for by the layout above
        refresh(clubFragment(main))
        // The refresh empties and hides the list until page 1 comes back.
        waitUntil { list.visibility == VISIBLE && list.adapter!!.itemCount > 0 }
        rows = rows(list)
        assertEquals(title(32), label(rows[0]))
        assertEquals(listOf(GONE, GONE), rows[5].vis(R.id.news_source_layout, R.id.news_comments))
    }

    @Test
    fun pagesLoadOnWhileAPageHasOneToTwentyResultsRateDialogAtPageFiveOnce() {
        val main = launchApp()
        val list = clubList(main)
        val club = clubFragment(main)
        val adapter = list.adapter as NewsAdapter
        val spinner = club.requireView().findViewById<SwipeRefreshLayout>(R.id.news_swipe_refresh_layout)
        // Used for both rounds. Each rows call lays out the whole list, which asks for the next
        // page, and the spinner going idle marks that page's arrival.
        fun toPageFive() {
            rows(list); waitUntil { !spinner.isRefreshing } // page 1 had 20 results: page 2
            assertEquals(33, adapter.itemCount)
            rows(list); waitUntil { !spinner.isRefreshing } // page 2 had 7: page 3, empty, stops it
            assertFalse(adapter.mMoreNewsAvailable)
            repeat(2) { club.onLoadMore(); waitUntil { !spinner.isRefreshing } } // pages 4 and 5
        }
        toPageFive()
        // The last seven rows are the news from pages 4 and 5, added at the end.
        assertEquals(listOf(12L, 11L, 10L, 9L, 8L, 6L, 5L).map { title(it) }, rows(list).takeLast(7).map { label(it) })
        // Reaching page five shows the rate dialog.
        assertEquals(listOf("RATE THE APP"), dialogTitles())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        refresh(club)
        // After the refresh only page 1 remains: 20 news and 6 placeholders.
        waitUntil { adapter.itemCount == 26 && club.mLoader.visibility == GONE }
        toPageFive()
        // The second pass to page five adds no dialog, so exactly one dialog has ever been shown.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun firstPageSavesTagsWebsiteAndSourcesWithNewSourcesAndUpdateDialogs() {
        // A versionCode of 28, above the app's 27, brings the update dialog. An empty sources_json
        // brings the new-sources dialog, and it is shown first.
        portal.settings().addProperty("versionCode", 28)
        prefs().edit().putString("sources_json", "[]").commit() // fewer sources than the portal's
        val main = launchApp()
        clubList(main)
        assertEquals(listOf("NEW SOURCES", "UPDATE AVAILABLE"), dialogTitles())
        assertEquals(portal.settings()["popularTags"].asJsonArray.map { it.asString }.toSet(), SettingsManager.getPopularTags(main))
        assertEquals("https://portal.example", SettingsManager.getWebsite(main, false))
        // The app's source map and the user's sources both end up with the portal's 5 sources.
        assertEquals(listOf(5, 5), listOf(main.mApp.sourcesMap.size, SettingsManager.getMySources(main).size))
    }

    @Test
    fun disabledSettingsShowTheServersMessageAndAButtonOpeningItsUrl() {
        portal.settings().addProperty("enabled", false)
        val main = launchApp()
        val club = clubFragment(main)
        // The message appears only once the disabled settings have arrived.
        waitUntil { club.mScreenMessage.visibility == VISIBLE }
        assertEquals(listOf("The news service is down for maintenance. Please try again later.", "Open website"),
            listOf(club.mScreenMessage.text, club.mReloadBtn.text))
        club.mReloadBtn.performClick()
        assertView("https://portal.example", shadowOf(main).nextStartedActivity)
    }

    @Test
    fun portalDownShowsTheCachedClubPageOtherTabsAnErrorWithReload() {
        // The first launch caches the club's first page, and the second launch shows it while the
        // portal cannot be reached.
        clubList(launchApp()) // caches the club's first page
        System.setProperty("portal.url", "http://127.0.0.1:1") // nothing listens there
        val main = launchApp()
        assertEquals((32L downTo 13L).map { title(it) }, rows(clubList(main)).map { label(it) })
        val manager = main.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetworkInfo
        // The previous network is kept so it can be restored. With no active network, the tab
        // reports no internet. Once the network is back, the server error shows, because the
        // address is still closed.
        shadowOf(manager).setActiveNetworkInfo(null)
        val transfers = selectTab(main, 5)
        val message = transfers.mScreenMessage
        waitUntil { message.visibility == VISIBLE }
        assertEquals(listOf(main.getString(R.string.message_no_internet), "Try again"), listOf(message.text, transfers.mReloadBtn.text))
        shadowOf(manager).setActiveNetworkInfo(network)
        transfers.mReloadBtn.performClick()
        waitUntil { message.visibility == VISIBLE }
        assertEquals(main.getString(R.string.message_server_error), message.text)
        System.setProperty("portal.url", portal.url)
        transfers.mReloadBtn.performClick()
        val list = transfers.requireView().findViewById<RecyclerView>(R.id.news_recycler_view)
        waitUntil { list.visibility == VISIBLE }
        // This tab's own list once the portal answers again.
        assertEquals(listOf(29L, 19L, 11L, 8L, 2L).map { title(it) }, rows(list).map { label(it) })
    }

    @Test
    fun openingRowsStartsTheArticleTheVideoOrTheStoreLink() {
        val main = launchApp()
        val rows = rows(clubList(main))
        // Row 5 is news 29. Row 4 is the first bonus video from the placeholder order.
        rows[5].performClick()
        assertEquals(29L, started(NewsActivity::class.java).getLongExtra("single_news_id", 0))
        rows[4].findViewById<View>(R.id.video_card).performClick()
        // The video row hands the whole News over as a parcelable extra.
        val video = started(VideosActivity::class.java).getParcelableExtra("single_news", News::class.java)!!
        assertEquals(rows[4].text(R.id.video_title), video.title)
        val store = "https://play.google.com/store/apps/details?id=com.zalroria.manunited"
        // A News whose link is the store address is opened as a view intent, not as an article.
        clubFragment(main).onClick(News().apply { id = 99; link = store }) // as a row's tap calls it
        assertView(store, shadowOf(main).nextStartedActivity)
    }

    /**
     * Fills the app's bonus-video set, lets a NewsAdapter insert placeholders into a list of plain
     * items, and returns one character per entry: "A" for an ad, "V" for a video and "." for news.
     */
    private fun placeholders(size: Int, ads: Boolean, videos: Int): String {
        val app = RuntimeEnvironment.getApplication() as App
        // The ids from 101 upward cannot clash with the plain items' ids 1 to size.
        app.bonusVideos = (1..videos).map { News().apply { id = 100L + it; hash = "${100 + it}" } }.toMutableSet()
        val list = ArrayList((1..size).map { News().apply { id = it.toLong() } })
        NewsAdapter(app, list).apply { mShowAds = ads; mShowVideos = true }.initPlaceholders()
        return list.joinToString("") { if (it.isAd) "A" else if (it.isVideo) "V" else "." }
    }

    @Test // ads at 2, 6, 10, 15 and bonus videos at 4, 18, while the list reaches them
    fun placeholdersGoToTheirPositionsWhileTheListIsLongEnough() {
        // Ten items: the ad at 2, the video at 4, the ads at 6 and 10 make 14 entries, so index 15
        // and the video at 18 lie past the end and are skipped. Seventeen items reach all six
        // positions, 23 entries.
        assertEquals("..A.V.A...A...", placeholders(10, true, 2))
        assertEquals("..A.V.A...A....A..V....", placeholders(17, true, 2))
        assertEquals("..A...A...A....A....", placeholders(16, true, 0))
        assertEquals("....V.............V..", placeholders(19, false, 2))
        // Three items: after the ad at 2 there are four entries, and a video at index 4 would come
        // after the last item, so it is left out.
        assertEquals("..A.", placeholders(3, true, 2))
    }
}

// Helpers for this package's screen tests.

/** The stand-in's settings answer, changed in place before the app asks for it. */
fun PortalServer.settings() = javaClass.getDeclaredField("settings").apply { isAccessible = true }.get(this) as JsonObject

/**
 * The same preferences file the app uses. It is top level so tests without PortalTest's members
 * can reach it.
 */
fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)

/**
 * Loaded once, on first use, from the portal's resource, mapping each news id to its title.
 */
private val titles by lazy {
    val data = PortalServer::class.java.getResourceAsStream("/portal/portal-data.json")!!.reader().use { JsonParser.parseReader(it) }
    data.asJsonObject["news"].asJsonArray.associate { it.asJsonObject["id"].asLong to it.asJsonObject["title"].asString }
}

/**
 * getValue throws for an unknown id, which fails the test.
 */
fun title(id: Long) = titles.getValue(id)

/**
 * Null when the row has no such view.
 */
fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

fun View.vis(vararg ids: Int) = ids.map { findViewById<View>(it).visibility }

/**
 * The title of each dialog shown so far, in the order shown.
 */
fun dialogTitles() = ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(R.id.alertTitle).text.toString() }

/**
 * Takes the application's latest started intent and fails unless it targets the given activity.
 */
fun started(activity: Class<*>): Intent =
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.also { assertEquals(activity.name, it.component!!.className) }

fun assertView(url: String, intent: Intent) = assertEquals(listOf(Intent.ACTION_VIEW, url), listOf(intent.action, intent.dataString))

/** What a row shows: "ad", "video" or the news title. */
fun label(row: View) = when {
    // A video card marks a bonus video, and a hidden news layout marks an ad placeholder. Any
    // other row is labelled with its title.
    row.findViewById<View>(R.id.video_card) != null -> "video"
    row.findViewById<View>(R.id.news_layout).visibility != VISIBLE -> "ad"
    else -> row.text(R.id.news_title)
}

/** Lays the list out tall from its first row: every row. */
fun rows(list: RecyclerView): List<View> {
    // Scrolling to the top first makes the layout start at row 0. A fixed 400000-pixel height
    // binds every row at once, so the children are all the rows. Showing the end this way is also
    // what asks for the next page in these tests.
    list.scrollToPosition(0)
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 400000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/**
 * The news pager's child fragments hold one NewsFragment per tab.
 */
fun newsFragments(main: MainActivity) = main.supportFragmentManager.findFragmentByTag(R.id.news.toString())!!
    .childFragmentManager.fragments.filterIsInstance<NewsFragment>()

fun PortalTest.clubFragment(main: MainActivity): NewsFragment {
    // Waits for the pager fragment to be added, then picks the club tab by its news_tag argument.
    waitUntil { main.supportFragmentManager.findFragmentByTag(R.id.news.toString())?.isAdded == true }
    return newsFragments(main).first { it.arguments?.getString("news_tag") == "manchester united" }
}

/** Taps the tab at [index] and returns its list's fragment. */
fun selectTab(main: MainActivity, index: Int): NewsFragment {
    main.findViewById<TabLayout>(R.id.tab_layout).getTabAt(index)!!.view.performClick()
    // Idling lets the tab switch update each fragment's visibility hint. single then fails unless
    // exactly one fragment is visible.
    shadowOf(Looper.getMainLooper()).idle()
    return newsFragments(main).single { it.userVisibleHint }
}

/** Pulls the list down: runs the fragment's refresh listener. */
fun refresh(fragment: NewsFragment) {
    // Reflection reads SwipeRefreshLayout's private mListener, so calling it runs the fragment's
    // refresh without a gesture. It depends on the library's field name.
    val layout = fragment.requireView().findViewById<SwipeRefreshLayout>(R.id.news_swipe_refresh_layout)
    (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
