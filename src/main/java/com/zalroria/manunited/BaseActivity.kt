/*
 * Provides a shared activity base that keeps the App instance, manages one progress dialog,
 * deletes the cache directory when destroyed, and gates interstitial ads behind a point counter
 * held on App. Screens call initInterstitialAd to add points, and once the counter reaches
 * SettingsManager.INTERSTITIAL_AD_POINTS_LIMIT an ad is loaded into interstitialAd.
 * isInterstitialAdAvailable then reports true until the ad is dismissed or fails to show, and both
 * of those clear the ad and trigger a back navigation. mApp is assigned in onCreate, so the ad and
 * counter methods must not run before it.
 */
package com.zalroria.manunited

import android.app.ProgressDialog
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.crashlytics.FirebaseCrashlytics

open class BaseActivity : AppCompatActivity() {


    /**
     * Holds at most one dialog: every show overload does nothing while this is non-null, and only
     * cancelProgressDialog sets it back to null.
     */
    var progressDialog: ProgressDialog? = null
    lateinit var mApp: App
    var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is cast to App, so the manifest must declare App as the
        // application class or this throws ClassCastException.
        mApp = applicationContext as App
    }

    override fun onDestroy() {
        // Every destroyed activity deletes the whole cacheDir, so no screen can count on cached
        // files lasting past the activity that is being destroyed.
        clearCache()
        super.onDestroy()
    }

    private fun clearCache() {
        try {
            Utils.deleteDirectory(this.cacheDir)
        } catch (e: Exception) {
            // Deletion failures are reported to Crashlytics and swallowed so that super.onDestroy
            // still runs.
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }


    fun showProgressDialog() {
        if (progressDialog == null) {
            try {
                progressDialog = ProgressDialog(this)
                progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog!!.setCancelable(false)
                progressDialog!!.setMessage(getString(R.string.label_progress_wait))
                // On a destroyed activity the dialog is built and stored but not shown, so it
                // still blocks later show calls.
                if (!isDestroyed)
                    progressDialog?.show()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    fun showProgressDialog(msg: String?, cancelable: Boolean) {
        if (progressDialog == null) {
            try {
                progressDialog = ProgressDialog(this)
                progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog!!.setCancelable(cancelable)
                progressDialog!!.setMessage(msg)
                if (!isDestroyed) progressDialog?.show()
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    fun showProgressDialog(title: String?, msg: String?, cancelable: Boolean) {
        try {
            // ProgressDialog.show creates and shows in one step, with indeterminate set to false;
            // this overload has no isDestroyed check.
            if (progressDialog == null) progressDialog =
                ProgressDialog.show(this, title, msg, false, cancelable)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    val isProgressDialogShowing: Boolean
        get() = progressDialog != null && progressDialog!!.isShowing

    fun cancelProgressDialog() {
        try {
            // A dialog that exists but is not showing is neither cancelled nor cleared here, so it
            // stays in progressDialog.
            if (progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.cancel()
                progressDialog = null
            }
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }


    /**
     * Example: with a limit of 5 and one point per call, the fourth call to initInterstitialAd
     * leaves this false and the fifth makes it true.
     */
    fun shouldShowInterstitialAd(): Boolean {
        Utils.log(TAG, "shouldShowInterstitialAd: " + mApp.interstitialPointCounter)
        return mApp.interstitialPointCounter >= SettingsManager.INTERSTITIAL_AD_POINTS_LIMIT
    }

    fun isInterstitialAdAvailable(): Boolean {
        Utils.log(TAG, "isInterstitialAdAvailable: " + mApp.interstitialPointCounter)
        return interstitialAd != null && shouldShowInterstitialAd()
    }

    fun showInterstitialAd() {
        interstitialAd?.show(this)
    }

    /**
     * Each call at or over the limit starts a new load that replaces any ad already held. An empty
     * adUnitId falls back to the global interstitial unit in resources.
     */
    fun initInterstitialAd(points: Int = 1, adUnitId: String = "") {
        mApp.interstitialPointCounter += points
        Utils.log(TAG, "initInterstitialAd: " + mApp.interstitialPointCounter)
        if (shouldShowInterstitialAd()) {

            var unitId = adUnitId
            if (unitId.isEmpty()) {
                unitId = getString(R.string.interstitial_global)
            }

            InterstitialAd.load(
                this,
                unitId,
                Utils.getAdRequest(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        interstitialAd = ad
                        interstitialAd?.fullScreenContentCallback =
                            object : FullScreenContentCallback() {

                                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                    FirebaseCrashlytics.getInstance()
                                        .recordException(Exception(adError.message))
                                    interstitialAd = null
                                    // Navigates back after a failed show as well as after a
                                    // dismissal, so the user leaves the screen either way.
                                    onBackPressedDispatcher.onBackPressed()
                                }

                                override fun onAdShowedFullScreenContent() {
                                    // Resetting when the ad appears means the next ad needs a full
                                    // set of new points.
                                    mApp.interstitialPointCounter = 0
                                }

                                override fun onAdDismissedFullScreenContent() {
                                    interstitialAd = null
                                    onBackPressedDispatcher.onBackPressed()
                                }

                            }
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Utils.log(TAG, "onAdFailedToLoad: " + adError.message)
                        // With no ad loaded, isInterstitialAdAvailable stays false until a later
                        // initInterstitialAd call loads one.
                        interstitialAd = null
                    }
                })
        }
    }

    companion object {
        /**
         * Keys for extras passed between screens.
         */
        const val NEWS_CATEGORY = "news_category"
        const val NEWS_TAG = "news_tag"
        const val NEWS_SUBCATEGORY = "news_subcategory"
        private val TAG = BaseActivity::class.java.simpleName
        const val NEWS = "single_news"
        const val FROM_NEWS = "from_news"
        const val NEWS_ID = "single_news_id"
        const val MAIN_IMAGE = "main_image"
        const val VIDEO_URL = "video_url"
        const val EMBEDDED_LINK = "embedded_link"
    }
}
