/*
 * Application singleton that sets up mobile ads and Firebase analytics, crash reporting and
 * messaging at startup and holds app-wide state. Source JSON kept in settings is parsed into a map
 * keyed by source name and reconciled with the user's saved selection. Server ApiSettings from
 * setApiSettings drive the ad, comment and version checks; until set, the ad and comment checks
 * return false.
 */
package com.zalroria.manunited

import android.os.Bundle

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.News
import com.zalroria.manunited.models.pojo.Advert
import com.zalroria.manunited.models.pojo.ApiSettings
import com.zalroria.manunited.models.pojo.SocialNetwork
import com.zalroria.manunited.models.pojo.Source
import com.zalroria.manunited.models.pojo.TabOption
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type
import java.util.Collections
import java.util.Locale
import java.util.Random

class App : MultiDexApplication() {

    companion object {
        val TAG = App::class.java.simpleName

        private lateinit var INSTANCE: App

        /**
         * Returns the instance stored by onCreate, creating a new App only when none has been
         * stored.
         */
        fun get(): App {
            if (!Companion::INSTANCE.isInitialized) {
                INSTANCE = App()
            }
            return INSTANCE
        }

        private fun onTokenComplete(task: Task<String>) {
            if (!task.isSuccessful) {
                Utils.log(TAG, "getInstance failed")
                task.exception?.printStackTrace()
                return
            }
            // Get new Instance ID token
            val token = task.result
            Utils.log(TAG, "token: $token")
        }

        private fun onSubscribeComplete(task: Task<Void?>) {
            if (task.isSuccessful)
                Utils.log(TAG, "subscribed")
            else
                Utils.log(TAG, "subscribed NOT")
        }
    }

    private lateinit var mFBAnalytics: FirebaseAnalytics

    // backing map, filled lazily by initSources()
    private val mSourcesMap: MutableMap<String, Source> = HashMap()

    /**
     * Parses the stored JSON on a read that finds the map empty; if nothing is stored the map
     * stays empty and each later read tries again.
     */
    val sourcesMap: Map<String, Source>
        get() {
            if (mSourcesMap.isEmpty()) {
                initSources()
            }
            return mSourcesMap
        }

    private var apiSettings: ApiSettings? = null

    var loadedNews: MutableSet<News> = HashSet()
    var bonusVideos = mutableSetOf<News>()

    var showRateDialog = true

    var shareAppDialogCounter = 0

    var interstitialPointCounter = 0

    var isIntroActive = false
    var isCustomSources = false

    /**
     * Uses the backing map directly, so it never triggers parsing. With nothing saved all parsed
     * names are added; otherwise saved names missing from a non-empty map are removed, and new
     * names are not added.
     */
    fun checkMySources() {
        val webSources = mSourcesMap.keys.toList()
        val mySources = HashSet(SettingsManager.getMySources(this))

        //if first opening, add all sources
        if (mySources.isEmpty()) {
            webSources.forEach {
                SettingsManager.addSource(this, it)
            }
        }
        else if (webSources.isNotEmpty()) { //if any source was removed
            mySources.forEach {
                if (!webSources.contains(it)) {
                    SettingsManager.removeSource(this, it)
                }
            }
        }

        // E.g. 3 saved of 5 parsed sources gives true.
        isCustomSources = SettingsManager.getMySources(this).size < webSources.size
    }

    private fun initFirebase() {
        mFBAnalytics = FirebaseAnalytics.getInstance(this)

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            onTokenComplete(task)
        }

        // [START subscribe_topics]
        FirebaseMessaging.getInstance().subscribeToTopic(getString(R.string.default_notification_topic)).addOnCompleteListener { task ->
            onSubscribeComplete(task)
        }
        // [END subscribe_topics]

