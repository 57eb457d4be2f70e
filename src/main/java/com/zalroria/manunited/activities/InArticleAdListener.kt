package com.zalroria.manunited.activities

import android.view.View
import com.zalroria.manunited.helpers.Utils
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * Shows an in-article ad once it has loaded and hides it when it fails, so no empty box is left in
 * the article.
 */
class InArticleAdListener(private val adView: AdView) : AdListener() {

    override fun onAdLoaded() {
        adView.visibility = View.VISIBLE
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        Utils.log(TAG, "onAdFailedToLoad: " + error.message)
        adView.visibility = View.GONE
    }

    companion object {
        val TAG: String = InArticleAdListener::class.java.simpleName
    }
}
