/*
 * Walks the search screen that the club tab's search button opens: its popular tags, the favourite
 * tags a tap creates and the clearing of them. open taps a popular tag and checks the request the
 * search screen starts for a result. It then runs that tag list until its first page is visible
 * and hands the list's result code back to the search screen. tags and texts read the topic text
 * of each row in one of the two tag layouts.
 */
package com.zalroria.manunited

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.activities.SearchActivity
import com.zalroria.manunited.helpers.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** SearchActivity, opened by the club tab's search button. */
@RunWith(RobolectricTestRunner::class)
class SearchActivityTest : PortalTest() {

    /**
     * Returns one topic text view per child of the layout, in child order.
     */
    private fun tags(search: SearchActivity, id: Int) = search.findViewById<ViewGroup>(id).let { l ->
        (0 until l.childCount).map { l.getChildAt(it).findViewById<View>(R.id.topic_text) }
    }

    private fun texts(search: SearchActivity, id: Int) = tags(search, id).map { it.text(R.id.topic_text) }

    /** Taps the popular tag [text], runs the tag list it opens and comes back from it. */
    private fun open(search: SearchActivity, text: String) {
        tags(search, R.id.all_tags_layout).single { it.text(R.id.topic_text) == text }.performClick()
        val started = shadowOf(search).nextStartedActivityForResult
        // The tag list gets the tag in lower case while the button shows it in capitals, and the
        // request code must be 1025.
        assertEquals(listOf(1025, text.lowercase()), listOf(started.requestCode, started.intent.getStringExtra("news_tag")))
        val list = Robolectric.buildActivity(NewsListActivity::class.java, started.intent).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.news_recycler_view)
        waitUntil { rows.visibility == View.VISIBLE }
        // The list's header shows the tag as the button spelled it, and the list has set RESULT_OK
        // by the time its rows are visible.
        assertEquals(listOf(text, Activity.RESULT_OK), listOf(list.findViewById<View>(R.id.header_title).text(R.id.header_title), shadowOf(list).resultCode))
        // The result goes back with its code only and no data intent.
        shadowOf(search).receiveResult(started.intent, shadowOf(list).resultCode, null)
    }

    @Test
    fun popularAndFavouriteTagsTapMakesAFavouriteAndOpensItsListDeleteClears() {
        val main = launchApp()
        clubList(main)
        clubFragment(main).requireView().findViewById<View>(R.id.fab_search).performClick()
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The seven popular tags come out in alphabetical order.
        assertEquals(listOf("BRUNO CASTELL", "CHAMPIONS LEAGUE", "ENGLAND FOOTBALL TEAM", "MARCUS HOLLOWAY", "OLD TRAFFORD",
            "PREMIER LEAGUE", "TRANSFERS"), texts(search, R.id.all_tags_layout))
        val favourites = search.findViewById<View>(R.id.favourite_tags_title_layout)
        // With no favourites yet, the favourites title is hidden.
        assertEquals(View.GONE, favourites.visibility)
        open(search, "TRANSFERS")
        open(search, "OLD TRAFFORD")
        assertEquals(View.VISIBLE, favourites.visibility)
        // Both opened tags became favourites, and OLD TRAFFORD, opened last, is listed first.
        assertEquals(listOf("OLD TRAFFORD", "TRANSFERS"), texts(search, R.id.favourite_tags_layout))
        // The delete button clears the stored favourites, not just the view, and hides the title
        // again.
        search.findViewById<View>(R.id.favourite_tags_delete).performClick()
        assertEquals(View.GONE, favourites.visibility)
        assertEquals(emptyList<String>(), SettingsManager.getFavouriteTags(search))
    }
}
