// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which is not served here: no ad
// network, so ads "load" as blank placeholders and report onAdLoaded later on the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout
import com.google.android.gms.ads.nativead.NativeAd

private const val TAG = "MobileAds"

/** Runs [block] later on the main thread, as the real SDK delivers its callbacks. */
internal fun onMainLater(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

/** A blank full-screen ad: reports shown, then dismissed at once (or a failure when shown twice). */
internal fun showBlankFullScreenAd(callback: FullScreenContentCallback?, alreadyShown: Boolean) {
    if (alreadyShown) {
        callback?.onAdFailedToShowFullScreenContent(AdError("The ad has already been shown."))
        return
    }
    callback?.onAdShowedFullScreenContent()
    callback?.onAdDismissedFullScreenContent()
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context) {
        Log.i(TAG, "initialized (stand-in: ads are blank placeholders)")
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val message: String)

class LoadAdError(message: String) : AdError(message)

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

/** Ad size in dp. */
class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /** Full [width] dp; height 15% of the current screen height, kept within 50..90 dp. */
        @JvmStatic
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize {
            val screenHeightDp = context.resources.configuration.screenHeightDp
            return AdSize(width, (screenHeightDp * 0.15f).toInt().coerceIn(50, 90))
        }
    }
}

/** MediaContent of a native ad (the stand-in never delivers any). */
interface MediaContent

/** A banner: a blank box of the ad size. */
open class BaseAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    private var destroyed = false

    fun setAdSize(size: AdSize) {
        val density = resources.displayMetrics.density
        minimumWidth = (size.width * density).toInt()
        minimumHeight = (size.height * density).toInt()
        requestLayout()
    }

    fun loadAd(request: AdRequest) {
        onMainLater { if (!destroyed) adListener?.onAdLoaded() }
    }

    fun destroy() {
        destroyed = true
        removeAllViews()
    }
}

class AdView : BaseAdView {
    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}

/** Loads native ads; each load delivers one blank NativeAd, then tells the listener it loaded. */
class AdLoader private constructor(
    private val onNativeAd: ((NativeAd) -> Unit)?,
    private val listener: AdListener?
) {
    fun loadAd(request: AdRequest) {
        onMainLater {
            onNativeAd?.invoke(NativeAd(headline = "", body = "", callToAction = "", icon = null, mediaContent = null))
            listener?.onAdLoaded()
        }
    }

    class Builder(context: Context, val adUnitId: String) {
        private var onNativeAd: ((NativeAd) -> Unit)? = null
        private var listener: AdListener? = null

        fun forNativeAd(onLoaded: (NativeAd) -> Unit) = apply { onNativeAd = onLoaded }
        fun withAdListener(adListener: AdListener) = apply { listener = adListener }
        fun build() = AdLoader(onNativeAd, listener)
    }
}
