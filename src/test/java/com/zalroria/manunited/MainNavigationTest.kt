/*
 * Checks MainActivity's bottom navigation. The digested and trending items start NewsListActivity
 * with news types 12 and 10, and the selection stays on news. Settings swaps its own fragment in
 * for the news fragment. Back returns from settings to news first, then finishes the activity.
 * Each fragment is found by a tag made from its menu item id.
 */
package com.zalroria.manunited

import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalroria.manunited.activities.NewsListActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity's bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class MainNavigationTest : PortalTest() {

    @Test
    fun tabsSwitchListsOpenAndBackReturnsToNewsThenCloses() {
        val main = launchApp()
        clubList(main)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottom_navigation_layout)
        fun tap(id: Int) { navigation.findViewById<View>(id).performClick(); waitUntil { true } }
        // Tags are menu ids as strings. The !! fails the test if that fragment was never added.
        fun shown(id: Int) = main.supportFragmentManager.findFragmentByTag(id.toString())!!.isVisible
        // These two items start another screen instead of switching tabs, which is why news is
        // still the selected item afterwards.
        for ((id, type) in listOf(R.id.digested to 12, R.id.trending to 10)) {
            tap(id)
            assertEquals(type, started(NewsListActivity::class.java).getIntExtra("news_type", 0))
        }
        assertEquals(R.id.news, navigation.selectedItemId)
        tap(R.id.settings)
        assertEquals(R.id.settings, navigation.selectedItemId)
        assertEquals(listOf(true, false), listOf(shown(R.id.settings), shown(R.id.news)))
        // The first back from settings goes to news instead of leaving. Only the second back,
        // pressed from news, finishes the activity.
        main.onBackPressedDispatcher.onBackPressed()
        waitUntil { true }
        assertEquals(R.id.news, navigation.selectedItemId)
        assertEquals(listOf(false, true), listOf(shown(R.id.settings), shown(R.id.news)))
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
