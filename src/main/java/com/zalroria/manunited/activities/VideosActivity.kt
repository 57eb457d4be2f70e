/*
 * Plays one or more video URLs in a paged view with a dot indicator and lists related news under
 * it. The URLs come either from a parcelable News extra's video list or from a single "video_url"
 * extra. If neither gives a URL, the screen leaves through the back dispatcher. setupViewPager is
 * the single path that builds the pager and dots, schedules the one-time intro and starts the
 * related-news request with the ids of the same videos. Back, from the header button or the
 * system, goes through the callback registered in bindViews, which shows an interstitial ad first
 * when one is available.
 */
package com.zalroria.manunited.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.Data
import com.zalroria.manunited.models.News
import com.zalroria.manunited.services.AppNetworkService
import com.zalroria.manunited.services.NewsAdapter
import com.zalroria.manunited.services.ServiceGenerator
import com.zalroria.manunited.services.VideosFragmentPagerAdapter
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.takusemba.spotlight.OnSpotlightStateChangedListener
import com.takusemba.spotlight.Spotlight
import com.takusemba.spotlight.shape.Circle
import com.takusemba.spotlight.target.SimpleTarget
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideosActivity :
    BaseActivity(),
    NewsAdapter.OnNewsClickListener {
    private lateinit var viewPager: ViewPager
    private lateinit var dotsLayout: LinearLayout
    private lateinit var relatedNewsRecyclerView: RecyclerView
    private lateinit var newsBackBtn: AppCompatImageView
    private lateinit var newsHeaderTxt: AppCompatTextView
    private lateinit var newsShareBtn: AppCompatImageView
    /**
     * Filled once in onCreate before the adapter is built; page index n shows videos[n], which the
     * share button relies on.
     */
    private val videos: ArrayList<String> = ArrayList()
    /**
     * Stays null when the screen is opened with only "video_url".
     */
    private var news: News? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_videos)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        bindViews()
        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        newsHeaderTxt.text = getString(R.string.app_name_full).uppercase()
        newsBackBtn.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        newsShareBtn.setOnClickListener {
            val videoUrl = videos[viewPager.currentItem]
            // For example ".../embed/abc" becomes ".../watch?v=abc". The chooser opens only if the
            // result contains "youtube.com"; otherwise the tap does nothing.
            val subject = videoUrl.replace("/embed/", "/watch?v=")
            if (subject.contains("youtube.com")) {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.setType("text/plain")
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
                val shareMessage =
                    getString(
                        R.string.message_share,
                        getString(R.string.app_name),
                        "https://play.google.com/store/apps/details?id=com.example.manunited",
                    )
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + shareMessage)
                startActivity(Intent.createChooser(shareIntent, getString(R.string.label_share_video)))
                mApp.logEvent(TAG, getString(R.string.event_share))
            }
        }
        // API 33+ uses the class-typed getParcelable; older versions use the untyped overload.
        news =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.extras?.getParcelable("single_news", News::class.java)
            } else {
                intent.extras?.getParcelable("single_news")
            }
        val videoUrl = intent.extras?.getString("video_url")
        // The news item's videos take precedence; "video_url" is read only when news is null or
        // has no videos.
        if (news?.videos?.isNotEmpty() == true) {
            videos.addAll(news!!.videos)
        } else if (!TextUtils.isEmpty(videoUrl)) {
            videos.add(videoUrl!!)
        }
        if (videos.isNotEmpty()) {
            setupViewPager()
            if (mApp.shouldLoadAds()) {
                initInterstitialAd(3)
            }
        } else {
            // With nothing to play, the screen exits through the same callback as the Back button.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun bindViews() {
        viewPager = findViewById(R.id.view_pager)
        dotsLayout = findViewById(R.id.dots_layout)
        relatedNewsRecyclerView = findViewById(R.id.related_news_recycler_view)
        newsBackBtn = findViewById(R.id.header_back_btn)
        newsHeaderTxt = findViewById(R.id.header_title_txt)
        newsShareBtn = findViewById(R.id.header_share_btn)
        // Bound to this activity's lifecycle and enabled from the start, so it handles every Back
        // here. The ad branch shows a progress dialog and the ad without finishing. The other
        // branch closes the dialog, finishes and slides out.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (isInterstitialAdAvailable()) {
                        showProgressDialog()
                        showInterstitialAd()
                    } else {
                        cancelProgressDialog()
                        finish()
                        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
                    }
                }
            },
        )
    }

    /**
     * Rebuilds every dot on each call rather than recolouring, with one "•" view per page sharing
     * one LayoutParams (5 px side margins). With 3 pages and position 1, the second dot gets
     * main_color and the others get black_smooth.
     */
    private fun updateDots(activeDotPosition: Int) {
        dotsLayout.removeAllViews()
        val count = viewPager.adapter!!.count
        val dotsArray = arrayOfNulls<TextView>(count)
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.setMargins(5, 0, 5, 0)

        for (i in 0 until count) {
            dotsArray[i] = AppCompatTextView(this)
            dotsArray[i]!!.text = "•"
            dotsArray[i]!!.textSize = 24f
            dotsArray[i]!!.layoutParams = lp

            @ColorInt val dotColor: Int =
                if (i == activeDotPosition) {
                    ContextCompat.getColor(this, R.color.main_color)
                } else {
                    ContextCompat.getColor(this, R.color.black_smooth)
                }
            dotsArray[i]!!.setTextColor(dotColor)
            dotsLayout.addView(dotsArray[i])
        }
    }

    /**
     * Runs at most once per TAG as tracked by SettingsManager, and never while another intro is
     * active. The circle is centred on the dots layout: its window position plus half its width
     * and height. It is marked loaded right after start, so closing it early still counts.
     */
    private fun showIntro() {
        if (mApp.isIntroActive) {
            return
        }
        val targets = ArrayList<SimpleTarget>()
        val location = IntArray(2)
        if (SettingsManager.shouldLoadIntro(this, TAG)) {
            dotsLayout.getLocationInWindow(location)
            val x = location[0].toFloat() + dotsLayout.width / 2.0f
            val y = location[1].toFloat() + dotsLayout.height / 2.0f
            val target =
                SimpleTarget
                    .Builder(this)
                    .setPoint(x, y)
                    .setShape(Circle(120f))
                    .setTitle(getString(R.string.label_multiple_videos))
                    .setDescription(getString(R.string.message_intro_multiple_videos))
                    .build()
            targets.add(target)
        }
        if (targets.isNotEmpty()) {
            Spotlight
                .with(this)
                .setOverlayColor(R.color.intro_overlay_color)
                .setDuration(100L)
                .setAnimation(DecelerateInterpolator(2f))
                .setTargets(targets)
                .setClosedOnTouchedOutside(true)
                .setOnSpotlightStateListener(object : OnSpotlightStateChangedListener {
                    override fun onEnded() {
                        mApp.isIntroActive = false
                    }

                    override fun onStarted() {
                        mApp.isIntroActive = true
                    }
                })
                .start()
            SettingsManager.setIntroLoaded(this, TAG)
        }
    }

    /**
     * Passes only the id, so NewsActivity receives the item's id rather than the object.
     */
    override fun onClick(news: News) {
        startActivity(
            Intent(this, NewsActivity::class.java)
                .putExtra(
                    "single_news_id",
                    news.id,
                ),
        )
        mApp.logEvent(TAG, NewsActivity.TAG)
    }

    /**
     * The query map's "v" carries the ids taken from the videos being played.
     */
    private fun fetchRelatedNews() {
        val appService = ServiceGenerator.createService(AppNetworkService::class.java)
        val params = HashMap<String, String>()
        params["t"] = "list"
        params["tag"] = "manchester united"
        params["p"] = "1"
        params["l"] = "20"
        params["dt"] = "light"
        params["c"] = "sport,"
        params["r"] = "en"
        params["v"] = Utils.getVideoIds(videos)
        appService
            .fetchNews(params)
            .enqueue(
                object : Callback<Data> {
                    override fun onResponse(
                        call: Call<Data?>,
                        response: Response<Data?>,
                    ) {
                        try {
                            val data = response.body()
                            if (response.isSuccessful) {
                                // A null body yields an empty list. The HashSet drops items that
                                // News equality treats as duplicates, and the response order is
                                // not kept.
                                val newsList = data?.newsList ?: emptyList()
                                val set: Set<News> = HashSet(newsList)
                                val list = ArrayList(set)
                                val newsAdapter = NewsAdapter(mApp, list)
                                relatedNewsRecyclerView.layoutManager = LinearLayoutManager(this@VideosActivity)
                                relatedNewsRecyclerView.adapter = newsAdapter
                                newsAdapter.mCustomList = true
                                newsAdapter.mOnNewsClickListener = this@VideosActivity
                            } else {
                                // A non-2xx response, or any exception while building the list,
                                // goes to the same onFailure as a transport error.
                                onFailure(call, Exception(TAG + ".fetchNews() " + call.request().url + "}"))
                            }
                        } catch (e: Exception) {
                            onFailure(call, e)
                        }
                    }

                    override fun onFailure(
                        call: Call<Data?>,
                        t: Throwable,
                    ) {
                        // Failures are only recorded and printed; the related list then stays
                        // without an adapter.
                        FirebaseCrashlytics.getInstance().recordException(t)
                        t.printStackTrace()
                    }
                },
            )
    }

    private fun setupViewPager() {
        viewPager.adapter =
            VideosFragmentPagerAdapter(
                videos,
                supportFragmentManager,
            )
        // A limit equal to the page count keeps every video page's fragment alive while swiping.
        viewPager.offscreenPageLimit = viewPager.adapter!!.count
        viewPager.addOnPageChangeListener(
            object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int,
                ) {
                }

                override fun onPageSelected(position: Int) {
                    // Only selection matters; scroll callbacks are left empty.
                    updateDots(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            },
        )
        // Setting the current item does not fire onPageSelected for page 0, so the first dot is
        // painted here directly.
        viewPager.currentItem = 0
        updateDots(0)
        if (videos.size == 1) {
            // Single video: hide the dots
            dotsLayout.visibility = View.GONE
        } else {
            // The intro reads the dots layout's position and size, so it is posted 1000 ms later
            // rather than run during onCreate.
            dotsLayout.postDelayed({ showIntro() }, 1000L)
        }
        // Runs for one or many videos, independently of the intro.
        fetchRelatedNews()
    }

    companion object {
        /**
         * Class simple name, used as the log tag, the analytics event name and the intro key in
         * SettingsManager.
         */
        val TAG: String = VideosActivity::class.java.simpleName
    }
}
