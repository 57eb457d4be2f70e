// Stand-in for Google Mobile Ads' native ads (NativeAd, NativeAdView, MediaView): the stand-in
// AdLoader delivers a NativeAd with empty texts and no icon or media; the views hold what is set.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.MediaContent

class NativeAd(
    val headline: String?,
    val body: String?,
    val callToAction: String?,
    val icon: Image?,
    val mediaContent: MediaContent?
) {
    class Image(val uri: Uri?)
}

class NativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    constructor(context: Context) : this(context, null)

    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var mediaView: MediaView? = null
    private var ad: NativeAd? = null

    fun setNativeAd(nativeAd: NativeAd) {
        ad = nativeAd
    }
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    constructor(context: Context) : this(context, null)

    private var content: MediaContent? = null
    private var scaleType: ImageView.ScaleType? = null

    fun setMediaContent(mediaContent: MediaContent) {
        content = mediaContent
    }

    fun setImageScaleType(imageScaleType: ImageView.ScaleType) {
        scaleType = imageScaleType
    }
}
