/*
 * Gathers helpers used across the app: unit conversion, relative time labels, recursive file
 * deletion, page fetching, font and image loading with Picasso, and identifiers. The user id,
 * version code and typefaces are kept in object fields after the first successful lookup, so later
 * calls return the stored value. Image loading goes through loadImageUrl, which falls back to
 * loadImageResource for empty URLs, and prepareImage rewrites image paths by the size codes
 * declared here. Failures in version lookup, page fetching and id creation are reported to
 * Crashlytics and yield zero or null instead of an exception.
 */
package com.zalroria.manunited.helpers

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.core.content.pm.PackageInfoCompat
import androidx.core.content.res.ResourcesCompat
import com.zalroria.manunited.App
import com.zalroria.manunited.R
import com.google.android.gms.ads.AdRequest
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.UUID

object Utils {

    /**
     * Empty means not loaded yet; getUserId fills it from settings or by generating a new id.
     */
    private var userId: String = ""
    /**
     * Zero means not read yet; it stays zero after a failed lookup, so the next call tries again.
     */
    private var versionCode: Long = 0
    /**
     * Keyed by the type string; only touched inside the synchronized getTypeface.
     */
    private val typefaceCache = HashMap<String, Typeface>()

    /**
     * Size codes for prepareImage: MEDIUM maps "/lg/" to "/sm/", SMALL to "/xs/", and LARGE leaves
     * the path unchanged.
     */
    const val SMALL_IMAGE = 3
    const val MEDIUM_IMAGE = 2
    const val LARGE_IMAGE = 1

    const val TYPEFACE_REGULAR = "typeface_regular"
    const val TYPEFACE_BOLD = "typeface_bold"

    const val FONT_SIZE_SMALL = 0.8f
    const val FONT_SIZE_DEFAULT = 1f
    const val FONT_SIZE_LARGE = 1.2f
    const val FONT_SIZE_HUGE = 1.5f

    private val gson = Gson()
    /**
     * Quoted letters are literal, so 5 March 14:07 formats as "05.03. u 14:07h".
     */
    private val timeAndDateFormat = SimpleDateFormat("dd.MM. 'u' HH:mm'h'", Locale.FRANCE)

    fun clearParams(params: HashMap<String, String>) {
        // Loops over a copy, because removing from params while iterating its own key set would
        // throw ConcurrentModificationException.
        val clone = HashMap(params)
        for (key in clone.keys) {
            // Drops keys whose value is null or empty, e.g. {a="1", b=""} becomes {a="1"}.
            if (clone[key] == null || clone[key]?.isEmpty() == true) {
                params.remove(key)
            }
        }
    }

    fun closeSoftKeyboard(activity: Activity) {
        // Falls back to a new View when nothing has focus, so there is still a view to take a
        // window token from.
        val view = activity.currentFocus ?: View(activity)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
    }

    /**
     * Deletes depth-first and stops at the first child that fails, leaving the rest in place;
     * returns true only once the given file or directory itself is deleted, and false for null or
     * missing paths.
     */
    fun deleteDirectory(dir: File?): Boolean {
        if (dir != null) {
            if (dir.isDirectory) {
                // list() can return null; the directory is then deleted directly, which fails if
                // it still has contents.
                val children = dir.list()
                if (children != null) {
                    for (i in children.indices) {
                        val success = deleteDirectory(File(dir, children[i]))
                        if (!success) {
                            return false
                        }
                    }
                }
                return dir.delete()
            } else if (dir.isFile) {
                return dir.delete()
            }
        }
        return false
    }

