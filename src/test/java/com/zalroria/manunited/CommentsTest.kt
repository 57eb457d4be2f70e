/*
 * Drives the comment screens under Robolectric against the portal served by PortalTest. Two entry
 * points are covered: the thread of one news opened from its article, and the feed shown as
 * MainActivity's comments tab. Rows are read after forcing a layout of the RecyclerView, and
 * dialogs and toasts are read through Robolectric shadows. Results are checked on screen, in
 * SettingsManager's saved sets and by fetching from the portal API. The error tests point the
 * `portal.url` system property at a closed port so later requests fail, then set it back to test
 * recovery.
 */
package com.zalroria.manunited

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.manunited.activities.CommentsActivity
import com.zalroria.manunited.activities.MainActivity
import com.zalroria.manunited.activities.NewsActivity
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.fragments.CommentsFragment
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.models.Comment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * This is a getter, so each test reads the application Robolectric set up for it.
 */
private val app: App get() = RuntimeEnvironment.getApplication() as App
/**
 * Rows are told apart by the commenter name in their username text.
 */
private fun name(row: View) = row.findViewById<TextView>(R.id.comment_username_text).text.toString()

/** A comments list's rows, laid out on a tall screen so that every row is bound. */
private fun rows(root: View): List<View> {
    val list = root.findViewById<RecyclerView>(R.id.news_recycler_view)
    // Measuring 100000 px tall with EXACTLY specs lets the RecyclerView bind every row at once.
    // Without it, only the rows fitting a normal screen height would be children.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 100000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** The comment thread of one news (CommentsActivity + CommentsFragment with an id). */
@RunWith(RobolectricTestRunner::class)
class CommentsTest : PortalTest() {

    /** The thread as the article's button opens it. */
    private fun threadOf32(): CommentsActivity {
        // The thread is reached the way a user reaches it: build the article for news 32, wait
        // until its button shows, click it, then build CommentsActivity from the intent that click
        // started.
        val news = Robolectric.buildActivity(NewsActivity::class.java,
            Intent(app, NewsActivity::class.java).putExtra("single_news_id", 32L)).setup().get()
        waitUntil { news.findViewById<View>(R.id.fab).isShown }
        news.findViewById<View>(R.id.fab).performClick()
        // nextStartedActivity takes the recorded intent off the shadow's list, so it is read once,
        // right after the click.
        val a = Robolectric.buildActivity(CommentsActivity::class.java, shadowOf(news).nextStartedActivity).setup().get()
        waitUntil { a.findViewById<View>(R.id.news_recycler_view).isShown }
        return a
    }

    private fun root(a: CommentsActivity) = a.window.decorView
    private fun fragment(a: CommentsActivity) = a.supportFragmentManager.findFragmentById(R.id.fragment_container) as CommentsFragment
    /**
     * Reads the comment as the portal stores it for news 32, to check what the app sent rather
     * than what it shows. It throws if no comment has that id.
     */
    private fun comment(id: Long) = api().fetchComments(mapOf("id" to "32")).execute().body()!!.first { it.id == id }

    @Test
    fun threadListsTheCommentsAndPostsAReplyShownAsOwn() {
        val a = threadOf32()
        assertEquals("Holloway double fires United past Villa", a.findViewById<TextView>(R.id.comments_title).text)
        assertEquals(listOf("StretfordSteve", "RedAnna", "TraffordTom"), rows(root(a)).map(::name))
        a.findViewById<View>(R.id.fab).performClick()
        assertEquals("", ShadowDialog.getLatestDialog().findViewById<EditText>(R.id.leave_comment_message).text.toString())
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.leave_comment_cancel).performClick()

        // a reply is prefilled with the mention and needs more than it
        rows(root(a))[0].findViewById<View>(R.id.comment_reply).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val message = dialog.findViewById<EditText>(R.id.leave_comment_message)
        assertEquals("@StretfordSteve ", message.text.toString())
        dialog.findViewById<EditText>(R.id.leave_comment_username).setText("Sam")
        message.setText("@StretfordSteve ok")
        // The message "@StretfordSteve ok" is rejected with the text warning toast, so only the
        // longer message below gets posted.
        dialog.findViewById<View>(R.id.leave_comment_send).performClick()
        assertEquals(app.getString(R.string.message_warning_comments_text), ShadowToast.getTextOfLatestToast())
        message.setText("@StretfordSteve what a goal")
        dialog.findViewById<View>(R.id.leave_comment_send).performClick()
        // Once the post succeeds, the dialog closes and the list reloads with a fourth row.
        // SettingsManager records news 32 among my comments.
        waitUntil { !dialog.isShowing && rows(root(a)).size == 4 }
        assertEquals(setOf("32"), SettingsManager.getMyComments(app))
        val own = rows(root(a))[3]
        assertEquals("Sam", name(own))
        assertEquals(View.GONE to View.GONE, own.findViewById<View>(R.id.comment_reply).visibility to own.findViewById<View>(R.id.comment_flag).visibility)

        // the title goes back to the article it was opened from
        a.findViewById<View>(R.id.comments_title).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun likeAndDislikeChangeTheCountsOnceAndAreSaved() {
        val anna = rows(root(threadOf32()))[1]
        val like = anna.findViewById<TextView>(R.id.comment_like)
        val dislike = anna.findViewById<TextView>(R.id.comment_dislike)
        like.performClick()
        waitUntil { SettingsManager.getLikedComments(app) == setOf("2") }
        // A second like on the same comment is ignored, so the counts stay at 9 likes and 0
        // dislikes.
        like.performClick()
        assertEquals("9" to "0", like.text.toString() to dislike.text.toString())
        dislike.performClick()
        waitUntil { SettingsManager.getDislikedComments(app) == setOf("2") }
        // The dislike takes back the local like: the shown counts go from 9/0 to 8/1 and the liked
        // set empties.
        assertEquals("8" to "1", like.text.toString() to dislike.text.toString())
        assertTrue(SettingsManager.getLikedComments(app).isEmpty())
        assertEquals(R.drawable.ic_like to R.drawable.ic_disliked,
            shadowOf(like.compoundDrawables[0]).createdFromResId to shadowOf(dislike.compoundDrawables[0]).createdFromResId)
        assertEquals(9 to 1, comment(2).let { it.likesCount to it.dislikesCount })
    }

    @Test
    fun flagSendsTheReasonAndTheDeleteHandlerReloadsTheList() {
        val a = threadOf32()
        rows(root(a))[2].findViewById<View>(R.id.comment_flag).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<RadioButton>(R.id.flag_reason_offensive).performClick()
        dialog.findViewById<EditText>(R.id.flag_comment_message).setText("rude")
        // The report text is the chosen reason's label joined to the typed message, giving
        // "Offensive: rude" for comment 3.
        dialog.findViewById<View>(R.id.flag_comment_send).performClick()
        waitUntil { !dialog.isShowing }
        assertEquals(app.getString(R.string.message_comment_report_sent_successfully), ShadowToast.getTextOfLatestToast())
        assertEquals("Offensive: rude", comment(3).flagReason)

        // onCommentDelete is called directly with a Comment carrying id 1. Confirming through the
        // dialog's positive button deletes it, and the list reloads to the two remaining rows.
        fragment(a).onCommentDelete(Comment(32L, "StretfordSteve", "").apply { id = 1 })
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        waitUntil { rows(root(a)).size == 2 }
        assertEquals(listOf("RedAnna", "TraffordTom"), rows(root(a)).map(::name))
    }

    @Test
    fun withThePortalDownALikeIsNotSavedAFlagStaysOpenAndADeleteSaysSo() {
        val a = threadOf32()
        // ServiceGenerator reads portal.url each time it builds a service, so services built after
        // this line fail to connect.
        System.setProperty("portal.url", closedPortUrl())
        rows(root(a))[0].findViewById<View>(R.id.comment_like).performClick()
        rows(root(a))[1].findViewById<View>(R.id.comment_flag).performClick()
        val flag = ShadowDialog.getLatestDialog()
        flag.findViewById<View>(R.id.flag_comment_send).performClick()
        // Waits for the flag request's progress dialog to close, so the next check sees the flag
        // dialog as the failure left it.
        waitUntil { !a.isProgressDialogShowing }
        assertTrue(flag.isShowing)
        fragment(a).onCommentDelete(Comment(32L, "RedAnna", "").apply { id = 2 })
        ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "ERROR!" }
        // The failed like leaves the liked set empty, and the failed delete leaves all three rows
        // in place.
        assertTrue(SettingsManager.getLikedComments(app).isEmpty())
        assertEquals(3, rows(root(a)).size)
    }

    @Test
    fun withoutAnIdTheThreadCloses() {
        // Built with no extras, so the activity has no news id and finishes itself during setup.
        val a = Robolectric.buildActivity(CommentsActivity::class.java, Intent(app, CommentsActivity::class.java)).setup().get()
        assertTrue(a.isFinishing)
    }
}

