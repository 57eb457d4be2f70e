/*
 * Adapts a list of News items for a RecyclerView, mixing regular articles, video items and ad
 * slots in one list. Because getItemViewType returns the position itself, onCreateViewHolder reads
 * the item at that index to choose a layout, apply the font scale and start ad loading, while
 * onBindViewHolder fills article and video content and requests more data near the end.
 * initPlaceholders inserts ad placeholders and video items at fixed indices into newsList, which
 * is the caller's own list object, so it must run after mShowAds and mShowVideos are set and
 * before the list is shown.
 */
package com.zalroria.manunited.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalroria.manunited.App
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.News
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Callback

class NewsAdapter(mApp: App, newsList: ArrayList<News>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private lateinit var app: App
    private lateinit var newsList: ArrayList<News>

    private var layoutInflater: LayoutInflater? = null
    /**
     * Text scale factor read once at construction; 1f leaves the inflated sizes unchanged.
     */
    var fontSize: Float

    var mOnNewsClickListener: OnNewsClickListener? = null
    var mOnLoadMoreListener: OnLoadMoreListener? = null

    /**
     * While false, onBindViewHolder never calls mOnLoadMoreListener.
     */
    var mMoreNewsAvailable = true
    var mLargeScreen = false
    var mCustomList = false
    var mVideosList = false

    /**
     * Both flags are read only by initPlaceholders, so changing them later does not alter a list
     * already filled.
     */
    var mShowAds = false
    var mShowVideos = false

    init {
        app = mApp
        this.newsList = newsList

        layoutInflater = app.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        fontSize = SettingsManager.getFontSize(app)
    }

    /**
     * Since each position has its own view type, RecyclerView only reuses a holder for the same
     * position, so viewType can index newsList directly and each ad slot loads its ad once per
     * holder creation.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val item = newsList[viewType]
        val holder: RecyclerView.ViewHolder

        if (isVideoItem(item)) {
            val view = layoutInflater!!.inflate(R.layout.item_video_bonus, parent, false)
            val videoHolder = VideoHolder(view)
            holder = videoHolder
            // The current pixel size goes through Utils.pxToSp and is multiplied by fontSize; the
            // textSize setter takes sp, so a 16sp title at 1.2 becomes 19.2sp.
            if (fontSize != 1f) videoHolder.mTitle.textSize = Utils.pxToSp(app, videoHolder.mTitle.textSize) * fontSize

        } else {
            var listHolder: NewsHolder
            if (isAdItem(item)) {
                if (app.shouldLoadNativeAds()) {
                    // && binds tighter than ||, so the regular layout is used when the slot's
                    // index in AD_POSITIONS is even and the font is below huge, or on large
                    // screens, or in custom lists. Position 2 (index 0) gets regular, 6 (index 1)
                    // headline; a position not in AD_POSITIONS gives -1, and -1 % 2 is -1, so it
                    // gets headline.
                    listHolder = if (AD_POSITIONS.indexOf(viewType) % 2 == 0 && fontSize < Utils.FONT_SIZE_HUGE || mLargeScreen || mCustomList) {
                        val v = layoutInflater!!.inflate(R.layout.item_news_regular_ad, parent, false)
                        NewsHolder(v)
                    } else {
                        val v = layoutInflater!!.inflate(R.layout.item_news_headline_ad, parent, false)
                        NewsHolder(v)
                    }
                    // The native request starts as soon as the holder exists; bindNativeAd fills
                    // it later from the loader callback.
                    loadNativeAd(listHolder, viewType)

                } else {
                    // Banner slots reuse the regular ad layout; bindBannerAd hides its news
                    // content and places an AdView on the card.
                    val v = layoutInflater!!.inflate(R.layout.item_news_regular_ad, parent, false)
                    listHolder = NewsHolder(v)
                    bindBannerAd(listHolder, viewType)
                }
                holder = listHolder
            } else if (mVideosList) {
                val v = layoutInflater!!.inflate(R.layout.item_news_video, parent, false)
                listHolder = NewsHolder(v)
                holder = listHolder
            } else if (isHighlighted(viewType)) {
                if (mCustomList) {
                    val v = layoutInflater!!.inflate(R.layout.item_news_regular, parent, false)
                    listHolder = NewsHolder(v)
                } else {
                    val v = layoutInflater!!.inflate(R.layout.item_news_headline, parent, false)
                    listHolder = NewsHolder(v)
                }
                holder = listHolder
            } else {
                val v = layoutInflater!!.inflate(R.layout.item_news_regular, parent, false)
                listHolder = NewsHolder(v)
                holder = listHolder
            }

            // Applies to ad holders too, before any ad text arrives, so ad copy shares the chosen
            // scale.
            if (fontSize != 1f) {
                listHolder.mSource.textSize = Utils.pxToSp(app, listHolder.mSource.textSize) * fontSize
                listHolder.mTitle.textSize = Utils.pxToSp(app, listHolder.mTitle.textSize) * fontSize
                listHolder.mTime.textSize = Utils.pxToSp(app, listHolder.mTime.textSize) * fontSize
                listHolder.mComments.textSize = Utils.pxToSp(app, listHolder.mComments.textSize) * fontSize
            }
        }
        return holder
    }

    override fun onBindViewHolder(tempHolder: RecyclerView.ViewHolder, position: Int) {
        val item = newsList[position]

        // Ad items get no binding here; their content is set only by the ad loading paths started
        // in onCreateViewHolder.
        if (!isAdItem(item)) {
            if (isVideoItem(item)) {
                val holder = tempHolder as VideoHolder
                holder.mTitle.text = item.title

                val hasImage = item.image.isNotEmpty() && !item.isImagePlaceholder()
                if (hasImage) Utils.loadImageUrl(Utils.prepareImage(item.image, Utils.MEDIUM_IMAGE), holder.mImage, false, object : Callback {
                    override fun onSuccess() {
                    }

                    override fun onError(e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }
                })
                else {
                    holder.mImage.visibility = View.GONE
                    // Without an image the title may use as many lines as it needs.
                    holder.mTitle.maxLines = Int.MAX_VALUE
                }
                holder.mCardView.setOnClickListener { mOnNewsClickListener?.onClick(item) }

            } else {
                val holder = tempHolder as NewsHolder
                holder.mTitle.text = item.title
                // Articles must carry a date; the !! throws on a null date.
                holder.mTime.text = Utils.formatTime(app, item.date!!.time)

                // The source row appears only when app.isGreen is set and the list is not a videos
                // list.
                if (app.isGreen && !mVideosList) {
                    Utils.loadImageUrl(app.getSourceIcon(item.source), holder.mSourceIcon, false, null)
                    holder.mSource.text = app.getDisplaySource(item.source)
                    holder.mSourceLayout.visibility = View.VISIBLE
                } else holder.mSourceLayout.visibility = View.GONE

                if (!mVideosList) {
                    // The photo badge shows for either a positive image count or attached
                    // snippets.
                    holder.mPhotoIcon.visibility = if (item.iCount > 0 || item.hasSnippets) View.VISIBLE else View.GONE
                    holder.mVideoIcon.visibility = if (item.vCount > 0) View.VISIBLE else View.GONE
                }

                if (!mVideosList && app.shouldLoadComments() && item.scCount > 0) {
                    holder.mComments.text = app.getString(R.string.label_comments_count, item.scCount.toString())
                    holder.mComments.visibility = View.VISIBLE
                } else holder.mComments.visibility = View.GONE

                val hasImage = item.image.isNotEmpty() && !item.isImagePlaceholder()
                // hasImage is required; then any one of: videos list, large screen, highlighted
                // position, small font, or a title under 120 characters at the default font. A
                // 130‑character title at position 5 at the default font, on a normal screen, not
                // highlighted, gets no image.
                val canDisplayImage = (hasImage
                        && (mVideosList || mLargeScreen || isHighlighted(position) || fontSize == Utils.FONT_SIZE_SMALL || item.title.length < 120 && fontSize == Utils.FONT_SIZE_DEFAULT))
                if (canDisplayImage) {
                    Utils.loadImageUrl(Utils.prepareImage(item.image, Utils.MEDIUM_IMAGE), holder.mImage, false, object : Callback {
                        override fun onSuccess() {
                        }

                        override fun onError(e: Exception) {
                            // On a failed load the image card is hidden after the fact and the
                            // title expands, matching the no‑image layout.
                            holder.mImageCardView.visibility = View.GONE
                            holder.mTitle.maxLines = Int.MAX_VALUE
                            FirebaseCrashlytics.getInstance().recordException(e)
                            e.printStackTrace()
                        }
                    })
                } else {
                    holder.mImageCardView.visibility = View.GONE
                    holder.mTitle.maxLines = Int.MAX_VALUE
                }
                holder.mCardView.setOnClickListener { mOnNewsClickListener?.onClick(item) }
            }
        }

        // Ten items before the end, or the last item for short lists: 25 items trigger at position
        // 15, 7 items at position 6.
        val loadMorePosition = if (itemCount < 10) itemCount - 1 else itemCount - 10
        if (mMoreNewsAvailable && position == loadMorePosition && mOnLoadMoreListener != null) mOnLoadMoreListener!!.onLoadMore()
    }

    /**
     * Maps an ad slot position to its unit id, native or banner per app.shouldLoadNativeAds;
     * positions past the fourth slot reuse the fourth slot's ids.
     */
    private fun getAdUnitId(position: Int): String {
        return when (position) {
            AD_POSITIONS[0] -> if (app.shouldLoadNativeAds()) app.getString(R.string.native_news_list_1) else app.getString(R.string.banner_news_list_1)
            AD_POSITIONS[1] -> if (app.shouldLoadNativeAds()) app.getString(R.string.native_news_list_2) else app.getString(R.string.banner_news_list_2)
            AD_POSITIONS[2] -> if (app.shouldLoadNativeAds()) app.getString(R.string.native_news_list_3) else app.getString(R.string.banner_news_list_3)
            AD_POSITIONS[3] -> if (app.shouldLoadNativeAds()) app.getString(R.string.native_news_list_4) else app.getString(R.string.banner_news_list_4)
            else -> if (app.shouldLoadNativeAds()) app.getString(R.string.native_news_list_4) else app.getString(R.string.banner_news_list_4)
        }
    }

    /**
     * Every position is its own view type, which is what lets onCreateViewHolder use viewType as a
     * list index.
     */
    override fun getItemViewType(position: Int): Int {
        return position // make any item unique
    }

    /**
     * Positions 0, 4, 8 and so on are always highlighted; from position 2 on, an item with a real
     * image that is recommended or has digest level above 1 is too. Position 1 is never
     * highlighted by the second rule. Positions count inserted placeholders.
     */
    private fun isHighlighted(position: Int): Boolean {
        val item = newsList[position]
        return position % 4 == 0 || position > 1 && !item.isImagePlaceholder() && (item.recommended == true || item.appDigestLevel > 1)
    }

    private fun isVideoItem(item: News): Boolean {
        return item.isVideo
    }

    private fun isAdItem(item: News): Boolean {
        return item.isAd
    }

    override fun getItemCount(): Int {
        return newsList.size
    }

    /**
     * Ad layouts are bound through this holder as well, so every layout it wraps must contain all
     * these ids; a missing one fails at construction.
     */
    class NewsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCardView: CardView = itemView.findViewById(R.id.news_card_view)
        var mLayout: RelativeLayout = itemView.findViewById(R.id.news_layout)
        var mImageCardView: CardView = itemView.findViewById(R.id.news_image_card)
        var mTitle: AppCompatTextView = itemView.findViewById(R.id.news_title)
        var mImage: AppCompatImageView = itemView.findViewById(R.id.news_image)
        var mSourceLayout: RelativeLayout = itemView.findViewById(R.id.news_source_layout)
        var mSource: AppCompatTextView = itemView.findViewById(R.id.news_source)
        var mSourceIcon: AppCompatImageView = itemView.findViewById(R.id.news_source_icon)
        var mTime: AppCompatTextView = itemView.findViewById(R.id.news_time)
        var mPhotoIcon: AppCompatImageView = itemView.findViewById(R.id.news_photo)
        var mVideoIcon: AppCompatImageView = itemView.findViewById(R.id.news_video)
        var mComments: AppCompatTextView = itemView.findViewById(R.id.news_comments)
    }

    class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCardView: CardView = itemView.findViewById(R.id.video_card)
        var mHeader: AppCompatTextView = itemView.findViewById(R.id.video_header)
        var mImage: AppCompatImageView = itemView.findViewById(R.id.video_image)
        var mTitle: AppCompatTextView = itemView.findViewById(R.id.video_title)
    }

    /**
     * Collects the slots into a map, sorts by position and inserts in ascending order, so each
     * earlier insert shifts the list exactly as the later target indices expect. The return inside
     * map exits the whole function at the first slot beyond the current size: 12 articles with ads
     * and videos get inserts at 2, 4, 6, 10 and 15 (size becoming 17), then 18 is skipped. Each
     * call inserts again.
     */
    fun initPlaceholders() {
        val placeholders = HashMap<Int, News>()
        // Each ad position gets its own new placeholder item.
        if (mShowAds) AD_POSITIONS.map { placeholders.put(it, News().setAdPlaceholder()) }

        // The slot's index (0 or 1) selects the video from app.getVideoNews; a null result leaves
        // that slot out.
        if (mShowVideos) VIDEO_POSITIONS.mapIndexed { index, position ->
            val video = app.getVideoNews(index)
            if (video != null) placeholders.put(position, video)
        }

        placeholders.toSortedMap().keys.map { if (newsList.size > it) newsList.add(it, placeholders[it]!!) else return }
    }

    /**
     * The item layout is shown on load and hidden on failure, so a failed slot occupies no visible
     * content.
     */
    private fun loadNativeAd(holder: NewsHolder, position: Int) {
        val builder = AdLoader.Builder(app, getAdUnitId(position)).forNativeAd { ad: NativeAd ->
            bindNativeAd(holder, ad)
        }.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(error: LoadAdError) {
                Utils.log(TAG, "onAdFailedToLoad: " + error.message)
                holder.mLayout.visibility = View.GONE
            }

            override fun onAdLoaded() {
                holder.mLayout.visibility = View.VISIBLE
            }
        })

        val adLoader = builder.build()
        adLoader.loadAd(Utils.getAdRequest())
    }

    /**
     * Reuses the article views as ad asset views: body in the title, headline in the time field,
     * icon in the source icon and call to action in the comments field. setNativeAd runs last,
     * after all asset views are registered and filled.
     */
    private fun bindNativeAd(holder: NewsHolder, ad: NativeAd) {
        val myAdView = holder.mCardView.findViewById<NativeAdView>(R.id.native_ad_view)
        val media = myAdView.findViewById<MediaView>(R.id.media_view)

        // Register the ad's asset views.
        myAdView.bodyView = holder.mTitle
        myAdView.headlineView = holder.mTime
        myAdView.iconView = holder.mSourceIcon
        myAdView.mediaView = media
        myAdView.callToActionView = holder.mComments

        if (ad.mediaContent != null) {
            val mediaContent = ad.mediaContent
            media.setMediaContent(mediaContent!!)
        }
        media.setImageScaleType(ImageView.ScaleType.CENTER_CROP)

        holder.mTitle.text = ad.body
        holder.mTime.text = ad.headline
        // Without an ad icon, the bundled ic_ad drawable is shown instead.
        if (ad.icon != null) Utils.loadImageUrl(ad.icon?.uri.toString(), holder.mSourceIcon, false, null)
        else Utils.loadImageResource(R.drawable.ic_ad, holder.mSourceIcon, null)

        holder.mComments.text = ad.callToAction

        myAdView.setNativeAd(ad)
    }

    /**
     * Creates a new medium rectangle AdView for the slot, centred and tinted, and adds it to the
     * card; hiding the news layout and removing elevation leaves only the banner visible.
     */
    private fun bindBannerAd(holder: NewsHolder, position: Int) {
        val adView = AdView(app)
        adView.adUnitId = getAdUnitId(position)
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE)

        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        adView.layoutParams = params
        adView.setBackgroundColor(ContextCompat.getColor(app, R.color.white_smooth))
        adView.loadAd(Utils.getAdRequest())

        holder.mLayout.visibility = View.GONE
        holder.mCardView.cardElevation = 0f
        holder.mCardView.addView(adView)
    }

    interface OnNewsClickListener {
        fun onClick(news: News)
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    companion object {
        const val LIMIT = 20
        val TAG: String = NewsAdapter::class.java.simpleName

        /**
         * Indices in the final list, after insertion; the order of this array also drives the
         * layout alternation and ad unit choice.
         */
        val AD_POSITIONS = intArrayOf(2, 6, 10, 15)
        val VIDEO_POSITIONS = intArrayOf(4, 18)
    }
}
