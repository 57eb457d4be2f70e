/*
 * Drives GalleryActivity with the intents that an article records when its main image or its "See
 * more photos" button is clicked. It checks the pager's page count, the "n / total" pagination
 * label and the image URL that sharing would send. Opening from the main image puts that image
 * first, and opening from more photos puts it last. A gallery with one image hides the pagination.
 */
package com.zalroria.manunited

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zalroria.manunited.MediaSteps.article
import com.zalroria.manunited.MediaSteps.clickButton
import com.zalroria.manunited.MediaSteps.shared
import com.zalroria.manunited.activities.GalleryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest : PortalTest() {

    /**
     * The full create, start and resume lifecycle runs, so the pager and its adapter exist before
     * any assertion.
     */
    private fun open(intent: Intent): GalleryActivity =
        Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()

    /**
     * Changing the pager's current item queues page-change work on the main looper. Idling the
     * looper lets the pagination label and the shared image catch up before the caller asserts.
     */
    private fun GalleryActivity.show(page: Int) {
        findViewById<ViewPager>(R.id.view_pager).currentItem = page
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun GalleryActivity.pagination() = findViewById<TextView>(R.id.pagination)
    /**
     * Builds the large-image URL on the test portal from an image name. For example, "32-3" gives
     * "<portal>/img/lg/32-3.jpg".
     */
    private fun img(name: String) = "${portal.url}/img/lg/$name.jpg"

    @Test
    fun articleImageOpensTheGalleryMainImageFirstWithPaginationShareAndBack() {
        val article = article(32)
        article.findViewById<View>(R.id.news_image).performClick()
        val gallery = open(shadowOf(article).nextStartedActivity)
        assertEquals(4, gallery.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(View.VISIBLE, gallery.pagination().visibility)
        assertEquals("1 / 4", gallery.pagination().text.toString())
        assertEquals(img("32"), gallery.shared())
        // Index 2 is the third page. With the main image first, the label reads "3 / 4" and the
        // image shared is 32-3.
        gallery.show(2)
        assertEquals("3 / 4", gallery.pagination().text.toString())
        assertEquals(img("32-3"), gallery.shared())
        gallery.findViewById<View>(R.id.header_back_btn).performClick()
        assertTrue(gallery.isFinishing)
    }

    @Test
    fun morePhotosPutsTheMainImageLastAndOneImageHidesThePagination() {
        // clickButton returns the intent that was started, so it goes straight to open. Here the
        // first page is 32-2, and the last page, index 3, is the main image 32.
        val gallery = open(article(32).clickButton("See more photos"))
        assertEquals(img("32-2"), gallery.shared())
        gallery.show(3)
        assertEquals("4 / 4", gallery.pagination().text.toString())
        assertEquals(img("32"), gallery.shared())
        // news 30 has its main image only
        val article = article(30)
        article.findViewById<View>(R.id.news_image).performClick()
        val single = open(shadowOf(article).nextStartedActivity)
        assertEquals(1, single.findViewById<ViewPager>(R.id.view_pager).adapter!!.count)
        assertEquals(View.GONE, single.pagination().visibility)
        assertEquals(img("30"), single.shared())
    }
}
