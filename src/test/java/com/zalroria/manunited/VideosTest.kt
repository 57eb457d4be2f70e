package com.zalroria.manunited

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.zalroria.manunited.MediaSteps.article
import com.zalroria.manunited.MediaSteps.clickButton
import com.zalroria.manunited.MediaSteps.shared
import com.zalroria.manunited.activities.NewsActivity
import com.zalroria.manunited.activities.VideosActivity
import com.zalroria.manunited.fragments.VideoFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Steps shared by the gallery, videos and embed tests (an object, so their names stay out of the package). */
internal object MediaSteps {
    /** Opens an article as a list row does and waits for its body. */
    fun PortalTest.article(id: Long): NewsActivity {
        val intent = Intent(App.get(), NewsActivity::class.java).putExtra("single_news_id", id)
        val article = Robolectric.buildActivity(NewsActivity::class.java, intent).setup().get()
        waitUntil { article.findViewById<ViewGroup>(R.id.news_text_layout).childCount > 0 }
        return article
    }

    /** Clicks one of the article's buttons ("Watch video", "See more photos") and returns what it starts. */
    fun NewsActivity.clickButton(label: String): Intent {
        val body = findViewById<ViewGroup>(R.id.news_text_layout)
        (0 until body.childCount).map { body.getChildAt(it) }
            .first { it is TextView && it.text.toString() == label.uppercase() }.performClick()
        return shadowOf(this).nextStartedActivity
    }

    /** The subject of the text shared by the header's share button, or null when nothing is shared. */
    fun AppCompatActivity.shared(): String? {
        findViewById<View>(R.id.header_share_btn).performClick()
        val chooser = shadowOf(this).nextStartedActivity ?: return null
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_SUBJECT)
    }
}

@RunWith(RobolectricTestRunner::class)
class VideosTest : PortalTest() {
    private val youtube0 = "https://www.youtube.com/embed/hX7pQ2mLr4A"

