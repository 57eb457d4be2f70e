// Stand-in for Google Mobile Ads' AppOpenAd: loads a blank ad (reported later on the main
// thread); show() reports shown, then dismissed at once, so the caller's after-ad path runs.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.onMainLater
import com.google.android.gms.ads.showBlankFullScreenAd

class AppOpenAd private constructor(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    fun show(activity: Activity) {
        showBlankFullScreenAd(fullScreenContentCallback, shown)
        shown = true
    }

    open class AppOpenAdLoadCallback {
        open fun onAdLoaded(appOpenAd: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            onMainLater { callback.onAdLoaded(AppOpenAd(adUnitId)) }
        }
    }
}
