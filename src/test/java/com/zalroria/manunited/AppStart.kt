package com.zalroria.manunited

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (`mvn -B test -Dtest=AppStart`): starts the portal stand-in, launches
 * the app in Robolectric as the launcher does and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : PortalTest() {

    @Test
    fun start() {
        val main = launchApp()
        val list = clubList(main)
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") {
            tabs.getTabAt(it)!!.customView!!.findViewById<AppCompatTextView>(R.id.tab_title).text
        } + "  (selected: ${tabs.selectedTabPosition + 1})")
        // Lay the list out on a tall screen so that every row of the first page is drawn.
        val height = 200000
        list.measure(View.MeasureSpec.makeMeasureSpec(list.width.coerceAtLeast(1080), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, list.measuredWidth, height)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            val title = (row.findViewById<TextView>(R.id.news_title) ?: row.findViewById(R.id.video_title))
            val time = row.findViewById<TextView>(R.id.news_time)?.text ?: "video"
            println("%2d. %s  [%s]".format(i + 1, title?.text ?: "", time))
        }
    }
}