    /** Like waitUntil, but moves the clock on, so delayed posts and the players' work run. */
    private fun settle(condition: () -> Boolean) =
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }

    private fun start(intent: Intent) = Robolectric.buildActivity(VideosActivity::class.java, intent).setup()
    private fun open(intent: Intent): VideosActivity = start(intent).get()

    /** VideosActivity with a "video_url", as the article's bonus video card opens it. */
    private fun openUrl(url: String?) =
        open(Intent(App.get(), VideosActivity::class.java).apply { url?.let { putExtra("video_url", it) } })

    private fun VideosActivity.page(i: Int): View = supportFragmentManager.fragments
        .filterIsInstance<VideoFragment>().first { it.requireArguments().getInt("position") == i }.requireView()

    private fun VideosActivity.web(i: Int): ShadowWebView = shadowOf(page(i).findViewById<WebView>(R.id.video_webview))
    private fun VideosActivity.player(i: Int): Player? = page(i).findViewById<PlayerView>(R.id.player_view).player
    private fun VideosActivity.playing(i: Int) = player(i)?.currentMediaItem?.localConfiguration?.uri?.toString()
    private fun VideosActivity.unavailable(i: Int) =
        page(i).findViewById<TextView>(R.id.warning_message).let { it.visibility == View.VISIBLE && it.text == getString(R.string.message_video_not_available) }

    private fun VideosActivity.pager() = findViewById<ViewPager>(R.id.view_pager)

    /** The dots' colours: true for the page shown. */
    private fun VideosActivity.dots(): List<Boolean> {
        val dots = findViewById<ViewGroup>(R.id.dots_layout)
        return (0 until dots.childCount).map { (dots.getChildAt(it) as TextView).currentTextColor == getColor(R.color.main_color) }
    }

    /** The intro overlay laid over the screen, if shown. */
    private fun VideosActivity.intro(): View? {
        val decor = window.decorView as ViewGroup
        return (0 until decor.childCount).map { decor.getChildAt(it) }
            .firstOrNull { getString(R.string.label_multiple_videos) in texts(it) }
    }

    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun watchVideoFromTheArticlePlaysSharesListsRelatedNewsAndBackShowsTheInterstitial() {
        App.get().interstitialPointCounter = 6 // the article adds 3 and the videos 3: an interstitial is due
        val videos = open(article(30).clickButton("Watch video"))
        assertEquals(2, videos.pager().adapter!!.count)
        assertEquals(youtube0, videos.web(0).lastLoadedUrl)
        assertNull(videos.web(1).lastLoadedUrl)
        assertEquals(listOf(true, false), videos.dots())
        // the intro over the dots, closed by a touch
        settle { videos.intro() != null }
        videos.intro()!!.performClick()
        assertNull(videos.intro())
        assertFalse(App.get().isIntroActive)
        assertEquals("https://www.youtube.com/watch?v=hX7pQ2mLr4A", videos.shared())
        // related news from the portal; a tap opens the article
        val related = videos.findViewById<RecyclerView>(R.id.related_news_recycler_view)
        settle { related.childCount > 0 }
        val row = related.getChildAt(0)
        val title = row.findViewById<TextView>(R.id.news_title).text.toString()
        row.findViewById<View>(R.id.news_card_view).performClick()
        val opened = shadowOf(videos).nextStartedActivity
        val article = Robolectric.buildActivity(NewsActivity::class.java, opened).setup().get()
        settle { article.findViewById<TextView>(R.id.news_title).text.toString() == title }
        // back shows the interstitial (which resets the points), then closes
        settle { videos.isInterstitialAdAvailable() }
        videos.findViewById<View>(R.id.header_back_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, App.get().interstitialPointCounter)
        assertTrue(videos.isFinishing)
    }

    private fun playbackThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" && it.isAlive }

    @Test
    fun onlyThePageShownStartsAndDotsPlaybackAndIntroFollowIt() {
        val threads = playbackThreads()
        val article = article(15)
        val screen = start(article.clickButton("Watch video"))
        val videos = screen.get()
        settle { videos.intro() != null }
        videos.intro()!!.performClick()
        assertEquals(3, videos.pager().adapter!!.count)
        assertEquals(listOf(true, false, false), videos.dots())
        // the third page starts when shown, the second not: its unmapped URL fails to resolve
        videos.pager().currentItem = 2
        settle { videos.unavailable(2) }
        assertEquals(listOf(false, false, true), videos.dots())
        assertTrue(videos.web(0).wasOnPauseCalled())
        assertNull(videos.player(1))
        assertNull(videos.web(1).lastLoadedUrl)
        // the second resolves to an mp4, whose error asks again with the retry flag (the m3u8), whose
        // error ends on the page itself in the WebView
        videos.pager().currentItem = 1
        settle { videos.web(1).lastLoadedUrl == "https://videos.example/watch/15" }
        assertEquals("${portal.url}/media/15.m3u8", videos.playing(1))
        assertFalse(videos.unavailable(1))
        assertEquals(listOf(false, true, false), videos.dots())
        // pause and resume follow the page and the screen
        screen.pause()
        assertFalse(videos.player(1)!!.playWhenReady)
        screen.resume()
        assertTrue(videos.player(1)!!.playWhenReady)
        assertFalse(videos.web(0).wasOnResumeCalled())
        videos.pager().currentItem = 0
        assertFalse(videos.player(1)!!.playWhenReady)
        assertTrue(videos.web(0).wasOnResumeCalled())
        // the intro shows once
        val again = open(article.clickButton("Watch video"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(again.intro())
        // each player, the replaced ones too, is released by the time the screen is gone
        screen.pause().stop().destroy()
        settle { playbackThreads() == threads }
    }

    @Test
    fun eachUrlGetsItsPlayerAndOnlyYoutubeLinksAreShared() {
        val youtube = openUrl(youtube0)
        assertEquals(youtube0, youtube.web(0).lastLoadedUrl)
        assertNull(youtube.player(0))
        assertEquals(View.GONE, youtube.findViewById<View>(R.id.dots_layout).visibility)
        // dailymotion goes through the portal's video call, then plays in an iframe page
        val dailymotion = openUrl("https://www.dailymotion.com/embed/video/x8mu21k")
        settle { dailymotion.web(0).lastLoadData != null }
        assertTrue(String(Base64.decode(dailymotion.web(0).lastLoadData.data, 0)).contains("<iframe src=\"https://www.dailymotion.com/embed/video/x8mu21k\""))
        assertNull(dailymotion.web(0).lastLoadedUrl)
        // mp4 and m3u8 play in ExoPlayer; their playback errors show the message, and they are not shared
        for (media in listOf("${portal.url}/media/27.mp4", "${portal.url}/media/24.m3u8")) {
            val direct = openUrl(media)
            assertEquals(media, direct.playing(0))
            assertNull(direct.web(0).lastLoadedUrl)
            settle { direct.unavailable(0) }
            assertEquals(PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, direct.player(0)!!.playerError!!.errorCode)
            assertNull(direct.shared())
        }
    }

    @Test
    fun noNetworkOrNoPortalShowsNotAvailableAndNoVideoCloses() {
        val connectivity = shadowOf(App.get().getSystemService(ConnectivityManager::class.java))
        val network = App.get().getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        val offline = openUrl(youtube0)
        assertTrue(offline.unavailable(0))
        assertNull(offline.web(0).lastLoadedUrl)
        connectivity.setActiveNetworkInfo(network)
        portal.stop()
        val portalDown = openUrl("https://videos.example/watch/18")
        settle { portalDown.unavailable(0) }
        assertNull(portalDown.player(0))
        assertTrue(openUrl(null).isFinishing)
    }
}
