/*
 * Keeps the app's persistent state in one private SharedPreferences file: an app-open counter,
 * user choices, cached server JSON, and string sets of archived news, own comments, sources, liked
 * and disliked comments, and seen intros. Set-valued keys follow one pattern: read the set, copy
 * it into a new HashSet, change the copy, remove the old key with a blocking commit, then write
 * the copy. The counter, raised by setAppStarted, drives the modulo checks for the app-open ad,
 * the share dialog and the website header. Digested tags build up as a JSON list capped at 200,
 * which getTopDigestedTags ranks by frequency; addFavouriteTag writes to both the favourite and
 * the digested tag stores.
 */
package com.zalroria.manunited.helpers

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import com.zalroria.manunited.App
import com.zalroria.manunited.models.pojo.ApiSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.reflect.TypeToken
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * Silences lint's warning about commit(), which blocks until written; it is used below wherever a
 * key is removed before being written again.
 */
@SuppressLint("ApplySharedPref")
object SettingsManager {

    val TAG: String = SettingsManager::class.java.simpleName

    /**
     * Upper bound on how many ids getMyArchiveString and getMyCommentsString put into their
     * output.
     */
    const val ARCHIVE_LIMIT = 100
    /**
     * Used by shouldShowAppOpenAd: a counter of 8 gives 8 % 4 == 0, so the ad check passes; a
     * counter of 9 fails.
     */
    const val APP_OPEN_AD_DIVIDER = 4
    const val SHARE_APP_DIALOG_DIVIDER = 5
    const val INTERSTITIAL_AD_POINTS_LIMIT = 12
    /**
     * Used by getWebsite for header requests, which get a value only on counters 0, 3, 6, and so
     * on.
     */
    const val SHOW_WEBSITE_DIVIDER = 3
    const val ARTICLE_PARTS_COUNTER_LIMIT = 8
    const val ARTICLE_PARTS_LENGTH_LIMIT = 500

