/*
 * Shows one paged news list in a RecyclerView, whose kind is picked by the "news_type" argument
 * set in one of the newInstance factories. onCreate reads the arguments and onCreateView binds the
 * views. onViewCreated builds a NewsAdapter over the shared newsList and may start the first
 * fetch. fetchNews turns the type, tag and categories into query parameters and calls the network
 * service. The callbacks append results, advance page and drive the loader, message and reload
 * views. On the "manchester united" tag, a failed first page falls back to the last cached first
 * page.
 */
package com.zalroria.manunited.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zalroria.manunited.BaseFragment
import com.zalroria.manunited.R
import com.zalroria.manunited.activities.CommentsActivity
import com.zalroria.manunited.activities.NewsActivity
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.activities.SearchActivity
import com.zalroria.manunited.activities.VideosActivity
import com.zalroria.manunited.helpers.DeviceInfo
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.Data
import com.zalroria.manunited.models.News
import com.zalroria.manunited.models.pojo.TabOption
import com.zalroria.manunited.services.AppNetworkService
import com.zalroria.manunited.services.NewsAdapter
import com.zalroria.manunited.services.ServiceGenerator
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.reflect.TypeToken

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class NewsFragment : BaseFragment(),
    NewsAdapter.OnNewsClickListener,
    NewsAdapter.OnLoadMoreListener {

    /**
     * Bound in onCreateView; any method touching these before the view exists would throw for an
     * uninitialized lateinit.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var fabSearch: ExtendedFloatingActionButton

    /**
     * Null until onViewCreated, so refreshNews and the response handlers reach it through safe
     * calls.
     */
    private var adapter: NewsAdapter? = null

    private var newsType = 0
    private var isFetching = false
    /**
     * Set in onViewCreated from the tag; it gates search, ads, videos, first-page caching and the
     * cached fallback.
     */
    private var isManUtdTag = false

    /**
     * One-based number of the next page to request. It rises only after a successful response, so
     * a failed page is asked for again with the same number.
     */
    private var page = 1
    /**
     * The same instance is handed to NewsAdapter, so the list is only cleared and appended, never
     * reassigned, and each change is followed by notifyDataSetChanged.
     */
    private val newsList = ArrayList<News>()
    private var tag = ""
    private var categories = ""
    private var subcategory = ""

    companion object {

        val TAG = NewsFragment::class.java.simpleName

        /**
         * Carries only the type, so onCreate leaves tag empty and sets categories to "sport,".
         */
        @JvmStatic
        fun newInstance(type: Int): NewsFragment {
            val fragment = NewsFragment()
            val bundle = Bundle()
            bundle.putInt("news_type", type)
            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newInstance(tag: String): NewsFragment {
            val fragment = NewsFragment()
            val bundle = Bundle()
            bundle.putString("news_tag", tag)
            // A tag-only fragment is TOPIC, which fetchNews excludes from the user's own source
            // filter.
            bundle.putInt("news_type", TOPIC)
            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newInstance(tab: TabOption): NewsFragment {
            val fragment = NewsFragment()
            val bundle = Bundle()
            // BONUS carries its tag, category and subcategory from the tab. Any of them may be
            // null and is then defaulted in onCreate.
            bundle.putInt("news_type", BONUS)
            bundle.putString("news_tag", tab.tag)
            bundle.putString("news_category", tab.category)
            bundle.putString("news_subcategory", tab.subcategory)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * With no arguments bundle the fields keep their defaults: newsType 0 and empty tag,
     * categories and subcategory. A bundle without "news_category" gets "sport,".
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            newsType = bundle.getInt("news_type")
            tag = bundle.getString("news_tag") ?: ""
            categories = bundle.getString("news_category") ?: "sport,"
            subcategory = bundle.getString("news_subcategory") ?: ""
        }
    }

    /**
     * Also fills mLoader, mScreenMessage and mReloadBtn inherited from BaseFragment; onViewCreated
     * and fetchNews use them directly.
     */
    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Utils.log(TAG, "onCreateView")
        val rootView = inflater.inflate(R.layout.fragment_news, container, false)
        recyclerView = rootView.findViewById(R.id.news_recycler_view)
        swipeRefreshLayout = rootView.findViewById(R.id.news_swipe_refresh_layout)
        mLoader = rootView.findViewById(R.id.loader)
        fabSearch = rootView.findViewById(R.id.fab_search)
        mScreenMessage = rootView.findViewById(R.id.screen_message)
        mReloadBtn = rootView.findViewById(R.id.reload_btn)
        return rootView
    }

    /**
     * Called by the adapter when more items are wanted; fetchNews requests the current page value,
     * which the last success already advanced.
     */
    override fun onLoadMore() {
        Utils.log(TAG, "onCreate")
        swipeRefreshLayout.isRefreshing = true
        fetchNews()
    }

    /**
     * Stops early when isLive() returns false, leaving the adapter null and no fetch started.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.log(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        if (!isLive()) return
        swipeRefreshLayout.isRefreshing = true
        isManUtdTag = tag == "manchester united"
        adapter = NewsAdapter(mApp, newsList)
        // Any width of 600 or more from DeviceInfo.getDisplayWidth switches the adapter to its
        // large-screen mode.
        adapter!!.mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600
        adapter!!.mOnNewsClickListener = this
        adapter!!.mOnLoadMoreListener = this
        adapter!!.mShowAds = isManUtdTag && mApp.shouldLoadAds()
        adapter!!.mShowVideos = isManUtdTag
        // Notification lists and any list hosted in NewsListActivity use the adapter's custom
        // layout.
        adapter!!.mCustomList = activity is NewsListActivity || newsType == NOTIFICATIONS
        adapter!!.mVideosList = newsType == VIDEOS
        val layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        swipeRefreshLayout.setOnRefreshListener { refreshNews() }
        // The logged event names the likely cause: a server error when the network is up,
        // otherwise no internet. Both views are then hidden and the same page is fetched again.
        mReloadBtn.setOnClickListener { v: View? ->
            val message = getString(if (DeviceInfo.isNetworkAvailable(requireContext())) R.string.event_server_error_reload else R.string.event_no_internet_reload)
            mApp.logEvent(TAG, message)
            mScreenMessage.visibility = View.GONE
            mReloadBtn.visibility = View.GONE
            fetchNews()
        }
        // The search button exists only on the "manchester united" tag. Scrolling down (dy > 0)
        // shrinks it, and scrolling up or a zero delta extends it.
        if (isManUtdTag) {
            fabSearch.visibility = View.VISIBLE
            fabSearch.setOnClickListener { v: View? ->
                if (isLive()) {
                    startActivity(Intent(activity, SearchActivity::class.java))
                    mApp.logEvent(TAG, SearchActivity.TAG)
                }
            }
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) fabSearch.shrink() else fabSearch.extend()
                }
            })
        }
        // Other hosts do not fetch here and wait for setUserVisibleHint to report the page as
        // visible.
        if (activity is NewsListActivity || isManUtdTag) {
            mApp.logEvent(TAG, newsType.toString())
            fetchNews()
        }
    }

    /**
     * Resetting page to 1 first makes fetchNews show the full-screen loader. The list is cleared
     * and the adapter notified before the request, so no stale rows stay visible. The font size is
     * read again so the new rows use the current setting.
     */
    private fun refreshNews() {
        page = 1
        newsList.clear()
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
        adapter?.fontSize = SettingsManager.getFontSize(requireContext())
        fetchNews()
    }

    /**
     * Fetches when the fragment becomes visible, but only while isFetching is unset and isLive()
     * is true.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint $isVisibleToUser ($newsType)")
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && !isFetching && isLive()) {
            mApp.logEvent(TAG, newsType.toString())
            fetchNews()
        }
    }

    /**
     * Play Store links open in an external viewer only when the network is available; with no
     * network the tap does nothing. Any throwable from starting the activity shows the no-browser
     * toast.
     */
    override fun onClick(news: News) {
        if (!isLive()) return
        if (news.link.startsWith("https://play.google.com/")) {
            try {
                if (DeviceInfo.isNetworkAvailable(requireContext())) {
                    startActivity(Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(news.link)))
                    mApp.logEvent(TAG, getString(R.string.event_play_store))
                }
            } catch (e: Throwable) {
                Toast.makeText(requireContext(), R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
            return
        }
        // COMMENTED opens the comment thread, with the news title sent as the tag. Video lists and
        // video items open the player, and everything else opens the article.
        if (newsType == COMMENTED) {
            startActivity(Intent(activity, CommentsActivity::class.java)
                    .putExtra("single_news_id", news.id)
                    .putExtra("news_tag", news.title)
                    .putExtra("from_news", false))
            mApp.logEvent(TAG, CommentsActivity.TAG)

        } else if (newsType == VIDEOS || news.isVideo) {
            startActivity(Intent(activity, VideosActivity::class.java)
                    .putExtra("single_news", news))
            mApp.logEvent(TAG, VideosActivity.TAG)

        } else {
            startActivity(Intent(activity, NewsActivity::class.java)
                    .putExtra("single_news_id", news.id))
            mApp.logEvent(TAG, NewsActivity.TAG, newsType.toString())
        }
    }

    /**
     * Page 1 hides the list and messages and shows the full-screen loader in place of the swipe
     * spinner. Reaching page 5 offers the rating dialog, which showRateDialog gates on its own.
     */
    fun fetchNews() {
        if (!isLive()) return
        isFetching = true
        if (page == 1) {
            recyclerView.visibility = View.GONE
            mScreenMessage.visibility = View.GONE
            mReloadBtn.visibility = View.GONE
            mLoader.visibility = View.VISIBLE
            swipeRefreshLayout.isRefreshing = false

        } else if (page == 5) {
            showRateDialog()
        }

        val service = ServiceGenerator.createService(AppNetworkService::class.java)
        // Shared defaults: 20 items per page, light detail, English, and the "manchester united"
        // tag when none was given.
        val params: HashMap<String, String> = HashMap()
        params["t"] = "list"
        params["tag"] = if (tag.isEmpty()) "manchester united" else tag
        params["p"] = page.toString()
        params["l"] = "20"
        params["dt"] = "light"
        params["c"] = categories
        params["sc"] = subcategory
        params["r"] = "en"

        // Each news type overrides the shared defaults set above. ARCHIVE and COMMENTED
        // ask for up to 100 items, chosen by the stored id list.
        when (newsType) {
            NOTIFICATIONS -> params["nt"] = "notifications"
            TRENDING -> {
                params["nt"] = "trending"
                params["period"] = "48"
                params["c"] = categories.replace("", "")
                params["l"] = "40"
            }
            ARCHIVE -> {
                params["l"] = "100"
                params["ids"] = SettingsManager.getMyArchiveString(mApp)
            }
            COMMENTED -> {
                params["l"] = "100"
                params["ids"] = SettingsManager.getMyCommentsString(mApp)
            }
            VIDEOS -> {
                params["dt"] = "full"
                params["nt"] = "video"
            }
            else -> {
                // DIGESTED swaps the tag for the stored digested-tag string.
                if (newsType == DIGESTED) {
                    params["tag"] = SettingsManager.getDigestedTagsString(mApp)
                } else if (newsType == BONUS) {
                    // BONUS sends its tag twice, separated by a comma.
                    params["tag"] = "$tag,$tag"
                }
                // The user's own sources only narrow tag-based lists
                if (newsType != TOPIC && mApp.isCustomSources) {
                    params["s"] = SettingsManager.getMySourcesString(mApp)
                }
            }
        }
        Utils.clearParams(params)

        // The call is asynchronous; Retrofit on Android runs these callbacks on the main thread,
        // so the views are updated directly.
        service.fetchNews(params).enqueue(object : Callback<Data?> {
            override fun onResponse(call: Call<Data?>, response: Response<Data?>) {
                try {
                    val body = response.body()
                    if (response.isSuccessful) {
                        val settings = body?.settings
                        // A disabled settings block shows its own message and stops here, so page
                        // is not advanced.
                        if (settings != null && !settings.enabled) {
                            showErrorMessage(settings)
                            return
                        }
                        mApp.setApiSettings(settings)
                        // A missing body, news list or bonusList2 throws at the !! operators; the
                        // catch below routes that to onFailure like a network error.
                        val fetchedNews = body!!.newsList
                        // For VIDEOS the LinkedHashSet drops items equal to earlier ones while
                        // keeping order. loadedNews still receives the full fetchedNews list.
                        val list = if (newsType == VIDEOS) LinkedHashSet(fetchedNews!!) else fetchedNews!!
                        newsList.addAll(list)
                        // Load-more stays on only when results is between 1 and 20: 15 keeps it
                        // on, while 0 or 25 turns it off.
                        adapter?.mMoreNewsAvailable = body.results in 1..20
                        adapter?.notifyDataSetChanged()
                        if (newsType != BONUS) {
                            // BONUS tag tabs are kept out of the app-wide loaded list. All
                            // other types add their items to it.
                            mApp.loadedNews.addAll(fetchedNews)
                        }
                        mApp.bonusVideos.addAll(body.bonusList2!!)

                        // Only the first page of the "manchester united" tag caches itself and
                        // applies the server's sources, popular tags and website settings.
                        if (page == 1) {
                            if (isManUtdTag) {
                                if (fetchedNews.isNotEmpty()) {
                                    SettingsManager.setLatestNews(mApp, Utils.getGSON().toJson(fetchedNews))
                                    adapter?.initPlaceholders()
                                }

                                val sources = settings?.sourcesJson
                                if (sources != null && sources.isNotEmpty()) {
                                    // setSourcesJson's boolean picks between announcing new
                                    // sources with a re-init and re-checking the user's chosen
                                    // sources.
                                    if (SettingsManager.setSourcesJson(mApp, sources)) {
                                        showNewSourcesDialog()
                                        mApp.initSources()
                                    } else {
                                        mApp.checkMySources()
                                    }
                                }

                                val popularTags = settings?.popularTags
                                if (popularTags != null && popularTags.isNotEmpty()) {
                                    SettingsManager.setPopularTags(mApp, popularTags)
                                }

                                val website = settings?.website
                                if (website != null) SettingsManager.setWebsite(mApp, website)

                                checkForUpdate()
                            }

                            // An empty first page shows the no-news message and leaves the list
                            // hidden; otherwise the list is revealed.
                            if (newsList.isEmpty()) {
                                mScreenMessage.text = getString(R.string.message_no_news_found)
                                mScreenMessage.visibility = View.VISIBLE
                            } else {
                                recyclerView.visibility = View.VISIBLE
                            }
                            mLoader.visibility = View.GONE
                        }
                        swipeRefreshLayout.isRefreshing = false
                        // Advancing after the views are updated means the next onLoadMore requests
                        // the following page.
                        page++

                    } else {
                        // A non-success HTTP status is turned into an exception naming the request
                        // URL, so both failure kinds take one path.
                        val message = TAG + ".fetchNews() " + call.request().url + "}"
                        onFailure(call, Exception(message))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            // Only a first-page failure changes the screen; a failed later page just stops the
            // spinner and keeps the items already shown.
            override fun onFailure(call: Call<Data?>, t: Throwable) {
                mLoader.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
                if (isLive() && page == 1) {
                    if (isManUtdTag) {
                        // Fall back to the last cached first page
                        try {
                            val newsJson = SettingsManager.getLatestNews(mApp)
                            if (!TextUtils.isEmpty(newsJson)) {
                                val type = object : TypeToken<List<News?>?>() {}.type
                                val newsList = Utils.getGSON().fromJson<ArrayList<News>>(newsJson, type)
                                if (newsList.isNotEmpty()) {
                                    mApp.loadedNews.addAll(newsList)
                                    this@NewsFragment.newsList.addAll(newsList)
                                    // Load-more is turned off for cached items, and page stays 1,
                                    // so the next fetch asks for the first page again.
                                    adapter?.mMoreNewsAvailable = false
                                    adapter?.notifyDataSetChanged()
                                    recyclerView.visibility = View.VISIBLE

                                    DeviceInfo.isNetworkAvailable(requireContext())

                                } else {
                                    showErrorMessage(null)
                                }
                            } else {
                                showErrorMessage(null)
                            }

                        } catch (e: Exception) {
                            showErrorMessage(null)
                            FirebaseCrashlytics.getInstance().recordException(e)
                            e.printStackTrace()
                        }
                    } else {
                        showErrorMessage(null)
                    }
                }
                // Every failure, including one handled by the cached fallback, is recorded to
                // Crashlytics.
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }
        })
    }

    /**
     * Shows nothing unless the app flag allows it and the app is not marked rated. The flag is
     * cleared first, so the dialog appears at most once until something sets it again.
     */
    fun showRateDialog() {
        if (!isLive() || !mApp.showRateDialog || SettingsManager.isRated(mApp)) return
        mApp.showRateDialog = false
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(getString(R.string.rate_app_dialog_title).uppercase(Locale.ROOT))
        builder.setMessage(getString(R.string.rate_app_dialog_message, getString(R.string.app_name_full)))
        builder.setPositiveButton(getString(R.string.rate_app_dialog_positive_btn)) { dialog: DialogInterface?, which: Int -> openPlayStoreRating() }
        builder.setNegativeButton(getString(R.string.rate_app_dialog_negative_btn), null)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()

        // The dialog's title, message and buttons are looked up after show(), because AlertDialog
        // builds its content views when shown. Before that these lookups would return null.
        val textView = dialog.window!!.findViewById<TextView>(android.R.id.message)
        val titleView = dialog.window!!.findViewById<TextView>(R.id.alertTitle)
        val button1 = dialog.window!!.findViewById<Button>(android.R.id.button1)
        val button2 = dialog.window!!.findViewById<Button>(android.R.id.button2)
        val button3 = dialog.window!!.findViewById<Button>(android.R.id.button3)
        button1.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        button2.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        button3.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        titleView.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
        textView.typeface = Utils.getTypeface(requireActivity(), "typeface_regular")
        button1.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
        button2.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
        button3.typeface = Utils.getTypeface(requireActivity(), "typeface_bold")
        textView.textSize = 20f
        button1.textSize = 16f
        button2.textSize = 16f
        button3.textSize = 16f
    }

    /**
     * The app is marked rated only when the network is available and starting the viewer does not
     * throw. Otherwise it shows the same no-browser toast as onClick.
     */
    private fun openPlayStoreRating() {
        try {
            if (DeviceInfo.isNetworkAvailable(requireContext())) {
                startActivity(Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.manunited")))
                SettingsManager.setRated(requireActivity())
            }
        } catch (e: Throwable) {
            Toast.makeText(requireContext(), R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }
}
