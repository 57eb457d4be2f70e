/*
 * Shows one news article. It reads the article id from the launching intent and draws a header at
 * once from an in-memory copy when the app holds one, then asks the server for the full item plus
 * related news. When that response arrives, or fails while a cached copy exists, showNewsBody
 * builds the article paragraph by paragraph into mNewsTextLayout, placing buttons,
 * medium-rectangle ads, snippet embeds, promo cards, topic chips and a related-news list between
 * and after the paragraphs. The builders share news, newsId, latestNews and fontScale, and
 * contentShown keeps the header from being built twice. Back presses go through a callback that
 * may show a share prompt or an interstitial before leaving, and every AdView created here is
 * destroyed in onDestroy.
 */
package com.zalroria.manunited.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.DeviceInfo
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.Comment
import com.zalroria.manunited.models.Data
import com.zalroria.manunited.models.News
import com.zalroria.manunited.models.pojo.ApiSettings
import com.zalroria.manunited.models.pojo.SocialNetwork
import com.zalroria.manunited.services.AppNetworkService
import com.zalroria.manunited.services.ServiceGenerator
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tuyenmonkey.mkloader.MKLoader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements OnScrollChangeListener itself so the comments FAB can react to scroll direction; it
 * is registered on mScrollView only when comments are enabled.
 */
class NewsActivity : BaseActivity(), NestedScrollView.OnScrollChangeListener {
    private lateinit var mScreenMessageTxt: AppCompatTextView
    private lateinit var mReloadBtn: AppCompatButton
    private lateinit var mLoader: MKLoader
    private lateinit var mNewsTitleTxt: AppCompatTextView
    private lateinit var mNewsDescriptionTxt: AppCompatTextView
    private lateinit var mNewsInfoTxt: AppCompatTextView
    private lateinit var mNewsBackBtn: AppCompatImageView
    private lateinit var mNewsHeaderTxt: AppCompatTextView
    private lateinit var mNewsFullStoryTxt: AppCompatTextView
    private lateinit var mNewsSourceIconImg: AppCompatImageView
    private lateinit var mNewsImageImg: AppCompatImageView
    private lateinit var mScrollView: NestedScrollView
    private lateinit var mNewsLayout: LinearLayout
    private lateinit var mNewsImageLayout: RelativeLayout
    private lateinit var mNewsImageCountTxt: AppCompatTextView
    private lateinit var mNewsImageFullScreenIcon: AppCompatImageView
    private lateinit var mNewsShareBtn: AppCompatImageView
    private lateinit var mNewsTextLayout: LinearLayout
    private lateinit var mNewsTopicsScrollView: HorizontalScrollView
    private lateinit var mNewsTopicsLayout: LinearLayout
    private lateinit var mLatestNewsLayout: LinearLayout
    private lateinit var mFab: ExtendedFloatingActionButton
    private lateinit var mAdView: AdView
    private lateinit var mAdViewContainer: FrameLayout
    /**
     * Every AdView built in code, both the top banner and each in-article rectangle, is kept here
     * so onDestroy can destroy it.
     */
    private val mCreatedAdViews = ArrayList<BaseAdView>()
    /**
     * The article being shown. It starts as mApp's in-memory copy, is replaced by the server's
     * item in loadNews, and is read with !! everywhere once showNewsHeader or showNewsBody has
     * run.
     */
    private var news: News? = null
    /**
     * Taken from the "single_news_id" extra. getLong yields 0 when that key is absent, and the
     * field stays null only when the intent has no extras at all.
     */
    private var newsId: Long? = null
    /**
     * Set by the first showNewsHeader call. Without it a second call would rebuild the header and
     * multiply the already-scaled text sizes by fontScale a second time.
     */
    private var contentShown = false
    /**
     * Related articles from the server response. Being a HashSet, the order in which they are
     * drawn is not the order the API sent them.
     */
    private val latestNews = HashSet<News>()
    /**
     * Text-size multiplier read from settings in onCreate. At 1 the layout sizes are kept, and any
     * other value rescales each view as it is created.
     */
    private var fontScale = 1f