        FirebaseCrashlytics.getInstance().setUserId(Utils.getUserId(this))
    }

    /**
     * The source's display name is used only while isGreen holds; otherwise, or for an unknown
     * source, the full app name.
     */
    fun getDisplaySource(source: String): String {
        if (isGreen)
            sourcesMap[source]?.display?.let {
                return it
            }

        return getString(R.string.app_name_full)
    }

    fun getNews(newsId: Long?) = loadedNews.firstOrNull { newsId != null && newsId == it.id }

    fun getSourceIcon(source: String): String {
        if (isGreen)
            return sourcesMap[source]?.icon ?: ""

        return ""
    }

    /**
     * Takes the bonus video at position in iteration order, or a random one for -1; with 4 videos
     * the random pick is 0 to 3 and other positions return null.
     */
    fun getVideoNews(position: Int = -1): News? {
        if (bonusVideos.isNotEmpty()) {
            val pos = if (position == -1) {
                Random().nextInt(bonusVideos.size)
            }
            else
                position

            bonusVideos.forEachIndexed { index, news ->
                if (index == pos) {
                    return news.setVideoNews()
                }
            }
        }

        return null
    }

    /**
     * Synchronized so two reads of sourcesMap that both find it empty fill it one after the other.
     */
    @Synchronized
    fun initSources() {
        val sp = SettingsManager.getSourcesJson(this)

        if (sp.isEmpty())
            return

        try {
            val listType: Type = object : TypeToken<List<Source>>() {}.type
            val sources = Utils.getGSON().fromJson<ArrayList<Source>>(sp, listType)

            // A null parse result leaves the map as it was, yet the selection is still reconciled.
            sources?.let {
                mSourcesMap.clear()

                sources.forEach {
                    mSourcesMap[it.source] = it
                }
            }

            checkMySources()
        }
        catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Joins the tag and each non-empty message with underscores, keeping a trailing one, then
     * turns spaces into underscores and lowercases, e.g. tag Open with News Tab and an empty
     * message gives open_news_tab_.
     */
    fun logEvent(tag: String, vararg messages: String) {
        try {
            val sb = StringBuilder(tag + "_")
            messages.forEach {
                if (it.isNotEmpty()) {
                    sb.append("${it}_")
                }
            }

            val eventName = sb.toString().replace(" ", "_").lowercase(Locale.ROOT)

            Utils.log("$TAG [EVENT]", eventName)

            mFBAnalytics.logEvent(eventName, Bundle())
        }
        catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun onCreate() {
        Utils.log(TAG, "onCreate")

        super.onCreate()

        INSTANCE = this

        MultiDex.install(this)

        initMobileAds()

        initFirebase()

        SettingsManager.setAppStarted(this)

        SettingsManager.initApiSettings(this)

        initSources()

        Utils.getCurrentVersion(this)
        Utils.getUserId(this) //it creates userId
    }

    /**
     * Non-null settings are saved as JSON only when save is true; null clears the in-memory
     * settings and leaves storage untouched.
     */
    fun setApiSettings(settings: ApiSettings?, save: Boolean = true) {
        if (settings != null && save)
            SettingsManager.setApiSettings(this, Utils.getGSON().toJson(settings))

        apiSettings = settings
    }

    fun isInitialized() = apiSettings != null

    private fun initMobileAds() {
        MobileAds.initialize(this)
    }

    fun disableAppOpenAd() {
        apiSettings?.appOpenAdEnabled = false
    }

    val ad: Advert? get() = apiSettings?.advert

    val socialNetworks: List<SocialNetwork>
        get() = apiSettings?.socialNetworks ?: run {
            Collections.emptyList()
        }

    val tabOption: TabOption? get() = apiSettings?.tabOption

    fun shouldLoadAds(): Boolean =
        apiSettings?.adsEnabled ?: false

    fun shouldLoadNativeAds(): Boolean = apiSettings?.nativeAdsEnabled ?: false

    fun shouldLoadComments(): Boolean =
        apiSettings?.commentsEnabled ?: false

    /**
     * Depends only on the article size against fixed limits, not on ApiSettings.
     */
    fun shouldLoadInArticleAd(articlePartsCounter: Int, articlePartsLength: Int): Boolean {
        return articlePartsCounter > SettingsManager.ARTICLE_PARTS_COUNTER_LIMIT ||
            articlePartsLength > SettingsManager.ARTICLE_PARTS_LENGTH_LIMIT
    }

    fun shouldLoadAppOpenAd(): Boolean =
        (apiSettings?.appOpenAdEnabled ?: false) && SettingsManager.shouldShowAppOpenAd(this)

    /**
     * Without settings the required code is Int.MAX_VALUE, so this is false; current 42 with
     * server 40 gives true.
     */
    val isLatestVersion: Boolean get() {
        val cv = Utils.getCurrentVersion(this)
        val vc = apiSettings?.versionCode ?: Int.MAX_VALUE

        return cv >= vc
    }

    /**
     * Without settings vc is 0, so any positive version gives false; current 40 with server 42
     * gives true, current 43 false.
     */
    val isGreen: Boolean get() {
        val cv = Utils.getCurrentVersion(this)
        val vc = apiSettings?.versionCode ?: 0

        return cv <= vc
    }
}
