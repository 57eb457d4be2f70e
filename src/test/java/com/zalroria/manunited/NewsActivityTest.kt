/*
 * Exercises NewsActivity, which shows one article fetched from the portal by its id. The tests
 * cover the header, body parts, in-article ads, topics, latest news and the intent each tap
 * starts. They also cover the intro rules, News equality and parcelling, archiving, share and full
 * story only when the app is green, the error and disabled states, and the back flow with the
 * share dialog and the interstitial. Top-level helpers turn the body layout's children into a list
 * of labels, so most checks compare whole sequences. WriteCommentTest covers the comment dialog on
 * the same screen.
 */
package com.zalroria.manunited

import android.content.Intent
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalroria.manunited.activities.EmbedActivity
import com.zalroria.manunited.activities.GalleryActivity
import com.zalroria.manunited.activities.MainActivity
import com.zalroria.manunited.activities.NewsActivity
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.activities.VideosActivity
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.News
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

private val app: App get() = RuntimeEnvironment.getApplication() as App
/**
 * NewsActivity loads the article named by the single_news_id extra.
 */
private fun byId(id: Long) = Intent(app, NewsActivity::class.java).putExtra("single_news_id", id)
/**
 * Returns direct children only. The cast throws if the view is not a ViewGroup.
 */
private fun kids(v: View) = (0 until (v as ViewGroup).childCount).map { v.getChildAt(it) }
private fun body(a: NewsActivity): View = a.findViewById(R.id.news_text_layout)
/**
 * nextStartedActivity takes the latest recorded intent off the shadow's queue, so each tap's
 * intent can be read only once.
 */
private fun tap(a: NewsActivity, v: View): Intent { v.performClick(); return shadowOf(a).nextStartedActivity }

/** The article's body: a text view as its text, an in-article ad as "ad". */
private fun shape(a: NewsActivity) = kids(body(a)).map { if (it is TextView) it.text.toString() else if (it is RelativeLayout) "ad" else "card" }

/**
 * Defined on PortalTest to reach waitUntil. It returns once the body has any child or the reload
 * button is shown, so error cases end instead of waiting forever. Nothing else, such as the latest
 * news, is waited for.
 */
private fun PortalTest.open(intent: Intent): NewsActivity {
    val a = Robolectric.buildActivity(NewsActivity::class.java, intent).setup().get()
    waitUntil { kids(body(a)).isNotEmpty() || a.findViewById<View>(R.id.reload_btn).isShown }
    return a
}

@RunWith(RobolectricTestRunner::class)
class NewsActivityTest : PortalTest() {