/** The comments feed: CommentsFragment without an id, MainActivity's hidden comments tab. */
@RunWith(RobolectricTestRunner::class)
class CommentsFeedTest : PortalTest() {

    /**
     * The feed fragment is found using the comments menu id's string as its tag. The result is
     * null until that fragment has been shown.
     */
    private fun feed(main: MainActivity) = main.supportFragmentManager.findFragmentByTag(R.id.comments.toString())?.view

    /**
     * Posts straight to the portal through the API as "Sam", bypassing the UI, so the feed has new
     * comments to show.
     */
    private fun post(newsId: Long, message: String) = api().postComment(Comment(newsId, "Sam", message)).execute()

    @Test
    fun feedGroupsAllCommentsByNewsUnderTopicsAndItsTapsOpenThreadArticleAndMyComments() {
        val main = launchApp()
        clubList(main)
        post(29, "Another midfielder, please")
        post(1, "Istanbul would be a fine final") // news 1 has the TabOption's tag only
        SettingsManager.addComment(main, 29)
        main.showFragment(R.id.comments)
        waitUntil { feed(main)?.findViewById<View>(R.id.news_recycler_view)?.isShown == true }
        val rows = rows(feed(main)!!)
        val title = { r: View -> r.findViewById<TextView>(R.id.comment_news_title) }
        assertEquals(listOf("Sam", "Sam", "GloryGloryGeorge", "MidfieldMaestro", "TraffordTom", "RedAnna",
            "StretfordSteve", "EuroNightsEmma", "ThreeLionsLiam"), rows.map(::name))
        // A news title shows only on the first row of each group, so the nine rows form groups of
        // 1, 3, 3, 1 and 1.
        assertEquals(listOf(0, 1, 4, 7, 8), rows.indices.filter { title(rows[it]).isShown })
        assertEquals("United plot January move for Benfica midfielder", title(rows[1]).text)

        // Tapping a message in the group of rows 4 to 6 opens that news's thread, news 32, with
        // from_news false.
        rows[5].findViewById<View>(R.id.comment_message_text).performClick()
        val thread = shadowOf(main).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, thread.component!!.className)
        assertEquals(32L to false, thread.getLongExtra("single_news_id", 0) to thread.getBooleanExtra("from_news", true))
        title(rows[7]).performClick()
        assertEquals(26L, shadowOf(main).nextStartedActivity.getLongExtra("single_news_id", 0))
        val fab = feed(main)!!.findViewById<TextView>(R.id.fab)
        assertEquals("MY COMMENTS", fab.text)
        fab.performClick()
        val mine = shadowOf(main).nextStartedActivity
        assertEquals(NewsListActivity::class.java.name to 13, mine.component!!.className to mine.getIntExtra("news_type", 0))