    /** Converts dp to pixels based on device resolution
     * @param context    The current context
     * @param dp         The dp value to scale
     */
    fun dpToPx(context: Context, dp: Float): Int {
        // Truncates, while the Int overload rounds: at density 1.5, 3 dp gives 4.5, so 4 here and
        // 5 there.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp, context.resources.displayMetrics
        ).toInt()
    }

    fun dpToPx(context: Context, dps: Int): Int {
        val scale: Float = context.resources.displayMetrics.density
        // Adding 0.5 before toInt rounds positive values to the nearest pixel.
        val pixels = (dps * scale + 0.5f)
        return pixels.toInt()
    }

    fun formatTime(context: Context, time: Long): String {
        val date = Date(time)
        val now = Date()
        // Up to one hour (3,600,000 ms) shows minutes: 90 seconds gives minutes 1, so the "now"
        // label, and 30 minutes gives "30". Future times give a negative difference and also show
        // "now".
        if (now.time - date.time <= 60 * 60 * 1000) {
            val minutes = (now.time - date.time) / 60000
            return if (minutes <= 1) {
                context.getString(R.string.label_time_now)
            } else {
                context.getString(R.string.label_time_min, minutes.toString())
            }
        } else if (now.time - date.time <= 20 * 60 * 60 * 1000) {
            val hours = (now.time - date.time) / 3600000
            return if (hours == 1L) {
                context.getString(R.string.label_time_hour)
            } else {
                context.getString(R.string.label_time_hours, hours.toString())
            }
        }
        return timeAndDateFormat.format(date)
    }

    fun getAdRequest(): AdRequest {
        // Builds a new default request on every call.
        return AdRequest.Builder().build()
    }

    fun getCurrentVersion(context: Context = App.get()): Long {
        if (versionCode == 0L) {
            try {
                // The PackageInfoFlags overload exists only from API 33; older releases use the
                // int-flags overload.
                val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageInfo(
                        context.packageName,
                        PackageManager.PackageInfoFlags.of(0)
                    )
                } else {
                    context.packageManager.getPackageInfo(context.packageName, 0)
                }
                versionCode = PackageInfoCompat.getLongVersionCode(packageInfo)
            } catch (e: PackageManager.NameNotFoundException) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
        return versionCode
    }

    /**
     * Returns the one shared Gson instance rather than building a new one each call.
     */
    fun getGSON(): Gson {
        return gson
    }

    fun getHtml(link: String?): String? {
        var connection: HttpURLConnection? = null
        try {
            // Replaces the process-wide default cookie handler with a new one accepting all
            // cookies, so cookies stored by earlier calls are dropped.
            CookieHandler.setDefault(CookieManager(null, CookiePolicy.ACCEPT_ALL))
            val url = URL(link)
            connection = url.openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 4 s to connect, 6 s for each read.
            connection.connectTimeout = 4000
            connection.readTimeout = 6000
            // Sends a desktop browser User-Agent instead of the platform default.
            connection.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_2) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/79.0.3945.88 Safari/537.36")
            val rd = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
            val responseStringBuilder = StringBuilder()
            // Line breaks are replaced by single spaces, so "a\nb" comes back as "a b ".
            var line: String?
            while (rd.readLine().also { line = it } != null) {
                responseStringBuilder.append(line)
                responseStringBuilder.append(" ")
            }
            rd.close()
            // Encodes to UTF-8 and decodes again; for well-formed text the result equals the built
            // string.
            return String(responseStringBuilder.toString().toByteArray(Charset.forName("UTF-8")), Charset.forName("UTF-8"))
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        } finally {
            connection?.disconnect()
        }
        // Reached only after an exception, so null means the fetch or read failed.
        return null
    }

    /**
     * Synchronized so concurrent callers share the one HashMap without loading a font twice;
     * unknown types resolve to Typeface.DEFAULT and are cached as well.
     */
    @Synchronized
    fun getTypeface(context: Context, type: String): Typeface {
        typefaceCache[type]?.let {
            return it
        }

        val typeface = when (type) {
            // The non-null assertion throws if the font resource cannot be loaded.
            TYPEFACE_REGULAR -> ResourcesCompat.getFont(context, R.font.sofia_sans_semi_condensed_regular)!!
            TYPEFACE_BOLD -> ResourcesCompat.getFont(context, R.font.sofia_sans_semi_condensed_bold)!!
            else -> Typeface.DEFAULT
        }

        typefaceCache[type] = typeface
        return typeface
    }

    /**
     * Looks in memory, then in SettingsManager, and only then generates and saves a new id, so the
     * value persists across launches.
     */
    fun getUserId(context: Context = App.get()): String {
        if (userId.isEmpty()) {
            userId = SettingsManager.getUserId(context)
            if (userId.isEmpty()) {
                try {
                    // A dashless UUID is 32 hex characters, and the first 9 are kept. If saving
                    // throws, the generated id still stays in memory for this process.
                    userId = UUID.randomUUID().toString().replace("-", "").substring(0, 9)
                    SettingsManager.setUserId(context, userId)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }
        return userId
    }

    /**
     * Joins the last "/" segment of each entry with commas, e.g. ["a/b/123", "x/456"] gives
     * "123,456"; an empty list gives "".
     */
    fun getVideoIds(list: ArrayList<String>): String {
        val stringBuilder = StringBuilder()
        for (video in list) {
            val split = video.split("/")
            stringBuilder.append(split.last())
            stringBuilder.append(",")
        }

        var videoIds = stringBuilder.toString()
        // Removes the single trailing comma left by the loop.
        if (videoIds.endsWith(",")) {
            videoIds = videoIds.substring(0, videoIds.length - 1)
        }
        return videoIds
    }

    /**
     * Checks only the first character; an empty string returns false.
     */
    fun isQuote(sentence: String): Boolean {
        return sentence.startsWith("-") || sentence.startsWith("\"") || sentence.startsWith("'")
    }

    fun loadImageResource(resource: Int, imageView: ImageView, callback: Callback?) {
        val requestCreator = Picasso.get().load(resource)
        if (callback != null) {
            requestCreator.into(imageView, callback)
        } else {
            requestCreator.into(imageView)
        }
    }

    /**
     * An empty URL shows a bundled drawable: the placeholder when showLoading is set, otherwise
     * the logo.
     */
    fun loadImageUrl(imageUrl: String, imageView: ImageView, showLoading: Boolean, callback: Callback?) {
        if (imageUrl.isEmpty()) {
            if (showLoading) {
                loadImageResource(R.drawable.placeholder, imageView, callback)
            } else {
                loadImageResource(R.drawable.logo, imageView, callback)
            }
        } else {
            // Height 0 keeps the aspect ratio at width 600, and onlyScaleDown stops narrower
            // images from being enlarged.
            val requestCreator = Picasso.get().load(imageUrl)
                .error(R.drawable.placeholder)
                .resize(600, 0)
                .onlyScaleDown()
            if (showLoading) {
                // An exception here is reported and the load goes on without a loading
                // placeholder.
                try {
                    requestCreator.placeholder(R.drawable.placeholder_loading)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            // URLs outside BASE_IMAGE_URL skip Picasso's disk cache for both reading and writing.
            if (!imageUrl.contains(Constants.BASE_IMAGE_URL)) {
                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
            }
            if (callback != null) {
                requestCreator.into(imageView, callback)
            } else {
                requestCreator.into(imageView)
            }
        }
    }

    // Logging is disabled; messages are discarded.
    fun log(tag: String, log: String) {
    }

    /**
     * Replaces every "/lg/" occurrence, e.g. ".../lg/a.jpg" with SMALL_IMAGE becomes
     * ".../xs/a.jpg"; unknown type codes return the input unchanged.
     */
    fun prepareImage(image: String, type: Int): String {
        var preparedImage = image
        if (type == MEDIUM_IMAGE) {
            preparedImage = preparedImage.replace("/lg/", "/sm/")
        } else if (type == SMALL_IMAGE) {
            preparedImage = preparedImage.replace("/lg/", "/xs/")
        }
        return preparedImage
    }

    /**
     * Truncates toward zero: 30 px at scaledDensity 2.0 gives 15.
     */
    fun pxToSp(context: Context, px: Float): Int {
        // Divides by scaledDensity, so the user's font-scale setting is taken into account.
        @Suppress("DEPRECATION")
        return (px / context.resources.displayMetrics.scaledDensity).toInt()
    }

    /**
     * Applies the user's font scale to the sp value and truncates the pixel result.
     */
    fun spToPx(context: Context, sp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics).toInt()
    }
}