    @Test
    fun articleFromTheClubListShowsTheNewsWithItsPartsAndTheirTaps() {
        val main = launchApp()
        val list = clubList(main)
        // With this source removed from the user's list, the article offers to add it back.
        SettingsManager.removeSource(app, "reddevilsdaily")
        list.getChildAt(0).findViewById<View>(R.id.news_card_view).performClick()
        // Only create runs, so the title filled from the list's cached item can be checked before
        // the portal's answer arrives in the later lifecycle steps.
        val controller = Robolectric.buildActivity(NewsActivity::class.java, shadowOf(main).nextStartedActivity).create()
        val a = controller.get()
        // the cached item's header shows before the portal answers
        assertEquals("Holloway double fires United past Villa", a.findViewById<TextView>(R.id.news_title).text)
        controller.start().postCreate(null).resume().visible()
        waitUntil { kids(body(a)).isNotEmpty() }

        // the add-source dialog for the dropped source
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Add Red Devils Daily to your news sources?", dialog.findViewById<TextView>(android.R.id.message).text)
        dialog.findViewById<View>(android.R.id.button1).performClick()
        waitUntil { SettingsManager.getMySources(app).contains("reddevilsdaily") }

        val info = a.findViewById<TextView>(R.id.news_info)
        // The info line is the source name, a middle part that is not checked, and the comment
        // count, all joined by bullets.
        assertTrue(info.text.startsWith("Red Devils Daily • ") && info.text.endsWith(" • 3 comments"))
        assertTrue(a.findViewById<TextView>(R.id.news_description).text.startsWith("Marcus Holloway scored twice"))
        val shape = shape(a)
        val advert = "The new season's kits are here"
        // Keeps the all-caps buttons and the advert text in the order they first appear. distinct
        // drops the repeated photos button.
        assertEquals(listOf("SEE MORE PHOTOS", "3 COMMENTS", advert), shape.filter { it == it.uppercase() || it == advert }.distinct())
        val topics = kids(a.findViewById(R.id.topics_layout)).map { it.findViewById<TextView>(R.id.topic_text) }
        assertEquals(listOf("PREMIER LEAGUE", "MARCUS HOLLOWAY", "OLD TRAFFORD"), topics.map { it.text })
        val latest = kids(a.findViewById(R.id.latest_news_layout))
        assertEquals(10, latest.size)
        val social = kids(body(a)).filter { it.findViewById<View>(R.id.social_network_message) != null }
        assertEquals(2, social.size)

        // The info line's tap carries this article's own id, 32.
        assertEquals(32L, tap(a, info).getLongExtra("single_news_id", 0))
        // The main_image extra decides the gallery's order. The main image sends true, and the
        // photos button, the first body child, sends false.
        assertTrue(tap(a, a.findViewById(R.id.news_image)).getBooleanExtra("main_image", false))
        val photos = tap(a, body(a).let { kids(it)[0] })
        assertEquals(GalleryActivity::class.java.name to false, photos.component!!.className to photos.getBooleanExtra("main_image", true))
        val topic = tap(a, topics[0])
        assertEquals(NewsListActivity::class.java.name to "premier league", topic.component!!.className to topic.getStringExtra("news_tag"))
        // Tapping a topic also saves it among the favourite tags, stored as "premier league*".
        assertEquals(listOf("premier league*"), SettingsManager.getFavouriteTags(app))
        val bonus = kids(body(a)).first { it.findViewById<View>(R.id.video_title) != null }
        assertEquals(VideosActivity::class.java.name, tap(a, bonus).component!!.className)
        // shape maps children one to one, so the advert's index in shape is also its child index.
        assertEquals("https://shop.example/kits", tap(a, kids(body(a))[shape.indexOf(advert)]).dataString)
        assertEquals("https://community.example/manunited", tap(a, social[0]).dataString)
        assertEquals(Intent.ACTION_CHOOSER, tap(a, a.findViewById(R.id.header_share_btn)).action)
        assertEquals(Intent.ACTION_VIEW, tap(a, a.findViewById(R.id.news_full_story)).action)

        // a latest news opens its article; news 31 has snippets, whose facade opens the embed page
        val card31 = latest.first { it.findViewById<TextView>(R.id.news_title).text.startsWith("Amador:") }
        val a31 = open(tap(a, card31))
        lateinit var facade: View
        // The facade exists only after 31's snippets load. also stores the view while the non-null
        // test runs.
        waitUntil { a31.findViewById<View>(R.id.facade)?.also { facade = it } != null }
        val embed = tap(a31, facade)
        assertEquals(EmbedActivity::class.java.name, embed.component!!.className)
        assertTrue(embed.getStringExtra("embedded_link")!!.endsWith("/snippets?hash=48213031"))
    }

    @Test
    fun paragraphsSkipTheIntroQuotesAreBoldAndInArticleAdsArePlaced() {
        // Fetches the same article straight through api(), so the expectations use the portal's
        // own paragraph list.
        fun parts(id: Long) = api().fetchNews(mapOf("t" to "single", "id" to "$id")).execute().body()!!.news!!.paragraphs
        // 22: the intro is the description; an ad after more than 500 characters, none before the last part
        val a22 = open(byId(22))
        val p22 = parts(22)
        // The first six parts, then the ad, then the rest: twelve children in all are compared.
        assertEquals(p22.take(6) + "ad" + p22.drop(6), shape(a22).take(12))
        val bold = Utils.getTypeface(app, "typeface_bold")
        // Parts 3, 6 and 10 are the bold ones. They are compared by the Typeface instance that
        // Utils.getTypeface returns.
        assertEquals(listOf(p22[3], p22[6], p22[10]), kids(body(a22)).filter { (it as? TextView)?.typeface == bold }.map { (it as TextView).text })
        // 32: the intro is the first part, not repeated; no ad was due, so one goes before the last part
        val a32 = open(byId(32))
        val p32 = parts(32)
        assertEquals(p32[0], a32.findViewById<TextView>(R.id.news_description).text)
        // The body starts at p32[1] because p32[0] is already the description. The ad sits just
        // before the last part, p32[4].
        assertEquals(listOf("SEE MORE PHOTOS", p32[1], p32[2], p32[3], "ad", p32[4], "SEE MORE PHOTOS"), shape(a32).take(7))
        // 30 has videos: "watch video" top and bottom, opening the videos page
        val a30 = open(byId(30))
        // "WATCH VIDEO" is the first and the sixth child of the body.
        assertEquals(listOf(0, 5), shape(a30).indices.filter { shape(a30)[it] == "WATCH VIDEO" })
        assertEquals(VideosActivity::class.java.name, tap(a30, kids(body(a30))[0]).component!!.className)
    }

