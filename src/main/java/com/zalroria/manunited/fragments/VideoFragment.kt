/*
 * Plays one video in a fragment, using either an ExoPlayer view or a WebView depending on the URL
 * text. newInstance stores the URL and a page position in the arguments. Position 0 starts loading
 * in onViewCreated; other positions wait for the first setUserVisibleHint(true). startLoading
 * passes direct stream and YouTube URLs straight to load, and sends any other URL to
 * resolveVideoUrl, whose service response is then passed to load. Whichever view becomes ready is
 * shown and the others are hidden, while showUnavailable replaces them all with a warning.
 */
package com.zalroria.manunited.fragments

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView

import com.zalroria.manunited.BaseFragment
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.DeviceInfo
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.services.AppNetworkService
import com.zalroria.manunited.services.ServiceGenerator
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ui.PlayerView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy
import java.util.HashMap

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class VideoFragment : BaseFragment() {
    private var webView: WebView? = null
    private var playerView: PlayerView? = null
    private var progressBar: ProgressBar? = null
    private var warningMessage: AppCompatTextView? = null
    /**
     * URL read from the arguments in onCreate; when it is empty, startLoading shows the warning.
     */
    private var videoUrl: String = "";
    /**
     * Accepts cookies only from the server that set them; load installs it as the JVM-wide default
     * handler before stream playback.
     */
    private val cookieManager: CookieManager = CookieManager()
    /**
     * Set by the first player error on a resolved URL; from then on resolveVideoUrl also sends a
     * "retry" parameter.
     */
    private var retried: Boolean = false
    /**
     * Once startLoading has run, visibility changes pause or resume playback instead of loading
     * again.
     */
    private var started = false
    /**
     * Lets onResume restart playback only after this fragment has gone through onPause.
     */
    private var wasPaused = false
    private var userVisible = false
    private var player: SimpleExoPlayer? = null
    /**
     * 0 means load as soon as the view exists; any other value defers loading until the page
     * becomes visible.
     */
    private var startPosition: Int = 0;

    init {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    fun load(url: String) {

        // Returns at once while isLive() is false, so neither view is touched.
        if (!isLive()) return

        ///// MP4 /////
        if (url.contains("mp4") || url.contains("m3u8")) {

            val cookieHandler: CookieHandler? = CookieHandler.getDefault()

            // Compares by reference, so repeated loads keep the same cookie store.
            if (cookieHandler !== cookieManager)
                CookieHandler.setDefault(cookieManager)

            // A new player is built on every call, so the one built before is released first.
            player?.release()
            player = SimpleExoPlayer.Builder(mApp).build()
            playerView?.player = player

            val mediaItem = MediaItem.fromUri(Uri.parse(url))


            player!!.setMediaItem(mediaItem)

            player!!.prepare()
            player!!.setPlayWhenReady(true)

            // On every state change the listener checks only for STATE_READY, and then swaps the
            // player in for the web view and spinner.
            player!!.addListener(object : Player.Listener {
                override fun onPlayerStateChanged(
                    playWhenReady: Boolean,
                    playbackState: Int
                ) {
                    if (playbackState == Player.STATE_READY) {
                        playerView?.visibility = View.VISIBLE
                        webView?.visibility = View.GONE
                        progressBar?.visibility = View.GONE
                    }
                }

                override fun onLoadingChanged(isLoading: Boolean) {}
                override fun onPositionDiscontinuity(reason: Int) {}
                override fun onTimelineChanged(
                    timeline: Timeline,
                    reason: Int
                ) {
                }

                // The check uses the fragment's videoUrl, not this call's url. If videoUrl was
                // itself a stream URL, nothing is left to try. Otherwise the stream came from
                // resolveVideoUrl: the first error resolves again with retry set, and later errors
                // load videoUrl, which takes the web branch.
                override fun onPlayerError(error: PlaybackException) {
                    if (videoUrl.contains("mp4") || videoUrl.contains("m3u8")) {
                        showUnavailable()
                    } else {
                        if (!retried) {
                            retried = true
                            resolveVideoUrl(videoUrl)
                        } else {
                            load(videoUrl)
                        }
                    }
                }

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {}
                override fun onRepeatModeChanged(repeatMode: Int) {}
                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {}
            })
        } else {
            ///// WEB /////

            webView?.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            webView?.webChromeClient = WebChromeClient()
            webView?.webViewClient = object : WebViewClient() {
                // Opens each navigation in this same WebView by loading it here and returning
                // true.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    view?.loadUrl(request?.url.toString())
                    return true
                }

                // Shows the page once it has loaded and hides the player and spinner.
                override fun onPageFinished(view: WebView, url: String) {
                    webView?.visibility = View.VISIBLE
                    playerView?.visibility = View.GONE
                    progressBar?.visibility = View.GONE
                }
            }

            // true also clears cached disk files, not just memory.
            webView?.clearCache(true)

            android.webkit.CookieManager.getInstance().setAcceptCookie(true)
            // Third-party cookies are turned on for this WebView.
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

            val webSettings = webView?.settings

            webSettings?.javaScriptEnabled = true
            webSettings?.defaultTextEncodingName = "utf-8"
            webSettings?.loadWithOverviewMode = true
            webSettings?.useWideViewPort = true
            @Suppress("DEPRECATION")
            webSettings?.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings?.cacheMode = WebSettings.LOAD_DEFAULT;
            webSettings?.domStorageEnabled = true
            webSettings?.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
            webSettings?.setEnableSmoothTransition(true)

            try {
                // A Dailymotion URL is not opened directly but wrapped in an iframe that fills the
                // whole page.
                if (url.contains("dailymotion")) {
                    val html: StringBuilder = StringBuilder()
                        .append("<!DOCTYPE html>")
                        .append("<html><body>")
                        .append(
                            java.lang.String.format(
                                "<iframe src=\"%s\" style=\"border: 0; position: absolute; top:0; left:0; right:0; bottom:0; width:100%%; height:100%%\"></iframe>",
                                url
                            )
                        )
                        .append("</body></html>")
                    // loadData gives the page no base URL; it carries only the iframe, in base64 so
                    // that its % signs and URL characters need no escaping.
                    webView?.loadData(Base64.encodeToString(html.toString().toByteArray(), Base64.NO_PADDING), "text/html", "base64")
                } else {
                    webView?.loadUrl(url)
                }
            }

            catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate $startPosition $userVisible $videoUrl");
        super.onCreate(savedInstanceState)
        // A missing URL becomes "" and a missing position becomes 0.
        if (arguments != null) {
            videoUrl = arguments?.getString(ARG_VIDEO_URL) ?: "";
            startPosition = arguments?.getInt(POSITION) ?: 0;
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Utils.log(TAG, "onCreateView $startPosition $userVisible $videoUrl");

        val view = inflater.inflate(R.layout.fragment_video, container, false)

        webView = view.findViewById(R.id.video_webview)
        playerView = view.findViewById(R.id.player_view)
        progressBar = view.findViewById(R.id.progress_bar)
        warningMessage = view.findViewById(R.id.warning_message)

        return view
    }

    override fun onDestroy() {
        Utils.log(TAG, "onDestroy() $startPosition $userVisible $videoUrl");
        // Releases the player and blanks the web page before the fragment goes away.
        stopPlayback()
        super.onDestroy()
    }

    override fun onPause() {
        Utils.log(TAG, "onPause() $startPosition $userVisible $videoUrl");
        super.onPause()
        pausePlayback()
        // Recorded after pausing so that the next onResume knows playback was stopped here.
        wasPaused = true
    }

    override fun onResume() {
        Utils.log(TAG, "onResume() $startPosition $userVisible $videoUrl");
        super.onResume()
        // Needs both flags: a page that isn't visible stays paused even after the fragment itself
        // resumes.
        if (wasPaused && userVisible)
            resumePlayback()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.log(TAG, "onViewCreated $startPosition $userVisible $videoUrl");
        super.onViewCreated(view, savedInstanceState)
        // The first page starts at once; later pages wait for setUserVisibleHint.
        if (isLive() && startPosition == 0)
            startLoading()
    }

    fun resolveVideoUrl(videoUrl: String) {

        if (!isLive()) return

        val service = ServiceGenerator.createService(AppNetworkService::class.java)

        val params: MutableMap<String, String> = HashMap()

        // The service gets the page URL under "url" and is expected to return a playable URL as a
        // plain string body.
        params["url"] = videoUrl
        // Added only after the first player error, so the service can tell a second attempt from
        // the first.
        if (retried)
            params["retry"] = retried.toString()

        // The callback runs later, and by then the fragment may be gone; load checks isLive()
        // again for this reason.
        service.fetchVideo(params).enqueue(object : Callback<String?> {

            override fun onResponse(
                call: Call<String?>,
                response: Response<String?>
            ) {
                try {
                    val body = response.body()
                    // A successful response with a null body throws at body!!, and the catch below
                    // sends it to onFailure.
                    if (response.isSuccessful)
                        load(body!!)
                    else
                        onFailure(
                            call,
                            Exception("$TAG.fetchVideo() ${call.request().url}}")
                        )
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            // Every failure path, including a non-2xx response, ends here and shows the warning.
            override fun onFailure(call: Call<String?>, t: Throwable) {
                showUnavailable()
                FirebaseCrashlytics.getInstance().recordException(t);
                t.printStackTrace()
            }
        })
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        Utils.log(TAG, "setUserVisibleHint $startPosition $userVisible $videoUrl $isVisibleToUser");
        super.setUserVisibleHint(isVisibleToUser)
        // The first time a page with a position above 0 becomes visible, it starts loading. After
        // that, visibility only pauses or resumes playback.
        if (isVisibleToUser && !started && startPosition > 0) {
            startLoading()
        } else if (started) {
            if (isVisibleToUser) resumePlayback()
            else pausePlayback()
        }
        // Updated last, so onResume sees the latest visibility.
        this.userVisible = isVisibleToUser
    }

    fun startLoading() {
        this.started = true
        // Marks the fragment as started even when it then shows the warning, so later visibility
        // changes won't retry.
        if (DeviceInfo.isNetworkAvailable(requireContext()) && videoUrl.isNotEmpty()) {
            // YouTube URLs contain neither stream marker, so load opens them in the web view
            // without going through the service.
            if (videoUrl.contains("youtube.com") || videoUrl.contains("mp4") || videoUrl.contains("m3u8"))
                load(videoUrl)
            else
                resolveVideoUrl(videoUrl)
        } else
            showUnavailable()
    }

    /**
     * Hides the spinner, player and web view, and shows the not-available text in their place.
     */
    fun showUnavailable() {
        warningMessage?.visibility = View.VISIBLE
        progressBar?.visibility = View.GONE
        playerView?.visibility = View.GONE
        webView?.visibility = View.GONE
        warningMessage?.text = mApp.getString(R.string.message_video_not_available)
    }

    /**
     * Pauses whichever view exists; a missing view is skipped by the null-safe calls.
     */
    fun pausePlayback() {
        webView?.onPause()
        player?.playWhenReady = false
    }

    fun resumePlayback() {
        webView?.onResume()
        player?.playWhenReady = true
    }

    fun stopPlayback() {
        // Loading about:blank unloads the page, which stops any media playing in it.
        webView?.loadUrl("about:blank")
        player?.release()
    }

    companion object {

        val TAG = VideoFragment::class.java.simpleName
        private const val ARG_VIDEO_URL = "video_url"

        const val POSITION = "position"

        @JvmStatic
        fun newInstance(video: String, position: Int): VideoFragment {
            val fragment = VideoFragment()
            val args = Bundle()
            args.putString(ARG_VIDEO_URL, video)
            args.putInt(POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }
}