        // the thread opened from the feed: its title opens the article
        val a = Robolectric.buildActivity(CommentsActivity::class.java, thread).setup().get()
        a.findViewById<View>(R.id.comments_title).performClick()
        val article = shadowOf(a).nextStartedActivity
        assertEquals(NewsActivity::class.java.name to 32L, article.component!!.className to article.getLongExtra("single_news_id", 0))
        assertTrue(a.isFinishing)
    }

    @Test
    fun feedLoadsTheNextPageAndReloadsAfterAnError() {
        val main = launchApp()
        clubList(main)
        // The feed already holds seven comments, so 50 more make 57: a first page of 50 rows and a
        // second page of 7.
        repeat(50) { post(32, "Comment number $it") }
        System.setProperty("portal.url", closedPortUrl())
        main.showFragment(R.id.comments)
        waitUntil { feed(main)?.findViewById<View>(R.id.reload_btn)?.isShown == true }
        assertEquals(main.getString(R.string.message_server_error), feed(main)!!.findViewById<TextView>(R.id.screen_message).text)

        // Pointing portal.url back at the running portal makes the reload succeed.
        System.setProperty("portal.url", portal.url)
        feed(main)!!.findViewById<View>(R.id.reload_btn).performClick()
        waitUntil { feed(main)!!.findViewById<View>(R.id.news_recycler_view).isShown }
        assertEquals(50, rows(feed(main)!!).size)
        // binding the rows asks for page 2: the other 7 comments
        waitUntil { rows(feed(main)!!).size == 57 }
    }
}
