/*
 * Launches the app from the splash and checks the main screen it lands on: the news tab selected
 * in the bottom navigation, NewsPagerFragment behind it and the pager on the club tab. The second
 * test compares the first page cached in SettingsManager with what the list shows: ids 32 down to
 * 13, with dates never rising.
 */
package com.zalroria.manunited

import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zalroria.manunited.fragments.NewsPagerFragment
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.News
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : PortalTest() {

    @Test
    fun splashOpensMainActivityOnTheNewsTab() {
        val main = launchApp()
        // The fragment is found by its menu id used as a tag, and the test waits for it because it
        // may be added after setup.
        waitUntil { main.supportFragmentManager.findFragmentByTag(R.id.news.toString()) != null }
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_layout)
        assertEquals(R.id.news, navigation.selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentByTag(R.id.news.toString()) is NewsPagerFragment)
    }

    @Test
    fun clubTabListsTheFirstPageOfClubNewsNewestFirst() {
        val main = launchApp()
        val list = clubList(main)
        assertEquals(2, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
        val cached = Utils.getGSON().fromJson(SettingsManager.getLatestNews(main), Array<News>::class.java)
        assertEquals((32L downTo 13L).toList(), cached.map { it.id })
        // Each neighbouring pair must have the newer or equal date first, and a null date fails at
        // the !!.
        assertTrue(cached.toList().zipWithNext().all { (a, b) -> a.date!! >= b.date!! })
        // the first row on screen is the newest club news
        val firstTitle = list.getChildAt(0).findViewById<TextView>(R.id.news_title).text
        // The first row on screen must match the first cached item, which ties the list to the
        // cache.
        assertEquals(cached[0].title, firstTitle)
    }
}
