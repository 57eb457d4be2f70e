/*
 * Checks that tapping an article's snippet facade starts EmbedActivity, which loads the portal's
 * snippet page in a JavaScript-enabled WebView and finishes when back is pressed. The article
 * screen comes from MediaSteps.article, which runs against the portal that PortalTest provides.
 */
package com.zalroria.manunited

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.zalroria.manunited.MediaSteps.article
import com.zalroria.manunited.activities.EmbedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmbedActivityTest : PortalTest() {

    @Test
    fun snippetEmbedOfTheArticleOpensThePageFullScreenAndBackCloses() {
        val article = article(31)
        // The facade is not there or not visible until the article's content has loaded, so
        // clicking any earlier would fail.
        waitUntil { article.findViewById<View?>(R.id.facade)?.visibility == View.VISIBLE }
        article.findViewById<View>(R.id.facade).performClick()
        // Robolectric records an intent from a click but does not launch the activity, so the
        // recorded intent is passed to a new controller that runs the whole lifecycle.
        val embed = Robolectric.buildActivity(EmbedActivity::class.java, shadowOf(article).nextStartedActivity).setup().get()
        // The WebView is reached as the first child of the content root and cast. Any change to
        // the order of that view tree breaks this lookup.
        val page = embed.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("${portal.url}/snippets?hash=48213031", shadowOf(page).lastLoadedUrl)
        assertTrue(page.settings.javaScriptEnabled)
        embed.onBackPressedDispatcher.onBackPressed()
        assertTrue(embed.isFinishing)
    }
}