    @Test
    fun introIsTheFirstPartOnlyWhenItRepeatsTheDescription() {
        // Builds a News with only a description and an article whose parts are separated by
        // "[::]", and asks for its intro.
        fun intro(d: String, a: String) = News().apply { description = d; article = a }.getIntro()
        val long = "Marcus Holloway scored twice"
        // Cases in order: An empty article gives the description. An empty description gives the
        // first part. A first part matching the description apart from case and wording at the end
        // replaces it. An unrelated or short first part leaves the description. A short
        // description gives way to a first part over twenty characters. Both short give an empty
        // intro.
        assertEquals("Only a description", intro("Only a description", ""))
        assertEquals("Hi", intro("", "Hi[::]There"))
        assertEquals("MARCUS HOLLOWAY SCORED two", intro(long, "MARCUS HOLLOWAY SCORED two[::]More"))
        assertEquals(long, intro(long, "United beat Villa two nil at home[::]More"))
        assertEquals(long, intro(long, "Short part[::]More"))
        assertEquals("A first part of over twenty", intro("Short", "A first part of over twenty"))
        assertEquals("", intro("Short", "Also short"))
    }

    @Test
    fun newsIsOneByIdInSetsAndKeepsItsAdAndVideoMarksThroughAParcel() {
        // Two items with the same id but different hashes collapse to one in a set.
        assertEquals(1, hashSetOf(News().apply { id = 7; hash = "123" }, News().apply { id = 7 }).size)
        val parcel = Parcel.obtain()
        // setAdPlaceholder and setVideoNews each return the News, which allows the chain.
        News().apply { id = 8 }.setAdPlaceholder().setVideoNews().writeToParcel(parcel, 0)
        // The position is rewound, since reading from the write position would find nothing.
        parcel.setDataPosition(0)
        val restored = News.createFromParcel(parcel)
        assertEquals(listOf(8L, true, true), listOf(restored.id, restored.isAd, restored.isVideo))
    }

    @Test
    fun newsIsArchivedAndItsMultiWordTagsDigestedOnce() {
        open(byId(32))
        // Opening the same article twice leaves a single "32" in the archive.
        val again = open(byId(32))
        assertEquals(setOf("32"), SettingsManager.getMyArchive(app))
        // no popular tags saved yet: every topic of the news shows
        assertEquals(4, again.findViewById<ViewGroup>(R.id.topics_layout).childCount)
        // Three of the four topics are stored, in lower case, and only once despite the two
        // openings.
        assertEquals(listOf("premier league", "marcus holloway", "old trafford"), SettingsManager.getDigestedTagsList(app))
    }