    /**
     * Offers to add the current article's source to the user's own sources. It is called only from
     * showNewsBody, so news is already set. The dialog can't be dismissed by back or an outside
     * tap, and the negative button simply closes it.
     */
    private fun showAddSourceDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(mApp.getDisplaySource(news!!.source).uppercase())
        builder.setMessage(
            getString(
                R.string.add_source_dialog_message, mApp.getDisplaySource
                    (news!!.source)
            )
        )
        // Stores the source in settings, then asks mApp to re-check the user's sources.
        builder.setPositiveButton(getString(R.string.add_source_dialog_positive_btn)) { _: DialogInterface?, _: Int ->
            SettingsManager.addSource(this@NewsActivity, news!!.source)
            mApp.checkMySources()
        }
        val negativeText = getString(R.string.add_source_dialog_neutral_btn)
        builder.setNegativeButton(negativeText, null)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
        // The title, message and buttons exist in the dialog window only after show(), so styling
        // has to follow it; each !! throws if an id isn't found there.
        val alertTitle = dialog.window?.findViewById<TextView>(R.id.alertTitle)!!
        val alertMessage = dialog.window!!.findViewById<TextView>(android.R.id.message)!!
        val positiveBtn = dialog.window!!.findViewById<Button>(android.R.id.button1)!!
        val negativeBtn = dialog.window!!.findViewById<Button>(android.R.id.button2)!!
        positiveBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color))
        negativeBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color))
        alertTitle.typeface = Utils.getTypeface(this, "typeface_bold")
        alertMessage.typeface = Utils.getTypeface(this, "typeface_regular")
        positiveBtn.typeface = Utils.getTypeface(this, "typeface_bold")
        negativeBtn.typeface = Utils.getTypeface(this, "typeface_bold")
        // These are fixed sp values; unlike the article views, they ignore fontScale.
        alertMessage.textSize = 20f
        positiveBtn.textSize = 16f
        negativeBtn.textSize = 16f
    }

    /**
     * Prompt asking the user to share the app, shown by the back callback when
     * mApp.shareAppDialogCounter reaches 5. Sharing opens a plain-text chooser and leaves the user
     * on this screen. The negative button runs the back dispatcher again, which raises the counter
     * past 5 and so takes the normal exit path.
     */
    private fun showShareAppDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.share_app_dialog_title).uppercase())
        builder.setMessage(getString(R.string.share_app_dialog_message, getString(R.string.app_name_full)))
        builder.setPositiveButton(getString(R.string.share_app_dialog_positive_btn)) { _: DialogInterface?, _: Int ->
            try {
                // When offline, the tap only closes the dialog. The catch covers a launch failure,
                // such as no app able to share, by showing the no-browser toast and recording the
                // error.
                if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                    sendIntent.type = "text/plain"
                    sendIntent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        "https://play.google.com/store/apps/details?id=com.example.newsapp"
                    )
                    sendIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        getString(
                            R.string.message_share, getString(R.string.app_name),
                            "https://play.google.com/store/apps/details?id=com.example.newsapp"
                        )
                    )
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.label_share)))
                    mApp.logEvent(TAG, getString(R.string.event_share_app))
                }
            } catch (t: Throwable) {
                Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        }
        val negativeText = getString(R.string.share_app_dialog_neutral_btn)
        builder.setNegativeButton(negativeText) { _: DialogInterface?, _: Int ->
            onBackPressedDispatcher.onBackPressed()
        }
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()
        val alertTitle = dialog.window?.findViewById<TextView>(R.id.alertTitle)!!
        val alertMessage = dialog.window!!.findViewById<TextView>(android.R.id.message)!!
        val positiveBtn = dialog.window!!.findViewById<Button>(android.R.id.button1)!!
        val negativeBtn = dialog.window!!.findViewById<Button>(android.R.id.button2)!!
        positiveBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color))
        negativeBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color))
        alertTitle.typeface = Utils.getTypeface(this, "typeface_bold")
        alertMessage.typeface = Utils.getTypeface(this, "typeface_regular")
        positiveBtn.typeface = Utils.getTypeface(this, "typeface_bold")
        negativeBtn.typeface = Utils.getTypeface(this, "typeface_bold")
        alertMessage.textSize = 20f
        positiveBtn.textSize = 16f
        negativeBtn.textSize = 16f
    }

    /**
     * Width for the anchored adaptive banner in dp. It uses the container's measured width, or the
     * full screen width while the container still measures 0. For example, 1080 px at density
     * 2.625 gives 411 dp, and the ads library returns a size for that width in the current
     * orientation.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            var adWidthPixels = mAdViewContainer.width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Appends the closing promo blocks below the article in a fixed order: the app's video item if
     * there is one, the advert text, then one card per social network. It runs from showNewsBody
     * directly, or from the snippets callback once that request ends, so these blocks follow any
     * snippet embed.
     */
    private fun addExtraViews() {
        val videoNews = mApp.getVideoNews()
        if (videoNews != null) {
            mNewsTextLayout.addView(createVideoView(videoNews))
        }
        // The advert needs ad and its message to be non-null and the message non-empty; an empty
        // message adds nothing.
        if (mApp.ad != null && mApp.ad!!.message != null && mApp.ad!!.message!!.isNotEmpty()) {
            mNewsTextLayout.addView(createAdvertView())
        }
        val socialNetworks = mApp.socialNetworks
        for (socialNetwork in socialNetworks) {
            mNewsTextLayout.addView(createSocialNetworkView(socialNetwork))
        }
    }

    /**
     * Asks the server about snippets for this article, keyed by its hash. A successful body
     * containing "snippets not found" adds only the extra views. Any other successful body adds a
     * web view and then the extra views. Non-success responses and thrown exceptions go to
     * onFailure, which still adds the extra views and records the error.
     */
    private fun showSnippets() {
        val appService = ServiceGenerator.createService(
            AppNetworkService::class.java
        )
        val params: MutableMap<String, String> = HashMap()
        params["hash"] = news!!.hash
        val call = appService.fetchSnippets(params)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                try {
                    if (response.isSuccessful) {
                        val res = response.body()
                        if (res != null && res.contains("snippets not found")) {
                            addExtraViews()
                            return
                        }
                        // The embed loads the snippets request URL itself, hash parameter
                        // included, rather than anything taken from the response body.
                        mNewsTextLayout.addView(createEmbedView(call.request().url.toString()))
                        addExtraViews()
                        return
                    }
                    onFailure(call, Exception("$TAG.showSnippets() ${call.request().url}}"))
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                addExtraViews()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Fills the fixed top area from news: title, source icon, the source and time line, the
     * comment count and the main image. It is reached from onCreate with a cached item and again
     * from showNewsBody after loading. Only the first call does anything, so a header drawn from
     * the cache is not redrawn from the server's copy.
     */
    private fun showNewsHeader() {
        if (contentShown) {
            return
        }
        contentShown = true
        // Converts each current px size back to sp and scales it. For example, an 18sp title with
        // fontScale 1.25 becomes 22.5sp.
        if (fontScale != 1f) {
            mNewsTitleTxt.textSize = Utils.pxToSp(this, mNewsTitleTxt.textSize) * fontScale
            mNewsDescriptionTxt.textSize = Utils.pxToSp(this, mNewsDescriptionTxt.textSize) * fontScale
            mNewsInfoTxt.textSize = Utils.pxToSp(this, mNewsInfoTxt.textSize) * fontScale
            mNewsImageCountTxt.textSize = Utils.pxToSp(this, mNewsImageCountTxt.textSize) * fontScale
        }
        mNewsHeaderTxt.text = getString(R.string.app_name_full).uppercase()
        mNewsBackBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        // Share, like the full-story link in showNewsBody, exists only in this mode. Otherwise the
        // button is INVISIBLE, which keeps its space in the header bar instead of collapsing it.
        if (mApp.isGreen) {
            mNewsShareBtn.setOnClickListener {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, news!!.title + " - " + getString(R.string.app_name))
                sendIntent.putExtra(
                    Intent.EXTRA_TEXT, news!!.link + "\n\n" + getString(
                        R.string.message_share, getString(R.string.app_name),
                        "https://play.google.com/store/apps/details?id=com.example.newsapp"
                    )
                )
                startActivity(Intent.createChooser(sendIntent, news!!.title))
                mApp.logEvent(TAG, getString(R.string.event_share))
            }
        } else {
            mNewsShareBtn.visibility = View.INVISIBLE
        }
        mNewsTitleTxt.text = news!!.title
        val sourceIcon = mApp.getSourceIcon(news!!.source)
        Utils.loadImageUrl(sourceIcon, mNewsSourceIconImg, false, null)
        // Expects news.date to be set. The line reads "source • time", and with comments enabled a
        // third part holding the count is appended below.
        var info = String.format("%s • %s", mApp.getDisplaySource(news!!.source), Utils.formatTime(this, news!!.date!!.time))
        mNewsInfoTxt.text = info
        if (mApp.shouldLoadComments()) {
            info = String.format("%s • %s", mNewsInfoTxt.text, getString(R.string.label_comments_count, news!!.scCount.toString()))
            mNewsInfoTxt.text = info
            // The info line opens the comments only when there is at least one; with zero it stays
            // plain text.
            if (news!!.scCount > 0) {
                mNewsInfoTxt.setOnClickListener {
                    startActivity(Intent(this@NewsActivity, CommentsActivity::class.java)
                                    .putExtra("single_news_id", news!!.id)
                                    .putExtra("news_tag", news!!.title))
                    mApp.logEvent(TAG, CommentsActivity.TAG, "top")
                }
            }
        }
        // The loader is hidden and mScrollView shown only once the main image has loaded or
        // failed, so the article appears together with its image. Without an image both happen
        // right away, and a failed load also hides the image area.
        if (news!!.image.isNotEmpty()) {
            val imageUrl = Utils.prepareImage(news!!.image, Utils.LARGE_IMAGE)
            Utils.loadImageUrl(imageUrl, mNewsImageImg, false, object : com.squareup.picasso.Callback {
                override fun onError(e: Exception) {
                    mLoader.visibility = View.GONE
                    mScrollView.visibility = View.VISIBLE
                    mNewsImageLayout.visibility = View.GONE
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }

                override fun onSuccess() {
                    mLoader.visibility = View.GONE
                    mScrollView.visibility = View.VISIBLE
                }
            })
            // A placeholder image can't be opened full screen, so its icon is hidden; showNewsBody
            // likewise skips the gallery click for it.
            if (news!!.isImagePlaceholder()) {
                mNewsImageFullScreenIcon.visibility = View.GONE
            }
        } else {
            mLoader.visibility = View.GONE
            mScrollView.visibility = View.VISIBLE
            mNewsImageLayout.visibility = View.GONE
        }
    }

    /**
     * Text block showing mApp.ad's message. When the ad has a non-empty link, tapping opens it in
     * a browser while online, and a failed launch shows the no-browser toast.
     */
    private fun createAdvertView(): View {
        val inflater = LayoutInflater.from(this)
        val message = inflater.inflate(R.layout.advert_layout, mNewsTextLayout, false) as AppCompatTextView
        message.text = mApp.ad?.message
        if (fontScale != 1f) {
            message.textSize = Utils.pxToSp(this, message.textSize) * fontScale
        }
        if (mApp.ad!!.link.isNotEmpty()) {
            message.setOnClickListener {
                try {
                    if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(mApp.ad!!.link)))
                        mApp.logEvent(TAG, getString(R.string.event_pep_advert))
                    }
                } catch (t: Throwable) {
                    Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            }
        }
        return message
    }

    /**
     * Inflates a styled text view used as a button but does not attach it. The text is upper-cased
     * and the icon sits on the left, while the zeros leave the other three sides without a
     * drawable; callers add it and set its click.
     */
    private fun createButtonView(text: String, icon: Int): AppCompatTextView {
        val inflater = LayoutInflater.from(this)
        val buttonTxt = inflater.inflate(R.layout.button_layout, mNewsTextLayout, false) as AppCompatTextView
        buttonTxt.text = text.uppercase()
        buttonTxt.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        return buttonTxt
    }

    /**
     * Builds a web view for the snippets URL with JavaScript, DOM storage and zoom turned on. The
     * cache is cleared and the cache mode set to no-cache, so each load fetches the page again.
     * The facade is made visible, and its click opens EmbedActivity with the same link.
     */
    private fun createEmbedView(link: String): View {
        val inflater = LayoutInflater.from(this)
        val v = inflater.inflate(R.layout.embed_webview_layout, mNewsTextLayout, false)
        val webView = v.findViewById<WebView>(R.id.web_view)
        val facade = v.findViewById<FrameLayout>(R.id.facade)
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.webChromeClient = WebViewSnippetChromeClient()
        webView.webViewClient = WebViewSnippetClient()
        webView.clearCache(true)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.defaultTextEncodingName = "utf-8"
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.displayZoomControls = true
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        webSettings.domStorageEnabled = true
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
        webSettings.setEnableSmoothTransition(true)
        webView.loadUrl(link)
        facade.setOnClickListener {
            startActivity(Intent(this@NewsActivity, EmbedActivity::class.java)
                .putExtra("embedded_link", link))
            mApp.logEvent(TAG, EmbedActivity.TAG)
        }
        facade.visibility = View.VISIBLE
        return v
    }

    /**
     * Wraps a medium-rectangle AdView in a new RelativeLayout and starts loading it. Even indices
     * use the first in-article unit and odd ones the second, so ads 0, 1 and 2 use first, second
     * and first. The view is tracked so onDestroy can destroy it.
     */
    private fun createInArticleAd(adIndex: Int): RelativeLayout {
        val layout = RelativeLayout(this)
        val adView = AdView(this)
        mCreatedAdViews.add(adView)
        adView.adUnitId = if (adIndex % 2 == 0) getString(R.string.banner_news_in_article) else
            getString(R.string.banner_news_in_article_2)
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)
        layout.addView(adView)
        adView.adListener = InArticleAdListener(adView)
        adView.loadAd(Utils.getAdRequest())
        return layout
    }

    /**
     * Builds one compact card for the related-news list, reusing the regular item layout with
     * time, photo and video markers and comments hidden. The source row shows only in the isGreen
     * mode. Tapping opens a new NewsActivity for that item's id.
     */
    private fun createLatestNewsView(news: News): View {
        val inflater = LayoutInflater.from(this)
        val itemView = inflater.inflate(R.layout.item_news_regular, mLatestNewsLayout, false)
        val cardView = itemView.findViewById<CardView>(R.id.news_card_view)
        val imageCard = itemView.findViewById<CardView>(R.id.news_image_card)
        val title = itemView.findViewById<AppCompatTextView>(R.id.news_title)
        val image = itemView.findViewById<AppCompatImageView>(R.id.news_image)
        val source = itemView.findViewById<AppCompatTextView>(R.id.news_source)
        val sourceIcon = itemView.findViewById<AppCompatImageView>(R.id.news_source_icon)
        val sourceLayout = itemView.findViewById<RelativeLayout>(R.id.news_source_layout)
        val time = itemView.findViewById<AppCompatTextView>(R.id.news_time)
        val photo = itemView.findViewById<AppCompatImageView>(R.id.news_photo)
        val video = itemView.findViewById<AppCompatImageView>(R.id.news_video)
        val comments = itemView.findViewById<AppCompatTextView>(R.id.news_comments)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Leaves a 20 px gap under each card, since setMargins takes pixels.
        lp.setMargins(0, 0, 0, 20)
        itemView.layoutParams = lp
        if (fontScale != 1f) {
            title.textSize = Utils.pxToSp(this, title.textSize) * fontScale
            source.textSize = Utils.pxToSp(this, source.textSize) * fontScale
            time.textSize = Utils.pxToSp(this, time.textSize) * fontScale
        }
        time.visibility = View.GONE
        photo.visibility = View.GONE
        video.visibility = View.GONE
        comments.visibility = View.GONE
        title.text = news.title
        if (mApp.isGreen) {
            Utils.loadImageUrl(mApp.getSourceIcon(news.source), sourceIcon, false, null)
            source.text = mApp.getDisplaySource(news.source)
        } else {
            sourceLayout.visibility = View.GONE
        }
        time.text = Utils.formatTime(this, news.date!!.time)
        // A thumbnail shows only for a real, non-placeholder image while fontScale is below
        // Utils.FONT_SIZE_HUGE. Otherwise the image card is hidden and the title may wrap with no
        // line limit.
        if (news.image.isNotEmpty() && !news.isImagePlaceholder() && fontScale < Utils.FONT_SIZE_HUGE) {
            Utils.loadImageUrl(Utils.prepareImage(news.image, Utils.SMALL_IMAGE), image, false, null)
        } else {
            imageCard.visibility = View.GONE
            title.maxLines = Int.MAX_VALUE
        }
        cardView.setOnClickListener {
            startActivity(Intent(this@NewsActivity, NewsActivity::class.java)
                            .putExtra("single_news_id", news.id))
            mApp.logEvent(TAG, TAG, "bonus")
        }
        return itemView
    }

    /**
     * Must run after setContentView and before anything reads the lateinit views. It also installs
     * the back handler, tied to this activity's lifecycle.
     */
    private fun bindViews() {
        mScreenMessageTxt = findViewById(R.id.screen_message)
        mReloadBtn = findViewById(R.id.reload_btn)
        mLoader = findViewById(R.id.loader)
        mNewsTitleTxt = findViewById(R.id.news_title)
        mNewsDescriptionTxt = findViewById(R.id.news_description)
        mNewsInfoTxt = findViewById(R.id.news_info)
        mNewsBackBtn = findViewById(R.id.header_back_btn)
        mNewsHeaderTxt = findViewById(R.id.header_title_txt)
        mNewsFullStoryTxt = findViewById(R.id.news_full_story)
        mNewsSourceIconImg = findViewById(R.id.news_source_icon)
        mNewsImageImg = findViewById(R.id.news_image)
        mScrollView = findViewById(R.id.scroll_view)
        mNewsLayout = findViewById(R.id.news_layout)
        mNewsImageLayout = findViewById(R.id.news_image_layout)
        mNewsImageCountTxt = findViewById(R.id.news_images_count)
        mNewsImageFullScreenIcon = findViewById(R.id.news_image_fullscreen)
        mNewsShareBtn = findViewById(R.id.header_share_btn)
        mNewsTextLayout = findViewById(R.id.news_text_layout)
        mNewsTopicsScrollView = findViewById(R.id.topics_scroll_view)
        mNewsTopicsLayout = findViewById(R.id.topics_layout)
        mLatestNewsLayout = findViewById(R.id.latest_news_layout)
        mFab = findViewById(R.id.fab)
        mAdView = findViewById(R.id.ad_view_2)
        mAdViewContainer = findViewById(R.id.ad_view_1_container)
        // Each back press raises the app-wide counter. On exactly the fifth press, if settings
        // still allow it, the share prompt replaces leaving; otherwise an available interstitial
        // is shown; otherwise the screen closes. When this activity is the task root, mApp's
        // app-open ad is disabled and MainActivity started before finishing, so closing returns to
        // the main screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                mApp.shareAppDialogCounter++
                if (mApp.shareAppDialogCounter == 5 &&
                    SettingsManager.shouldShowShareAppDialog(this@NewsActivity)) {
                    showShareAppDialog()
                }
                else if (isInterstitialAdAvailable()) {
                    showInterstitialAd()
                }
                else {
                    if (isTaskRoot) {
                        mApp.disableAppOpenAd()
                        startActivity(Intent(this@NewsActivity, MainActivity::class.java))
                    }
                    finish()
                    // The slide-back animation is applied only when there is an activity
                    // underneath to return to.
                    if (!isTaskRoot) {
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
            }
        })
    }

    /**
     * Creates the top banner in code and adds it to its container before sizing it, because adSize
     * reads the container's width. Before the first layout pass that width is 0, so the screen
     * width is used.
     */
    private fun loadBannerAd() {
        val adView: BaseAdView = AdView(this)
        mCreatedAdViews.add(adView)
        mAdViewContainer.addView(adView)
        adView.adUnitId = getString(R.string.banner_news)
        adView.setAdSize(adSize)
        adView.loadAd(Utils.getAdRequest())
    }

    /**
     * Requests the item for newsId together with related items. Only id and sc vary between calls,
     * and the other parameters are fixed. On success the body is drawn, disabled API settings lead
     * to the server's error screen instead, and every other outcome ends in onFailure.
     */
    private fun loadNews() {
        val appService = ServiceGenerator.createService(AppNetworkService::class.java)
        val params: MutableMap<String, String> = HashMap()
        params["t"] = "single"
        params["id"] = newsId.toString()
        params["tag"] = "manchester united"
        params["p"] = "1"
        params["l"] = "10"
        params["dt"] = "light"
        params["nt"] = "trending"
        params["period"] = "24"
        params["c"] = "sport,"
        // Taken from the cached item, so it is empty when nothing was cached.
        params["sc"] = news?.subcategory ?: ""
        params["r"] = "en"
        val call = appService.fetchNews(params)
        call.enqueue(object : Callback<Data?> {
            override fun onResponse(call: Call<Data?>, response: Response<Data?>) {
                try {
                    val data = response.body()
                    if (response.isSuccessful) {
                        val settings = data?.settings
                        // An explicit disabled flag stops here before the settings are stored; a
                        // null settings object is still passed on to setApiSettings.
                        if (settings != null && !settings.enabled)
                        {
                            showErrorState(settings)
                            return
                        }
                        mApp.setApiSettings(settings)
                        this@NewsActivity.news = data?.news
                        // The !! throws when the body or its list is null. The catch then hands
                        // control to onFailure, which falls back to the cached item.
                        latestNews.addAll(data?.newsList!!)
                        // A missing news item goes on to onFailure, which shows the cached one or
                        // the error state.
                        if (this@NewsActivity.news != null) {
                            showNewsBody()
                            return
                        }
                    }
                    onFailure(call, Exception("$TAG.fetchNews() ${call.request().url}}"))
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            override fun onFailure(call: Call<Data?>, t: Throwable) {
                // Any failure, including an exception thrown inside onResponse, replaces news with
                // mApp's copy for newsId, which may be null. The error is recorded either way.
                this@NewsActivity.news = mApp.getNews(newsId)
                if (news != null) {
                    showNewsBody()
                } else {
                    showErrorState()
                }
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Loads the banner declared in the layout, separate from the one built in loadBannerAd, and
     * makes it visible.
     */
    private fun showAdView() {
        mAdView.loadAd(Utils.getAdRequest())
        mAdView.visibility = View.VISIBLE
    }

    /**
     * Dialog for writing the first comment, opened from the FAB only when the article has no
     * comments yet. Trimmed input is checked in order: a name under 3 characters ("Al" fails,
     * "Ali" passes) or a message under 5 keeps the dialog open with a warning. The id comes from
     * news, then from newsId, and 0 closes the dialog without sending.
     */
    private fun showCommentDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_comment_send_layout, null)
        val dialogBuilder = AlertDialog.Builder(this).setView(dialogView)
        dialogBuilder.setCancelable(false)
        val dialog = dialogBuilder.create()
        dialog.show()
        val dialogTitleTxt = dialogView.findViewById<AppCompatTextView>(R.id.leave_comment_title)
        val usernameEdit =
            dialogView.findViewById<AppCompatEditText>(R.id.leave_comment_username)
        val messageEdit =
            dialogView.findViewById<AppCompatEditText>(R.id.leave_comment_message)
        val sendTxt = dialogView.findViewById<AppCompatTextView>(R.id.leave_comment_send)
        val cancelTxt = dialogView.findViewById<AppCompatTextView>(R.id.leave_comment_cancel)
        messageEdit.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Only enlarges; a smaller setting keeps the layout sizes, whereas the other views here
        // rescale for any value other than 1.
        if (fontScale > 1f) {
            dialogTitleTxt.textSize = Utils.pxToSp(
                this, dialogTitleTxt.textSize
            ) * fontScale
            usernameEdit.textSize = Utils.pxToSp(
                this, usernameEdit.textSize
            ) * fontScale
            messageEdit.textSize = Utils.pxToSp(
                this, messageEdit.textSize
            ) * fontScale
        }
        sendTxt.setOnClickListener {
            val name = usernameEdit.text.toString().trim()
            val text = messageEdit.text.toString().trim()
            if (name.length < 3) {
                Toast.makeText(this, R.string.message_warning_comments_name, Toast.LENGTH_SHORT)
                    .show()
            } else if (text.length < 5) {
                Toast.makeText(this, R.string.message_warning_comments_text, Toast.LENGTH_SHORT)
                    .show()
            } else {
                val newsId = news?.id ?: this@NewsActivity.newsId ?: 0L
                if (newsId == 0L) {
                    dialog.cancel()
                    return@setOnClickListener
                }
                val comment = Comment(newsId, name, text)
                // Disabling send blocks a second post while the first is in flight. The button and
                // dialog are handed to LeaveCommentCallback along with the id.
                sendTxt.isEnabled = false
                showProgressDialog()
                val appService = ServiceGenerator.createService(
                    AppNetworkService::class.java
                )
                val call = appService.postComment(comment)
                call.enqueue(LeaveCommentCallback(this@NewsActivity, newsId, dialog, sendTxt))
            }
        }
        cancelTxt.setOnClickListener { dialog.cancel() }
    }

    /**
     * Replaces the loader with a message and one button. Without settings, the message depends on
     * connectivity at the moment of failure, and the button hides the message and retries
     * loadNews. With settings, meaning the API reported the service disabled, the server's text
     * and label are used, and the button opens its URL while online.
     */
    private fun showErrorState(settings: ApiSettings? = null) {
        if (settings == null)
        {
            val isNetworkAvailable = DeviceInfo.isNetworkAvailable(this)
            mScreenMessageTxt.text = getString(if (isNetworkAvailable) R.string.message_server_error else R.string.message_no_internet)
            mReloadBtn.text  = getString(R.string.label_try_again)
            mReloadBtn.setOnClickListener {
                // The event name reflects the connectivity captured when the error was shown, not
                // at the time of the tap.
                val eventId = getString(if (isNetworkAvailable) R.string.event_server_error_reload else R.string.event_no_internet_reload)
                mApp.logEvent(TAG, eventId)
                mScreenMessageTxt.visibility = View.GONE
                mReloadBtn.visibility = View.GONE
                mLoader.visibility = View.VISIBLE
                loadNews()
            }
        }
        else
        {
            mScreenMessageTxt.text = settings.errorMessage
            mReloadBtn.text = settings.errorButtonText
            mReloadBtn.setOnClickListener {
                try {
                    if (DeviceInfo.isNetworkAvailable(this)) {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(settings.errorButtonActionUrl)))
                    }
                } catch (t: Throwable) {
                    Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            }
        }
        mLoader.visibility = View.GONE
        mScreenMessageTxt.visibility = View.VISIBLE
        mReloadBtn.visibility = View.VISIBLE
    }

    /**
     * Card with a network's logo and message. Tapping opens its link while online, and a failed
     * launch shows the no-browser toast.
     */
    private fun createSocialNetworkView(socialNetwork: SocialNetwork): View {
        val inflater = LayoutInflater.from(this)
        val cardView = inflater.inflate(R.layout.social_network_layout, mNewsTextLayout, false) as CardView
        val iconView = cardView.findViewById<AppCompatImageView>(R.id.social_network_image)
        val messageTxt = cardView.findViewById<AppCompatTextView>(R.id.social_network_message)
        if (fontScale != 1f) {
            messageTxt.textSize = Utils.pxToSp(this, messageTxt.textSize) * fontScale
        }
        messageTxt.text = socialNetwork.message
        val logoUrl = Utils.prepareImage(socialNetwork.logo, Utils.MEDIUM_IMAGE)
        Utils.loadImageUrl(logoUrl, iconView, false, null)
        cardView.setOnClickListener {
            try {
                if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) {
                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(socialNetwork.link)))
                    mApp.logEvent(TAG, getString(R.string.event_social_network))
                }
            } catch (t: Throwable) {
                Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        }
        return cardView
    }

    /**
     * Chip for one article tag. Tapping saves the tag as a favourite and opens the news list for
     * it, passing the tag in its original case although it is shown upper-cased.
     */
    private fun createTopicView(topic: String): View {
        val inflater = LayoutInflater.from(this)
        val cardView = inflater.inflate(R.layout.topic_layout, mNewsTopicsLayout, false) as CardView
        val topicTxt = cardView.findViewById<AppCompatTextView>(R.id.topic_text)
        topicTxt.text = topic.uppercase()
        if (fontScale != 1f) {
            topicTxt.textSize = Utils.pxToSp(this, topicTxt.textSize) * fontScale
        }
        topicTxt.setOnClickListener {
            SettingsManager.addFavouriteTag(this@NewsActivity, topic)
            startActivity(Intent(this@NewsActivity, NewsListActivity::class.java)
                            .putExtra("news_tag", topic))
            mApp.logEvent(TAG, NewsListActivity.TAG, "topic")
        }
        return cardView
    }

    /**
     * Card for the app's featured video item. Its link, not an id, goes to VideosActivity as
     * "video_url".
     */
    private fun createVideoView(videoNews: News): View {
        val inflater = LayoutInflater.from(this)
        val cardView = inflater.inflate(R.layout.video_layout, mNewsTextLayout, false) as CardView
        val titleTxt = cardView.findViewById<AppCompatTextView>(R.id.video_title)
        val imageView = cardView.findViewById<AppCompatImageView>(R.id.video_image)
        if (fontScale != 1f) {
            titleTxt.textSize = Utils.pxToSp(this, titleTxt.textSize) * fontScale
        }
        titleTxt.text = videoNews.title
        val imageUrl = Utils.prepareImage(videoNews.image, Utils.MEDIUM_IMAGE)
        Utils.loadImageUrl(imageUrl, imageView, false, null)
        cardView.setOnClickListener {
            startActivity(Intent(this@NewsActivity, VideosActivity::class.java)
                            .putExtra("video_url", videoNews.link))
            mApp.logEvent(TAG, VideosActivity.TAG, "bonus")
        }
        return cardView
    }

    /**
     * Builds everything below the header and needs news to be set with a non-null id. It records
     * the article, may offer its source, and draws the header. It then refills mNewsTextLayout
     * with paragraphs, buttons and ads, adds the bottom buttons, then snippets or extra views,
     * topics, the comments FAB and finally the related-news list.
     */
    private fun showNewsBody() {
        val newsId = news!!.id!!
        // Digested tags are added only when addArchive reports true for this id.
        if (SettingsManager.addArchive(this, newsId)) {
            SettingsManager.addDigestedTags(this, news!!.tags)
        }
        val mySources = SettingsManager.getMySources(this)
        // The prompt appears for sources the app knows but the user hasn't picked.
        if (!mySources.contains(news!!.source) && mApp.sourcesMap.containsKey(news!!.source)) {
            showAddSourceDialog()
        }
        showNewsHeader()
        mNewsTextLayout.removeAllViews()
        // An intro of 1 to 150 characters is shown under the title, and the identical paragraph is
        // skipped below. A longer intro is dropped by emptying description, so every paragraph is
        // printed and the header description isn't filled.
        var description = news!!.getIntro()
        if (description.isNotEmpty() && description.length <= 150) {
            mNewsDescriptionTxt.visibility = View.VISIBLE
            mNewsDescriptionTxt.text = description
        } else if (description.isNotEmpty()) {
            description = ""
        }
        if (news!!.images.isNotEmpty()) {
            // For example, 4 images give the label with "4"; with no images the count stays
            // hidden.
            mNewsImageCountTxt.text = getString(R.string.label_see_photos, news!!.images.size.toString())
            mNewsImageCountTxt.visibility = View.VISIBLE
        }
        if (!news!!.isImagePlaceholder()) {
            mNewsImageImg.setOnClickListener {
                startActivity(Intent(this@NewsActivity, GalleryActivity::class.java)
                                .putExtra("single_news", news)
                                .putExtra("main_image", true))
                mApp.logEvent(TAG, GalleryActivity.TAG, "image")
            }
        }
        if (mApp.isGreen) {
            mNewsFullStoryTxt.setOnClickListener {
                try {
                    if (DeviceInfo.isNetworkAvailable(this@NewsActivity)) {
                        startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(news!!.link)))
                        mApp.logEvent(TAG, getString(R.string.event_original_article))
                    }
                } catch (t: Throwable) {
                    Toast.makeText(this, R.string.message_error_no_browser, Toast.LENGTH_LONG)
                        .show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }
            }
            mNewsFullStoryTxt.visibility = View.VISIBLE
        }
        if (mApp.shouldLoadAds()) {
            showAdView()
            // Prepares the interstitial that the back handler may show later.
            initInterstitialAd(3)
        }
        // Counts the in-article ads placed so far and picks the unit for the next one.
        // paragraphCount and paragraphLength track the printed paragraphs since the last ad and
        // are reset whenever an ad is placed.
        var inArticleAdIndex: Int
        if (news!!.paragraphs.isNotEmpty()) {
            inArticleAdIndex = 0
            var paragraphCount = 0
            var paragraphLength = 0
            for (i in news!!.paragraphs.indices) {
                val articlePart = news!!.paragraphs[i]
                if (articlePart.isEmpty()) {
                    continue
                }
                // Paragraph 0 gets one media button before its text, with video taking priority
                // over photos. Empty paragraphs are skipped first, so an empty paragraph 0 gets no
                // top button.
                if (i == 0) {

                    // Add the first 'Watch video' button at the top
                    if (news!!.videos.isNotEmpty()) {
                        val buttonTxt = getString(R.string.label_watch_video)
                        val button = createButtonView(buttonTxt, R.drawable.ic_video)
                        button.setOnClickListener {
                            startActivity(Intent(this@NewsActivity, VideosActivity::class.java)
                                            .putExtra("single_news", news))
                            mApp.logEvent(TAG, VideosActivity.TAG, "top")
                        }
                        mNewsTextLayout.addView(button)
                    }

                    // Add the 'See more photos' button at the top
                    else if (news!!.images.isNotEmpty()) {
                        val buttonTxt = getString(R.string.label_more_photos)
                        val button = createButtonView(buttonTxt, R.drawable.ic_photo)
                        button.setOnClickListener {
                            startActivity(Intent(this@NewsActivity, GalleryActivity::class.java)
                                            .putExtra("single_news", news)
                                            .putExtra("main_image", false))
                            mApp.logEvent(TAG, GalleryActivity.TAG, "top")
                        }
                        mNewsTextLayout.addView(button)
                    }
                }

                // Add a medium rectangle ad whenever the app allows one after the paragraphs so far
                else if (mApp.shouldLoadAds() && mApp.shouldLoadInArticleAd(paragraphCount, paragraphLength)) {
                    // No rule-based ad goes after the last paragraph, because i + 1 must still be
                    // a valid index.
                    if (news!!.paragraphs.size > i + 1) {
                        Utils.log(TAG, "showNews1: ad loaded")
                        mNewsTextLayout.addView(createInArticleAd(inArticleAdIndex++))
                        paragraphCount = 0
                        paragraphLength = 0
                    }
                }

                // Add the paragraphs that differ from the description (quotes in bold)
                if (articlePart != description) {
                    paragraphLength += articlePart.length
                    paragraphCount++
                    val descriptionTxt = AppCompatTextView(this)
                    val paramsText = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                    paramsText.setMargins(0, 10, 0, 20)
                    descriptionTxt.layoutParams = paramsText
                    descriptionTxt.textSize = 20 * fontScale
                    descriptionTxt.setTextColor(ContextCompat.getColor(this, R.color.black))
                    val isQuote = Utils.isQuote(articlePart)
                    descriptionTxt.typeface = Utils.getTypeface(this, if (isQuote) "typeface_bold" else "typeface_regular")
                    descriptionTxt.text = articlePart
                    mNewsTextLayout.addView(descriptionTxt)
                }

                // Add a medium rectangle ad after the first part when there is no description,
                // or before the last part when no in-article ad was added
                if (mApp.shouldLoadAds()) {
                    // The fallback ad goes after paragraph 0 when there is no header description,
                    // or after paragraph size-2, just before the last, when no ad has been placed
                    // yet. With 5 paragraphs, a description and no rule-based ad, it lands after
                    // paragraph 3. With no description it lands after paragraph 0, and
                    // inArticleAdIndex 1 then rules out the second case.
                    if (i != 0 || description.isNotEmpty()) {
                        if (i != news!!.paragraphs.size - 2 || inArticleAdIndex != 0) {
                            continue
                        }
                    }
                    Utils.log(TAG, "showNews2: ad loaded")
                    mNewsTextLayout.addView(createInArticleAd(inArticleAdIndex++))
                    paragraphCount = 0
                    paragraphLength = 0
                }
            }
        } else {
            try {
                // Without paragraphs, the description view moves into the text section. It must
                // leave its current parent first, because adding a view that still has a parent
                // throws.
                mNewsLayout.removeView(mNewsDescriptionTxt)
                mNewsTextLayout.addView(mNewsDescriptionTxt)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }

        // Add the second 'Watch video' button at the bottom
        if (news!!.paragraphs.size > 1) {
            if (news!!.videos.isNotEmpty()) {
                val buttonTxt = getString(R.string.label_watch_video)
                val button = createButtonView(buttonTxt, R.drawable.ic_video)
                button.setOnClickListener {
                    startActivity(Intent(this@NewsActivity, VideosActivity::class.java)
                                    .putExtra("single_news", news))
                    mApp.logEvent(TAG, VideosActivity.TAG, "bottom")
                }
                mNewsTextLayout.addView(button)
            }

            // Add the second 'See more photos' button at the bottom
            else if (news!!.images.isNotEmpty()) {
                val buttonTxt = getString(R.string.label_more_photos)
                val button = createButtonView(buttonTxt, R.drawable.ic_photo)
                button.setOnClickListener {
                    startActivity(Intent(this@NewsActivity, GalleryActivity::class.java)
                                    .putExtra("single_news", news)
                                    .putExtra("main_image", false))
                    mApp.logEvent(TAG, GalleryActivity.TAG, "bottom")
                }
                mNewsTextLayout.addView(button)
            }
        }

        // Add 'Show comments' button at the bottom
        if (mApp.shouldLoadComments()) {
            // The bottom button appears only when there are comments; with zero, the FAB's dialog
            // is the way in.
            if (news!!.scCount > 0) {
                val buttonTxt = getString(R.string.label_comments_count, news!!.scCount.toString())
                val button = createButtonView(buttonTxt, R.drawable.ic_comment_write)
                button.setOnClickListener {
                    startActivity(Intent(this@NewsActivity, CommentsActivity::class.java)
                                    .putExtra("single_news_id", news!!.id)
                                    .putExtra("news_tag", news!!.title))
                    mApp.logEvent(TAG, CommentsActivity.TAG, "bottom")
                }
                mNewsTextLayout.addView(button)
            }
        }

        // Snippets arrive asynchronously, so with hasSnippets the extra views are appended later
        // from the callback, after whatever the text section already holds.
        if (news!!.hasSnippets)
            showSnippets()
        else
            addExtraViews()

        // Add the topics of the news from the API
        if (news!!.tags.size > 1) {
            val popularTags = SettingsManager.getPopularTags(this).joinToString()
            for (tag in news!!.tags) {
                if (popularTags.isEmpty() || popularTags.contains(tag)) {
                    mNewsTopicsLayout.addView(createTopicView(tag))
                }
            }
            mNewsTopicsScrollView.visibility = View.VISIBLE
        } else {
            mNewsTopicsScrollView.visibility = View.GONE
        }

        // Display FAB and handle comments
        if (mApp.shouldLoadComments()) {
            mFab.visibility = View.VISIBLE
            mFab.setOnClickListener {
                if (news!!.scCount > 0) {
                    startActivity(Intent(this@NewsActivity, CommentsActivity::class.java)
                                    .putExtra("single_news_id", news!!.id)
                                    .putExtra("news_tag", news!!.title))
                    mApp.logEvent(TAG, CommentsActivity.TAG, "fab")
                } else {
                    showCommentDialog()
                }
            }
            mScrollView.setOnScrollChangeListener(this)
        }

        // Add the news returned by the API, or up to 10 loaded news when the API returned few
        if (latestNews.size <= 3) {
            for (n in mApp.loadedNews) {
                if (mLatestNewsLayout.childCount < 10) {
                    mLatestNewsLayout.addView(createLatestNewsView(n))
                }
                else {
                    break
                }
            }
        } else {
            for (n in latestNews) {
                mLatestNewsLayout.addView(createLatestNewsView(n))
            }
        }
    }

    /**
     * Order matters here: views are bound before anything reads them, newsId is read before the
     * cache lookup, and the banner is created before the header. A cached item shows its header
     * right away, and loadNews runs in every case to fetch the full one.
     */
    @SuppressLint("RestrictedApi")
    public override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        // Read before any view is built, because every builder scales by it.
        fontScale = SettingsManager.getFontSize(this)
        bindViews()
        val extras = intent.extras
        if (extras != null) {
            newsId = extras.getLong("single_news_id")
        }
        if (mApp.shouldLoadAds()) {
            loadBannerAd()
        }
        news = mApp.getNews(newsId)
        if (news != null) {
            showNewsHeader()
        }
        loadNews()
    }

    /**
     * Destroys the layout banner and every AdView built in code before the activity goes away.
     */
    override fun onDestroy() {
        Utils.log(TAG, "onDestroy")
        mAdView.destroy()
        mCreatedAdViews.forEach { it.destroy() }
        super.onDestroy()
    }

    override fun onPause() {
        Utils.log(TAG, "onPause")
        super.onPause()
    }

    /**
     * Scrolling down shrinks the FAB and scrolling up, or an event with no vertical change,
     * extends it. For example, oldScrollY 300 to scrollY 420 shrinks it, and 420 back to 300
     * extends it.
     */
    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int,
                                oldScrollX: Int, oldScrollY: Int) {
        if (oldScrollY >= scrollY) {
            mFab.extend()
        } else {
            mFab.shrink()
        }
    }

    override fun onStop() {
        Utils.log(TAG, "onStop")
        super.onStop()
    }

    companion object {
        /**
         * Simple class name, used as the log tag and as the screen name in logged events.
         */
        val TAG: String = NewsActivity::class.java.simpleName
    }
}
