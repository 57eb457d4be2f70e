/*
 * Shows a list of comments in a RecyclerView, inflating one item_comment row per position into a
 * CommentHolder. Liked and disliked comment ids, the font scale and the display mode are read from
 * the app's settings when the adapter is built, and they decide the icons, text sizes and line
 * limits. Row clicks go to an optional OnCommentClickListener. Like and dislike taps also update
 * the counts in the row and in the Comment right away. Binding a row near the end of the list asks
 * an optional OnLoadMoreListener for the next page.
 */
package com.zalroria.manunited.services

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalroria.manunited.App
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.Comment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.ArrayList
import java.util.HashSet

/**
 * A null comment list is treated as empty. getItemCount then returns 0, so nothing is ever bound.
 */
class CommentsAdapter(private val mApp: App, private val mComments: ArrayList<Comment>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Multiplier for text sizes, applied only in onCreateViewHolder. A new value affects only
     * holders created after it is set, and 1f means no scaling.
     */
    var fontSize: Float = SettingsManager.getFontSize(mApp)
    /**
     * These hold comment ids as strings and are matched with comment.id.toString(). The adapter
     * only reads the two sets; a tap changes the views and the Comment's counts but not the sets.
     */
    var mLikedComments: HashSet<String> = SettingsManager.getLikedComments(mApp)
    var mDislikedComments: HashSet<String> = SettingsManager.getDislikedComments(mApp)
    private val mLayoutInflater: LayoutInflater = mApp.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Gates the load-more request at the end of onBindViewHolder; the owner clears it when no more
     * pages exist.
     */
    var mMoreCommentsAvailable = true
    /**
     * When true, rows show topic headers and the marker, and messages are capped at 8 lines. It is
     * read at holder creation as well as at bind, so it must be set before rows are created.
     */
    var mAllComments = true
    var mOnLoadMoreListener: OnLoadMoreListener? = null
    var mOnCommentClickListener: OnCommentClickListener? = null
    var mLargeScreen: Boolean = false

    /**
     * Called from onBindViewHolder when the bound position reaches the load-more threshold.
     */
    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * Each callback gets the Comment or news fields captured when the row was last bound.
     */
    interface OnCommentClickListener {
        fun onCommentReplyClick(comment: Comment?)
        fun onCommentFlagClick(comment: Comment)
        fun onCommentLikeClick(comment: Comment)
        fun onCommentDislikeClick(comment: Comment)
        fun onCommentTitleClick(newsId: Long)
        fun onCommentClick(newsId: Long, title: String)
        fun onCommentDelete(comment: Comment)
    }

    /**
     * Sets every view state on each bind, in both branches, so a recycled holder keeps nothing
     * from an earlier comment.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val commentHolder = holder as CommentHolder
        val comment = mComments?.get(position)
        if (comment != null) {
            // A topic header is shown only when the topic differs from the previous item. For
            // topics A, A, B, positions 0 and 2 show a header and position 1 hides it.
            if (mAllComments) {
                if (position > 0) {
                    if (comment.topic == mComments?.get(position - 1)!!.topic) {
                        commentHolder.mNewsTitle.visibility = View.GONE
                    } else {
                        commentHolder.mNewsTitle.text = comment.topic
                        commentHolder.mNewsTitle.visibility = View.VISIBLE
                    }
                } else {
                    commentHolder.mNewsTitle.text = comment.topic
                    commentHolder.mNewsTitle.visibility = View.VISIBLE
                }
            }
            commentHolder.mUsername.text = comment.username
            commentHolder.mMessage.text = comment.message
            commentHolder.mTimestamp.text = Utils.formatTime(mApp, comment.timestamp)
            commentHolder.mCommentLike.text = comment.likesCount.toString()
            commentHolder.mCommentDislike.text = comment.dislikesCount.toString()
            // The current user's own comments get the black_smooth count colour and no flag or
            // reply actions.
            if (isCurrentUser(comment.userId)) {
                commentHolder.mCommentLike.setTextColor(ContextCompat.getColor(mApp, R.color.black_smooth))
                commentHolder.mCommentDislike.setTextColor(ContextCompat.getColor(mApp, R.color.black_smooth))
                commentHolder.mCommentFlag.visibility = View.GONE
                commentHolder.mCommentReply.visibility = View.GONE
            } else {
                commentHolder.mCommentLike.setTextColor(ContextCompat.getColor(mApp, R.color.main_color))
                commentHolder.mCommentDislike.setTextColor(ContextCompat.getColor(mApp, R.color.main_color))
                commentHolder.mCommentFlag.visibility = View.VISIBLE
                commentHolder.mCommentReply.visibility = View.VISIBLE
            }
            // Liked takes precedence over disliked. Disabled icons appear only for the user's own
            // comments that are in neither set.
            if (mLikedComments.contains(comment.id.toString())) {
                commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0)
                commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike, 0, 0, 0)
            } else if (mDislikedComments.contains(comment.id.toString())) {
                commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0)
                commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disliked, 0, 0, 0)
            } else {
                if (isCurrentUser(comment.userId)) {
                    commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like_disabled, 0, 0, 0)
                    commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike_disabled, 0, 0, 0)
                } else {
                    commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0)
                    commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike, 0, 0, 0)
                }
            }
            // Listeners close over this bind's comment and holder; rebinding replaces them.
            commentHolder.mNewsTitle.setOnClickListener { view: View ->
                mOnCommentClickListener?.onCommentTitleClick(comment.newsId)
            }
            commentHolder.mMessage.setOnClickListener { view: View ->
                mOnCommentClickListener?.onCommentClick(comment.newsId, comment.topic)
            }
            commentHolder.mCommentReply.setOnClickListener { view: View -> mOnCommentClickListener?.onCommentReplyClick(comment) }
            commentHolder.mCommentFlag.setOnClickListener { view: View -> mOnCommentClickListener?.onCommentFlagClick(comment) }
            // Ignored for the user's own comments and for comments already in the liked set.
            // Otherwise the listener is told first, and then the row updates locally without
            // waiting for a reply.
            commentHolder.mCommentLike.setOnClickListener { view: View ->
                if (isCurrentUser(comment.userId)) return@setOnClickListener
                if (mLikedComments.contains(comment.id.toString())) return@setOnClickListener
                mOnCommentClickListener?.onCommentLikeClick(comment)
                commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0)
                commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dislike, 0, 0, 0)
                try {
                    // Counts are parsed back from the visible text, not taken from the Comment.
                    // Non-numeric text throws, and the exception is recorded with Crashlytics
                    // after the icons have already switched.
                    var likes = commentHolder.mCommentLike.text.toString().toInt()
                    var dislikes = commentHolder.mCommentDislike.text.toString().toInt()
                    commentHolder.mCommentLike.text = (++likes).toString()
                    // The dislike count drops only if this comment was in the disliked set, and it
                    // stops at 0. For example, showing 3 likes and 2 dislikes on a disliked
                    // comment gives 4 and 1.
                    if (mDislikedComments.contains(comment.id.toString())) {
                        commentHolder.mCommentDislike.text = if (--dislikes > 0) dislikes.toString() else "0"
                    }
                    // Copying the shown counts into the Comment keeps them after the row is
                    // rebound.
                    comment.likesCount = commentHolder.mCommentLike.text.toString().toInt()
                    comment.dislikesCount = commentHolder.mCommentDislike.text.toString().toInt()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
            // Mirror of the like handler. A liked comment's like count drops by one, not below 0;
            // for example, 5 likes and 1 dislike become 4 and 2.
            commentHolder.mCommentDislike.setOnClickListener { view: View ->
                if (isCurrentUser(comment.userId)) return@setOnClickListener
                if (mDislikedComments.contains(comment.id.toString())) return@setOnClickListener
                mOnCommentClickListener?.onCommentDislikeClick(comment)
                commentHolder.mCommentLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0)
                commentHolder.mCommentDislike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_disliked, 0, 0, 0)
                try {
                    var likes = commentHolder.mCommentLike.text.toString().toInt()
                    var dislikes = commentHolder.mCommentDislike.text.toString().toInt()
                    commentHolder.mCommentDislike.text = (++dislikes).toString()
                    if (mLikedComments.contains(comment.id.toString())) {
                        commentHolder.mCommentLike.text = if (--likes > 0) likes.toString() else "0"
                    }
                    comment.likesCount = commentHolder.mCommentLike.text.toString().toInt()
                    comment.dislikesCount = commentHolder.mCommentDislike.text.toString().toInt()
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            }
        }
        // Ask for more comments once the bound position is LIMIT / 2 items from the end
        if (mMoreCommentsAvailable && position == itemCount - LIMIT / 2) {
            // With LIMIT 50 and 80 comments, this fires when position 55 is bound; with 25
            // comments it fires at position 0. Under 25 items the target is negative and it never
            // fires. Because the check is equality, rebinding that position fires it again.
            mOnLoadMoreListener?.onLoadMore()
        }
    }

    /**
     * Layout settings are fixed here once per holder. Since each position has its own view type,
     * this runs for every distinct position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = mLayoutInflater.inflate(R.layout.item_comment, parent, false)
        val commentHolder = CommentHolder(view)
        // The else branch leaves the title and marker at their layout visibility and only removes
        // the line cap.
        if (mAllComments) {
            commentHolder.mNewsTitle.visibility = View.VISIBLE
            commentHolder.mCommentMarker.visibility = View.VISIBLE
            commentHolder.mMessage.maxLines = 8
        } else {
            commentHolder.mMessage.maxLines = Int.MAX_VALUE
        }
        if (fontSize != 1f) {
            // textSize is read in pixels and set in sp, so it is converted first; for example,
            // 16sp with fontSize 1.25 becomes 20sp. Scaling happens only at creation, so recycled
            // holders are not scaled twice.
            commentHolder.mNewsTitle.textSize = Utils.pxToSp(mApp, commentHolder.mNewsTitle.textSize) * fontSize
            commentHolder.mUsername.textSize = Utils.pxToSp(mApp, commentHolder.mUsername.textSize) * fontSize
            commentHolder.mMessage.textSize = Utils.pxToSp(mApp, commentHolder.mMessage.textSize) * fontSize
            commentHolder.mTimestamp.textSize = Utils.pxToSp(mApp, commentHolder.mTimestamp.textSize) * fontSize
            commentHolder.mCommentReply.textSize = Utils.pxToSp(mApp, commentHolder.mCommentReply.textSize) * fontSize
            commentHolder.mCommentFlag.textSize = Utils.pxToSp(mApp, commentHolder.mCommentFlag.textSize) * fontSize
            commentHolder.mCommentLike.textSize = Utils.pxToSp(mApp, commentHolder.mCommentLike.textSize) * fontSize
            commentHolder.mCommentDislike.textSize = Utils.pxToSp(mApp, commentHolder.mCommentDislike.textSize) * fontSize
        }
        return commentHolder
    }

    /**
     * Falls back to 0 when no list was given.
     */
    override fun getItemCount(): Int {
        return mComments?.size ?: 0
    }

    /**
     * Returning the position makes every row its own view type, so RecyclerView reuses a holder
     * only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Uses Kotlin equality, so a null userId matches only when Utils.getUserId also returns null.
     */
    fun isCurrentUser(userId: String?): Boolean {
        return userId == Utils.getUserId(mApp)
    }

    /**
     * Looks up the row's views once by id; a missing id in item_comment throws when the non-null
     * property is initialised.
     */
    class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mCardView: CardView = itemView.findViewById(R.id.comment_card_view)
        var mNewsTitle: AppCompatTextView = itemView.findViewById(R.id.comment_news_title)
        var mCommentMarker: FrameLayout = itemView.findViewById(R.id.comment_marker)
        var mCommentReply: AppCompatTextView = itemView.findViewById(R.id.comment_reply)
        var mCommentFlag: AppCompatTextView = itemView.findViewById(R.id.comment_flag)
        var mCommentLike: AppCompatTextView = itemView.findViewById(R.id.comment_like)
        var mCommentDislike: AppCompatTextView = itemView.findViewById(R.id.comment_dislike)
        val mUsername: AppCompatTextView = itemView.findViewById(R.id.comment_username_text)
        val mMessage: AppCompatTextView = itemView.findViewById(R.id.comment_message_text)
        val mTimestamp: AppCompatTextView = itemView.findViewById(R.id.comment_timestamp_text)
    }

    companion object {
        val TAG: String = CommentsAdapter::class.java.simpleName
        /**
         * Page size; half of it sets how far from the end the load-more request fires.
         */
        const val LIMIT = 50
    }
}
