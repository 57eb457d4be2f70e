/*
 * Pages through the image URLs, building one ImageView for each page and removing it when the
 * pager drops that page. The view itself serves as the page key, which isViewFromObject compares
 * by identity.
 */
package com.zalroria.manunited.services

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.zalroria.manunited.App
import com.zalroria.manunited.helpers.Utils

/**
 * One full-size image a page, in the order of the given list.
 */
class SimpleGalleryAdapter(private val app: App, private val images: List<String>) : PagerAdapter() {

    override fun getCount() = images.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Each page's ImageView is created on the App context passed in, so its context is the
        // application rather than an activity.
        val imageView = ImageView(app)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        Utils.loadImageUrl(images[position], imageView, true, null)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
