/*
 * Drives NewsListActivity through each list type it is started with, chosen by the int extra
 * news_type, against the portal server that PortalTest starts. Each test first seeds
 * SettingsManager with archive ids, digested tags or comment ids. It then opens the activity with
 * open and waits through shown until the recycler view is visible before reading the header title
 * and the row labels. The archive test goes on into the delete dialog. The last test checks the id
 * strings the archive and comment lists are built from, including their ordering and their
 * hundred-id cap.
 */
package com.zalroria.manunited

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.manunited.activities.CommentsActivity
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.services.NewsAdapter
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** NewsListActivity of each type, started with the intents the app builds for them. */
@RunWith(RobolectricTestRunner::class)
class NewsListTest : PortalTest() {
    /**
     * One application context both seeds SettingsManager and builds every intent.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val s = SettingsManager

    /**
     * setup takes the activity through create, start and resume; news_type is added only when type
     * is non-null, so open(null) starts it with no type extra at all.
     */
    private fun open(type: Int?) = Robolectric.buildActivity(NewsListActivity::class.java,
        Intent(app, NewsListActivity::class.java).apply { type?.let { putExtra("news_type", it) } }).setup().get()

    /** The header's title and the list's rows, once shown. */
    private fun shown(activity: NewsListActivity): Pair<String?, List<View>> {
        val list = activity.findViewById<RecyclerView>(R.id.news_recycler_view)
        // waitUntil idles the main looper until the list turns visible, so the rows read next
        // belong to the loaded page.
        waitUntil { list.visibility == View.VISIBLE }
        return activity.findViewById<View>(R.id.header_title).text(R.id.header_title) to rows(list)
    }

    @Test
    fun archiveListsTheArchivedNewsAndItsDialogClearsIt() {
        (1L..25L).forEach { s.addArchive(app, it) }
        val archive = open(11) // as the settings' archive button opens it
        val (header, rows) = shown(archive)
        assertEquals("MY ARCHIVE", header)
        // All 25 rows are compared and come highest id first, 25 down to 1, the reverse of the
        // order they were added in.
        assertEquals((25L downTo 1L).map { title(it) }, rows.map { label(it) })
        // 25 results, more than a page: no more pages
        assertFalse((archive.findViewById<RecyclerView>(R.id.news_recycler_view).adapter as NewsAdapter).mMoreNewsAvailable)
        // The delete button asks first: exactly one dialog, titled DELETE ARCHIVE, must be open
        // before its positive button is pressed.
        archive.findViewById<View>(R.id.header_delete_btn).performClick()
        assertEquals(listOf("DELETE ARCHIVE"), dialogTitles())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A condition that is already true still idles the main looper once, which runs whatever
        // the positive button posted before the settings are read.
        waitUntil { true }
        // An emptied archive reads as the string "0", the same value a fresh install gives in the
        // id string test.
        assertEquals("0", s.getMyArchiveString(archive))
        // Clearing the archive also closes the list.
        assertTrue(archive.isFinishing)
    }

    @Test
    fun trendingDigestedAndMyCommentsListsOtherTypesClose() {
        val (trending, top) = shown(open(10)) // the club's news of the last 48 hours, most visited first
        // Only the first four trending rows are compared.
        assertEquals("TRENDING" to listOf(30L, 32L, 18L, 26L).map { title(it) }, trending to top.take(4).map { label(it) })
        // Three digested tags give list 12 exactly the rows 25, 17, 13 and 4; every row is
        // compared, so no other news may appear.
        s.addDigestedTags(app, arrayListOf("england football team", "manchester united", "goal"))
        val (digested, rows) = shown(open(12))
        assertEquals("DIGESTED" to listOf(25L, 17L, 13L, 4L).map { title(it) }, digested to rows.map { label(it) })
        // Comments are added on 26 and then on 32, yet list 13 shows 32 first, so its rows follow
        // descending id rather than the order of adding.
        listOf(26L, 32L).forEach { s.addComment(app, it) }
        val (mine, commented) = shown(open(13)) // as the comments feed's "my comments" button opens it
        assertEquals("MY COMMENTS" to listOf(title(32), title(26)), mine to commented.map { label(it) })
        // Tapping a row in the comments list opens CommentsActivity for that news.
        commented[0].performClick()
        val thread = started(CommentsActivity::class.java)
        // The default of true for from_news makes this fail unless the extra is present and false.
        assertEquals(listOf(32L, title(32), false),
            listOf(thread.getLongExtra("single_news_id", 0), thread.getStringExtra("news_tag"), thread.getBooleanExtra("from_news", true)))
        // A type with no list of its own (16), or no type at all, makes the activity finish right
        // after setup.
        assertTrue(open(16).isFinishing)
        assertTrue(open(null).isFinishing)
    }

    @Test // the archive and comment id strings that lists 11 and 13 send as "ids"
    fun idStringsAreZeroWhenEmptyElseAtMostAHundredIdsEachWithAComma() {
        // Both strings are read again on each call, so one helper serves every step.
        fun strings() = listOf(s.getMyArchiveString(app), s.getMyCommentsString(app))
        assertEquals(listOf("0", "0"), strings())
        // addArchive returns true for a new id and false for a duplicate, so 12 added twice is
        // stored once.
        assertEquals(listOf(true, true, false), listOf(12L, 5L, 12L).map { s.addArchive(app, it) })
        // Duplicate comment ids are dropped the same way: 30, 30, 7 leaves two ids.
        listOf(30L, 30L, 7L).forEach { s.addComment(app, it) }
        assertEquals(listOf("5,12,", "7,30,"), strings()) // sorted as text, highest first
        (100L..250L).forEach { s.addArchive(app, it); s.addComment(app, it) }
        // The strings are sorted as text, not as numbers, so "5" comes before "250" and "250"
        // before "249"; for the same reason the comment list starts 7, 30, 250.
        assertEquals(listOf(listOf("5", "250", "249"), listOf("7", "30", "250")), strings().map { it.split(",").take(3) })
        // The trailing comma leaves an empty last piece, so 100 ids split into 101 pieces; 153 ids
        // were added to each list and only 100 remain.
        assertEquals(listOf(101, 101), strings().map { it.split(",").size }) // 100 ids, each with a comma
    }
}