    /**
     * Each call stores the current counter plus one, so the first call after a fresh install, or
     * after clean(), stores 1.
     */
    fun setAppStarted(context: Context) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        sharedPreferences.edit().putInt("app_on_counter", getAppOpenCounter(sharedPreferences) + 1)
                .apply()
    }

    /**
     * Returns true only when the id was not yet archived; ids are stored as decimal strings, so
     * 42L is kept as "42".
     */
    fun addArchive(context: Context, newsId: Long): Boolean {
        // Works on a copy because SharedPreferences does not allow changing the set instance that
        // getStringSet returns.
        val myArchive = HashSet(getMyArchive(context))
        val exists = myArchive.contains(newsId.toString())
        return if (exists)
            false
        else {
            myArchive.add(newsId.toString())
            setMyArchive(context, myArchive)
            true
        }
    }

    fun addComment(context: Context, newsId: Long) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        val myComments = HashSet(getMyComments(context))
        myComments.add(newsId.toString())
        // The old key is removed with a blocking commit before the new set is queued with apply; a
        // duplicate id leaves the set unchanged but is still rewritten.
        sharedPreferences.edit().remove("my_comments").commit()
        sharedPreferences.edit().putStringSet("my_comments", myComments).apply()
    }

    /**
     * Appends only multi-word tags: "old trafford" splits on whitespace into 2 parts and is kept,
     * while "rashford" (1 part) and the exact string "manchester united" are skipped.
     */
    fun addDigestedTags(context: Context, tags: ArrayList<String>) {
        if (tags.isEmpty()) return

        val digestedTags = getDigestedTagsList(context)

        // Failures while adding or serialising are sent to Crashlytics and swallowed, so callers
        // never see them.
        try {
            tags.forEach {
                if (it != "manchester united" && it.split(Regex("\\s")).size > 1) {
                    digestedTags.add(it)
                }
            }
            // Only the last 200 entries are kept. New tags are appended at the end, so once the
            // list is full, the oldest ones are cut off.
            val tagsToWrite = if (digestedTags.size > 200) ArrayList(digestedTags.subList(digestedTags.size - 200, digestedTags.size)) else digestedTags
            val sharedPreferences =
                    context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
            sharedPreferences.edit().putString("digested_tags", Utils.getGSON().toJson(tagsToWrite)).apply()
        } catch (e: java.lang.Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * The guard is a substring test on the set's toString form, such as "[a b, c d]", so a tag
     * that is only part of a popular tag also passes.
     */
    fun addFavouriteTag(context: Context, tag: String) {
        if (!getPopularTags(context).toString().contains(tag)) return
        // Adding the tag three times weights it in getTopDigestedTags; single-word tags are still
        // dropped by addDigestedTags.
        addDigestedTags(context, arrayListOf(tag, tag, tag))
        val sharedPreferences =
            context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        val value = sharedPreferences.getString("favourite_tags", "")
        // Each entry is stored as the tag followed by "*,". The tag's earlier entry is removed and
        // the tag is put at the front: with "b*,c*," stored, adding c gives "c*,b*,".
        var finalTags = "$tag*," + (value?: "").replace("$tag*,", "")
        var list = ArrayList(finalTags.split(","))
        // The split count includes the empty part after a trailing comma, so ten stored entries
        // give 11 parts; when there are more than 10 parts, everything from the last comma onward
        // is cut.
        if (list.size > 10) finalTags = finalTags.substring(0, finalTags.lastIndexOf(","))
        sharedPreferences.edit().putString("favourite_tags", finalTags).apply()
    }

    /**
     * Both the removal and the write use blocking commit, so the new source set is on disk when
     * this returns.
     */
    fun addSource(context: Context, source: String) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)

        Utils.log(TAG, "addSource() $source")

        val mySources = HashSet(getMySources(context))

        mySources.add(source)

        sharedPreferences.edit().remove("my_sources").commit()
        sharedPreferences.edit().putStringSet("my_sources", mySources).commit()
    }

    /**
     * Returns 0 when setAppStarted has never run.
     */
    fun getAppOpenCounter(sharedPreferences: SharedPreferences) =
            sharedPreferences.getInt("app_on_counter", 0)

    /**
     * Counts each tag's occurrences and orders the tags by count, highest first; toMap keeps that
     * order. Tags with equal counts keep the HashMap's iteration order.
     */
    fun getTopDigestedTags(context: Context): List<String> {
        val digestedTags = getDigestedTagsList(context)

        val counts: MutableMap<String, Int> = HashMap()
        digestedTags.forEach { counts[it] = (counts[it] ?: 0) + 1 }
        val sortedMap: Map<String, Int> =
                counts.toList().sortedByDescending { (_, value) -> value }.toMap()

        Utils.log(TAG, "getDigestedTags: $sortedMap")

        // Size rule: more than 20 distinct tags gives the top 10, 11 to 20 gives the top 5, and 10
        // or fewer are all returned; for example, 15 distinct tags give 5.
        var takeList = sortedMap.keys.toList()
        if (takeList.size > 20)
            takeList = takeList.subList(0, 10)
        else if (takeList.size > 10) takeList = takeList.subList(0, 5)
        return takeList
    }

    /**
     * Removes every key in this file, including the user id, the counters and the cached JSON.
     */
    fun clean(context: Context) {
        val sharedPreferences =
            context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        sharedPreferences.edit().clear().apply()
    }

    /**
     * Returns a new empty list when nothing is stored; otherwise Gson parses the stored JSON
     * array. addDigestedTags appends to the list it gets back.
     */
    fun getDigestedTagsList(context: Context): ArrayList<String> {
        val sharedPreferences =
            context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)

        val tagsJson = sharedPreferences.getString("digested_tags", "")?: ""
        return if (tagsJson.isEmpty())
            ArrayList()
        else {
            val listType = object : TypeToken<List<String>>(){}.type
            Utils.getGSON().fromJson(tagsJson, listType)
        }
    }

    fun deleteFavouriteTags(context: Context) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putString(
                "favourite_tags", "").apply()
    }

    /**
     * Returns the stored instance itself; callers that change it, such as addArchive, copy it
     * first.
     */
    fun getMyArchive(context: Context): HashSet<String> {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet("my_archive", HashSet()) as HashSet<String>
    }

    /**
     * Joins the top tags with a trailing comma, such as "a b,c d,"; when there are none, it
     * returns "manchester united" instead.
     */
    fun getDigestedTagsString(context: Context): String {
        val list = getTopDigestedTags(context)
        return if (list.isEmpty()) "manchester united"
        else {
            var result = ""
            list.forEach { result += "$it," }
            Utils.log(TAG, "getDigestedTags: $result")
            result
        }
    }

    fun getDislikedComments(context: Context): HashSet<String> {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet("disliked_comments",
                HashSet<String>()
        ) as HashSet<String>
    }

    /**
     * Empty parts from the trailing comma are dropped, but entries keep their "*" suffix, so
     * "c*,b*," gives ["c*", "b*"].
     */
    fun getFavouriteTags(context: Context): ArrayList<String> {
        val sharedPreferences = context.getSharedPreferences("com.zalroria.manunited",
                                                             Context.MODE_PRIVATE)
        return ArrayList(((sharedPreferences.getString("favourite_tags", "")?: "")).split(",").filter { it.isNotEmpty() })
    }

    fun getFontSize(context: Context): Float {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getFloat("font_size", 1f)
    }

    /**
     * When nothing is stored, the current time is returned, so a device that never saved a value
     * looks active now.
     */
    fun getLastActive(context: Context): Long {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getLong("last_active", System.currentTimeMillis())
    }

    /**
     * Defaults to the running version, so before anything is saved, a comparison with the current
     * version finds no change.
     */
    fun getLastKnownVersion(context: Context): Long {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getLong("app_version", Utils.getCurrentVersion(context))
    }

    fun getLatestNews(context: Context): String {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getString("latest_news", "")?: ""
    }

    fun getLikedComments(context: Context): HashSet<String> {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet("liked_comments",
                HashSet<String>()
        ) as HashSet<String>
    }

    /**
     * Ids are sorted in descending order as strings, not as numbers ("9" comes before "10"). Then
     * the first 100 are kept and joined as "9,10,". An empty archive gives "0".
     */
    fun getMyArchiveString(context: Context): String {
        var list = ArrayList(getMyArchive(context))
        list.sortDescending()
        if (list.size > ARCHIVE_LIMIT) list = ArrayList(list.subList(0, ARCHIVE_LIMIT))
        return if (list.isEmpty())
            "0"
        else {
            var substring = ""
            for (s in list) {
                substring += "$s,"
            }
            return substring
        }
    }

    fun getMyComments(context: Context): HashSet<String> {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet("my_comments",
                HashSet<String>()
        ) as HashSet<String>
    }

    /**
     * Same format as getMyArchiveString, applied to the ids of the user's own comments.
     */
    fun getMyCommentsString(context: Context): String {
        var list = ArrayList(getMyComments(context))
        list.sortDescending()
        if (list.size > ARCHIVE_LIMIT) list = ArrayList(list.subList(0, ARCHIVE_LIMIT))
        return if (list.isEmpty())
            "0"
        else {
            var substring = ""
            for (s in list) {
                substring += "$s,"
            }
            return substring
        }
    }

    fun getMySources(context: Context): HashSet<String> {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet("my_sources", HashSet()) as HashSet<String>
    }

    /**
     * No sorting and no cap: the order follows the set's iteration order, each source is followed
     * by a comma, and an empty set gives "".
     */
    fun getMySourcesString(context: Context): String {
        val mySources = getMySources(context)
        var substring = ""
        for (s in mySources) {
            substring += "$s,"
        }
        return substring
    }

    fun getPopularTags(context: Context): HashSet<String> {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getStringSet("popular_tags", HashSet()) as HashSet<String>
    }

    fun getApiSettings(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getString("api_settings", "")?: ""
    }

    fun getSourcesJson(context: Context): String {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getString("sources_json", "")?: ""
    }

    fun getUserId(context: Context): String {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getString("user_id", "")?: ""
    }

    /**
     * Header requests get the stored website only when the counter is divisible by 3 (counter 6
     * gives the value, counter 7 gives ""). Requests that are not for the header always get the
     * stored value.
     */
    fun getWebsite(context: Context, isHeader: Boolean): String {
        val sharedPreferences =
            context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return if (isHeader && getAppOpenCounter(sharedPreferences) % SHOW_WEBSITE_DIVIDER != 0) ""
        else sharedPreferences.getString("website", "")?: ""
    }

    /**
     * Does nothing when no settings JSON is stored; parse or apply errors are sent to Crashlytics
     * and are not thrown.
     */
    fun initApiSettings(app: App) {
        try {
            val settingsStr = getApiSettings(app)
            if (TextUtils.isEmpty(settingsStr)) return

            app.setApiSettings(Utils.getGSON().fromJson(settingsStr, ApiSettings::class.java), false)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Both conditions must hold: before the 11th recorded start this returns false, even when
     * app_rated is true.
     */
    fun isRated(context: Context): Boolean {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return getAppOpenCounter(sharedPreferences) > 10 && sharedPreferences.getBoolean("app_rated",
                                                                                         false)
    }

    fun removeSource(context: Context, source: String) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)

        Utils.log(TAG, "removeSource() $source")

        val mySources = HashSet(getMySources(context))

        mySources.remove(source)

        sharedPreferences.edit().remove("my_sources").commit()
        sharedPreferences.edit().putStringSet("my_sources", mySources).commit()
    }

    fun setApiSettings(context: Context, json: String) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putString(
                "api_settings", json).apply()
    }

    /**
     * Replaces the whole stored set with the one passed in, removing the old key first.
     */
    fun setDislikedComments(context: Context, disliked: HashSet<String>) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("disliked_comments").commit()
        sharedPreferences.edit().putStringSet("disliked_comments", disliked).apply()
    }

    fun setFontSize(context: Context, size: Float) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putFloat(
                "font_size", size).apply()
    }

    fun setLastKnownVersion(context: Context, version: Long) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putLong(
                "app_version", version).apply()
    }

    fun setLatestNews(context: Context, json: String) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putString(
                "latest_news", json).apply()
    }

    fun setLikedComments(context: Context, liked: HashSet<String>) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("liked_comments").commit()
        sharedPreferences.edit().putStringSet("liked_comments", liked).apply()
    }

    fun setMyArchive(context: Context, myArchive: HashSet<String>) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("my_archive").commit()
        sharedPreferences.edit().putStringSet("my_archive", myArchive).apply()
    }

    /**
     * Converting to a set merges duplicates, and the list order is not kept.
     */
    fun setPopularTags(context: Context, popularTags: ArrayList<String>) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        sharedPreferences.edit().remove("popular_tags").commit()
        sharedPreferences.edit().putStringSet("popular_tags", popularTags.toHashSet()).apply()
    }

    fun setRated(context: Context, isRated: Boolean = true) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putBoolean(
                "app_rated", isRated).apply()
    }

    fun setShowNotifications(context: Context, enabled: Boolean) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putBoolean(
                "show_notifications", enabled).apply()
    }

    /**
     * Adds each given tag to the stored intro set; the tags stay there until clean(), so
     * shouldLoadIntro then returns false for them.
     */
    fun setIntroLoaded(context: Context, vararg tags: String) {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        val savedSet: Set<String> = sharedPreferences.getStringSet("intros",
                                                                   HashSet<String>()) ?: HashSet<String>()
        val loadedTags = HashSet(savedSet)
        tags.forEach {
            loadedTags.add(it)
        }
        sharedPreferences.edit().remove("intros").commit()
        sharedPreferences.edit().putStringSet("intros", loadedTags).apply()
    }

    /**
     * Writes only when the stored value is empty or different, using a blocking commit. Returns
     * true only when a value was already stored and the new JSON is longer; for example, old
     * length 100 and new length 120 gives true, while the first store gives false.
     */
    fun setSourcesJson(context: Context, json: String): Boolean {
        val oldVersion = getSourcesJson(context)

        if (oldVersion.isEmpty() || oldVersion != json) {
            context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit()
                    .putString("sources_json", json).commit()
        }

        return oldVersion.isNotEmpty() && oldVersion.length < json.length
    }

    fun setLastActive(context: Context) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putLong(
                "last_active", System.currentTimeMillis()).apply()
    }

    fun setUserId(context: Context, userId: String) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putString(
                "user_id", userId).apply()
    }

    fun setWebsite(context: Context, website: String) {
        context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE).edit().putString(
                "website", website).apply()
    }

    /**
     * True until setIntroLoaded has recorded this tag.
     */
    fun shouldLoadIntro(context: Context, tag: String): Boolean {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        val loadedTags = sharedPreferences.getStringSet("intros", HashSet<String>()) ?: HashSet<String>()
        return loadedTags.contains(tag).not()
    }

    /**
     * The counter > 0 check matters because 0 % 4 == 0; counters 4, 8 and 12 give true.
     */
    fun shouldShowAppOpenAd(context: Context): Boolean {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        val counter = getAppOpenCounter(sharedPreferences)
        return counter > 0 && counter % APP_OPEN_AD_DIVIDER == 0
    }

    /**
     * Defaults to true, so notifications are on until setShowNotifications(false) is called.
     */
    fun shouldShowNotifications(context: Context): Boolean {
        val sharedPreferences =
                context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        return sharedPreferences.getBoolean("show_notifications", true)
    }

    /**
     * True on counters 5, 10, 15, and so on; counter 0 is excluded by the first check.
     */
    fun shouldShowShareAppDialog(context: Context): Boolean {
        val sharedPreferences =
            context.getSharedPreferences("com.zalroria.manunited", Context.MODE_PRIVATE)
        val counter = getAppOpenCounter(sharedPreferences)
        return counter > 0 && counter % SHARE_APP_DIALOG_DIVIDER == 0
    }
}