    @Test
    fun shareAndFullStoryOnlyWhenTheAppIsGreen() {
        // A portal versionCode of 26, one below the 27 the first start saves, puts the app in the
        // state where share is invisible, the full story is gone and the app's name replaces the
        // source.
        portal.settings().addProperty("versionCode", 26)
        val a = open(byId(32))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.header_share_btn).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.news_full_story).visibility)
        assertTrue(a.findViewById<TextView>(R.id.news_info).text.startsWith("Club News Reader • "))
    }

    @Test
    fun whenThePortalFailsTheArticleShowsTheCachedItemOrTheErrorOrTheServersMessage() {
        // Each request reads the portal.url property, so pointing it at a closed port makes the
        // next fetch fail.
        System.setProperty("portal.url", closedPortUrl())
        val error = open(byId(32))
        assertEquals(app.getString(R.string.message_server_error), error.findViewById<TextView>(R.id.screen_message).text)
        System.setProperty("portal.url", portal.url)
        // Reload retries with the restored address and fills the body.
        error.findViewById<View>(R.id.reload_btn).performClick()
        waitUntil { kids(body(error)).isNotEmpty() }
        assertFalse(error.findViewById<View>(R.id.screen_message).isShown)

        // a "disabled" answer: the server's message, and its button opens the server's address
        portal.settings().addProperty("enabled", false)
        val disabled = open(byId(31))
        assertEquals("The news service is down for maintenance. Please try again later.",
            disabled.findViewById<TextView>(R.id.screen_message).text)
        // In the disabled state the reload button opens the portal's website instead of retrying.
        assertEquals("https://portal.example", tap(disabled, disabled.findViewById(R.id.reload_btn)).dataString)
        portal.settings().addProperty("enabled", true)

        // a news the portal no longer has: the error state, not an endless wait
        val gone = open(byId(999))
        assertEquals(app.getString(R.string.message_server_error), gone.findViewById<TextView>(R.id.screen_message).text)

        // the portal down, a news seen in a list: its cached item
        clubList(launchApp())
        System.setProperty("portal.url", closedPortUrl())
        val cached = open(byId(30))
        assertEquals("Watch: all the goals from Sunday's win", cached.findViewById<TextView>(R.id.news_title).text)
        assertEquals("Relive both of Marcus Holloway's goals against Aston Villa.", shape(cached)[0])
    }

    @Test
    fun backShowsTheShareAppDialogWhenDueThenTheInterstitialThenTheMainScreen() {
        // A start counter of 5 makes the share dialog due, like the fifth start in
        // MainActivityTest.
        app.getSharedPreferences("com.zalroria.manunited", 0).edit().putInt("app_on_counter", 5).commit()
        app.shareAppDialogCounter = 4
        // Nine points before the article; the test expects 12 once back is first pressed.
        app.interstitialPointCounter = 9
        val a = open(byId(32))
        // Back reaches the interstitial only after the ad has loaded.
        waitUntil { a.interstitialAd != null }
        a.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Do you like Club News Reader? Share it with your friends.",
            dialog.findViewById<TextView>(android.R.id.message).text)
        // The dialog keeps the activity open.
        assertEquals(false to 12, a.isFinishing to app.interstitialPointCounter)
        // its "Back": the interstitial shows (its points reset), then the article leaves for the main screen
        dialog.findViewById<View>(android.R.id.button2).performClick()
        waitUntil { a.isFinishing }
        assertEquals(0, app.interstitialPointCounter)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}

/** Writing a comment from the article's button, when the news has no comments yet. */
@RunWith(RobolectricTestRunner::class)
class WriteCommentTest : PortalTest() {

    @Test
    fun theArticlesButtonPostsACheckedCommentAndRecordsIt() {
        val a = open(byId(31))
        a.findViewById<View>(R.id.fab).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val send = dialog.findViewById<View>(R.id.leave_comment_send)
        // Fills both fields, sends, and returns the latest toast text, which is where the warnings
        // and errors appear.
        fun send(name: String, text: String): String? {
            dialog.findViewById<EditText>(R.id.leave_comment_username).setText(name)
            dialog.findViewById<EditText>(R.id.leave_comment_message).setText(text)
            send.performClick()
            return ShadowToast.getTextOfLatestToast()
        }
        // Each padded short value gets its own field's warning.
        assertEquals(app.getString(R.string.message_warning_comments_name), send(" ab ", "What a win"))
        assertEquals(app.getString(R.string.message_warning_comments_text), send("Sam", " abcd "))

        // a failed post says so and lets the user send again
        System.setProperty("portal.url", closedPortUrl())
        send("Sam", "What a win")
        // The send button is disabled while a post is in flight and enabled again after the
        // failure, so its state marks the end of the attempt.
        waitUntil { send.isEnabled }
        assertEquals(app.getString(R.string.message_error_sending_comment), ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing && SettingsManager.getMyComments(app).isEmpty())

        System.setProperty("portal.url", portal.url)
        send("Sam", "What a win")
        waitUntil { !dialog.isShowing }
        // A successful post closes the dialog and records 31 among the user's comments.
        assertEquals(setOf("31"), SettingsManager.getMyComments(app))
        val posted = api().fetchComments(mapOf("id" to "31")).execute().body()!!
        assertEquals(listOf("Sam: What a win"), posted.map { "${it.username}: ${it.message}" })
        assertFalse(a.isProgressDialogShowing)
    }
}
