/*
 * Shows a paged list of comments, either for one news item when a nonzero id arrives in the
 * arguments, or as a feed across news filtered by tag, and lets the user reply, like, dislike,
 * report and delete comments. onCreate reads the id, onCreateView binds the views, and
 * onViewCreated builds the adapter around a list it shares with this fragment before starting the
 * first load. loadComments fetches one page through Retrofit, appends it to that shared list and
 * advances page, while onRefresh resets page to 1 and empties the list before loading again. The
 * adapter's click callbacks come back here, and each comment action sends its own network request.
 */
package com.zalroria.manunited.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.BaseFragment
import com.zalroria.manunited.R
import com.zalroria.manunited.activities.CommentsActivity
import com.zalroria.manunited.activities.NewsActivity
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.helpers.DeviceInfo
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.Comment
import com.zalroria.manunited.services.AppNetworkService
import com.zalroria.manunited.services.CommentsAdapter
import com.zalroria.manunited.services.ServiceGenerator
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Listens to its own adapter for comment clicks and load-more requests, and to the swipe layout
 * for pull-to-refresh, so every user action on the list ends up in one of the override methods
 * below.
 */
class CommentsFragment : BaseFragment(), CommentsAdapter.OnCommentClickListener, CommentsAdapter.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var fab: ExtendedFloatingActionButton
    private lateinit var headerLayout: RelativeLayout
    private lateinit var headerIcon: AppCompatImageView
    private lateinit var headerTitle: AppCompatTextView

    /**
     * Holds the same list instance the adapter reads from: loadComments appends to it, onRefresh
     * clears it, and it stays null until onViewCreated runs.
     */
    private var comments: ArrayList<Comment>? = null
    private var adapter: CommentsAdapter? = null
    /**
     * Zero means feed mode and a nonzero value means single-news mode; this choice decides the
     * header, the FAB, the request parameters, whether results are grouped and whether
     * onCommentClick opens anything.
     */
    private var newsId: Long = 0
    /**
     * Next page to request: it starts at 1, rises by one after each successful response and goes
     * back to 1 in onRefresh. For example, after two successful loads it is 3. In single-news mode
     * it is not sent to the server, but it still decides whether the loader and the first-page
     * error are shown.
     */
    private var page = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        mApp.logEvent(TAG)
        // A missing key makes getLong return 0, so a fragment built with the no-argument
        // newInstance() runs in feed mode.
        val bundle = arguments
        if (bundle != null) {
            newsId = bundle.getLong("single_news_id")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        Utils.log(TAG, "onCreateView")
        val rootView = inflater.inflate(R.layout.fragment_comments, container, false)
        recyclerView = rootView.findViewById(R.id.news_recycler_view)
        swipeRefreshLayout = rootView.findViewById(R.id.news_swipe_refresh_layout)
        // These three views go into fields of the base class, and they must be bound before
        // loadComments or the reload button touch them.
        mLoader = rootView.findViewById(R.id.loader)
        mScreenMessage = rootView.findViewById(R.id.screen_message)
        mReloadBtn = rootView.findViewById(R.id.reload_btn)
        fab = rootView.findViewById(R.id.fab)
        headerLayout = rootView.findViewById(R.id.header)
        headerTitle = rootView.findViewById(R.id.header_title)
        headerIcon = rootView.findViewById(R.id.header_icon)

        // In single-news mode the header is hidden; only the feed shows the comments icon and
        // title.
        if (newsId != 0L) {
            headerLayout.visibility = View.GONE
        } else {
            headerIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_comments))
            headerTitle.text = getString(R.string.label_comments).uppercase()
        }

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.log(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // Everything below, including the first load, runs only when isLive() returns true.
        if (isLive()) {
            comments = ArrayList()
            // The adapter gets the very list stored in comments, so anything added to comments
            // appears after notifyDataSetChanged without handing the adapter a new list.
            adapter = CommentsAdapter(mApp, comments!!).also {
                // The large-screen layout applies when DeviceInfo reports a display width of at
                // least 600.
                it.mLargeScreen = DeviceInfo.getDisplayWidth(requireActivity()) >= 600
                it.mOnCommentClickListener = this
                it.mOnLoadMoreListener = this
            }
            recyclerView.layoutManager = LinearLayoutManager(requireActivity())
            recyclerView.adapter = adapter
            swipeRefreshLayout.setOnRefreshListener(this)

            // Retries with the current page value, so after a failed first load it asks for page 1
            // again. The event that gets logged depends on whether the network was reachable at
            // the time of the tap.
            mReloadBtn.setOnClickListener {
                mApp.logEvent(TAG, getString(if (DeviceInfo.isNetworkAvailable(requireContext())) R.string.event_server_error_reload else R.string.event_no_internet_reload))
                mScreenMessage.visibility = View.GONE
                mReloadBtn.visibility = View.GONE
                loadComments()
            }

            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Any downward scroll shrinks the FAB; a dy of zero or less extends it again.
                    if (dy > 0) {
                        fab.shrink()
                    } else {
                        fab.extend()
                    }
                }
            })

            // In single-news mode the FAB opens the reply dialog with no comment, which posts a
            // new comment to this news id.
            if (newsId != 0L) {
                fab.setOnClickListener {
                    onCommentReplyClick(null)
                }
                adapter!!.mAllComments = false
            } else {
                // In feed mode the FAB appears only if at least one comment id has been saved,
                // which happens after a successful post in onCommentReplyClick.
                if (SettingsManager.getMyComments(requireContext()).isNotEmpty()) {
                    fab.text = getString(R.string.label_my_comments).uppercase()
                    fab.setOnClickListener {
                        // COMMENTED selects the list of the user's own comments; the same value
                        // is logged.
                        startActivity(Intent(activity, NewsListActivity::class.java).putExtra("news_type", COMMENTED))
                        mApp.logEvent(TAG, NewsListActivity.TAG, "13")
                    }
                } else {
                    fab.visibility = View.GONE
                }
            }

            // First load; page is 1 here, so the list is hidden and the loader shown until a
            // response arrives.
            loadComments()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onRefresh() {
        // page must be 1 before loadComments runs, because that value both selects the first page
        // and turns the loader back on.
        page = 1
        comments?.clear()
        // Reassigning the adapter and notifying after the clear empties the visible list before
        // the new first page arrives.
        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
        // The font size is read again here, so a changed setting takes effect on the next refresh.
        adapter?.fontSize = SettingsManager.getFontSize(requireContext())
        loadComments()
        // The swipe spinner is stopped at once, since loadComments shows its own loader for page
        // 1.
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Called by the adapter when more items are wanted; it loads whatever page is next.
     */
    override fun onLoadMore() {
        Utils.log(TAG, "onLoadMore")
        loadComments()
    }

    private fun loadComments() {
        if (!isLive()) return

        // Only the first page hides the list behind the loader; later pages are appended while the
        // list stays visible.
        if (page == 1) {
            recyclerView.visibility = View.GONE
            mLoader.visibility = View.VISIBLE
        }

        val networkService = ServiceGenerator.createService(AppNetworkService::class.java)
        val params: MutableMap<String, String> = HashMap()
        // Single-news mode sends only the id, with no paging. Feed mode sends a tag, the page and
        // a limit of 50. For example, a tab whose tag is "x" gives "manchester united,x", and with
        // no tab the tag is just "manchester united".
        if (newsId != 0L) {
            params["id"] = newsId.toString()
        } else {
            val tab = mApp.tabOption
            val tag = if (tab != null) "manchester united," + tab.tag else "manchester united"
            params["tag"] = tag
            params["p"] = page.toString()
            params["l"] = "50"
        }
        networkService.fetchComments(params).enqueue(object : Callback<ArrayList<Comment>> {
            override fun onFailure(call: Call<ArrayList<Comment>>, t: Throwable) {
                mLoader.visibility = View.GONE
                // A failure on the first page shows the error screen and reload button. A failure
                // on a later page only hides the loader and leaves the loaded comments in place.
                if (page == 1) showErrorMessage(null)
                FirebaseCrashlytics.getInstance().recordException(t)
                t.printStackTrace()
            }

            override fun onResponse(call: Call<ArrayList<Comment>>, response: Response<ArrayList<Comment>>) {
                try {
                    if (response.isSuccessful) {
                        // A successful response with a null body throws here, and the catch below
                        // sends that case to onFailure.
                        val downloadedComments = response.body()!!
                        if (downloadedComments.isNotEmpty()) {
                            // Example of the grouping below: comments whose news ids arrive as 5,
                            // 7, 5 come out as 5, 5, 7. Each group stays in the order it arrived
                            // in, and the groups follow the order in which each news id was first
                            // seen.
                            if (newsId == 0L) {
                                // group comments of the same news together, keeping first-seen order
                                val map: MutableMap<Long, MutableList<Comment>> = LinkedHashMap()
                                for (comment in downloadedComments) {
                                    if (!map.containsKey(comment.newsId)) {
                                        map[comment.newsId] = ArrayList()
                                    }
                                    map[comment.newsId]!!.add(comment)
                                }
                                // The downloaded list is rebuilt in place, so its size stays the
                                // same and the size check further down still works.
                                downloadedComments.clear()
                                for (key in map.keys) {
                                    val value: List<Comment> = map[key]!!
                                    downloadedComments.addAll(value)
                                }
                            }
                            comments?.addAll(downloadedComments)
                        }

                        // An empty page sets this to false and any non-empty page sets it to true.
                        adapter?.mMoreCommentsAvailable = downloadedComments.size > 0
                        adapter?.notifyDataSetChanged()

                        if (page == 1) {
                            recyclerView.visibility = View.VISIBLE
                            mLoader.visibility = View.GONE
                        }
                        // page advances even when the page came back empty.
                        page++
                    } else {
                        // A non-success HTTP status is treated like a network failure, with the
                        // request URL placed in the exception message.
                        onFailure(call, Exception("$TAG.fetchComments() ${call.request().url}}"))
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }
        })
    }

    override fun onCommentClick(newsId: Long, title: String) {
        // Only feed mode opens a comments screen for the clicked news, passing the title as
        // news_tag; in single-news mode the click does nothing.
        if (isLive() && this.newsId == 0L) {
            startActivity((Intent(activity, CommentsActivity::class.java))
                    .putExtra("single_news_id", newsId)
                    .putExtra("news_tag", title)
                    .putExtra("from_news", false)
            )
            mApp.logEvent(TAG, CommentsActivity.TAG)
        }
    }

    /**
     * Opens the news article itself for the comment's news id.
     */
    override fun onCommentTitleClick(newsId: Long) {
        if (isLive()) {
            startActivity((Intent(activity, NewsActivity::class.java))
                    .putExtra("single_news_id", newsId)
            )
            mApp.logEvent(TAG, NewsActivity.TAG)
        }
    }

    override fun onCommentReplyClick(comment: Comment?) {
        if (isLive()) {
            val alertLayout = layoutInflater.inflate(R.layout.dialog_comment_send_layout, null)
            val builder = AlertDialog.Builder(requireActivity())
            builder.setView(alertLayout)
            // Tapping outside or pressing back does not close the dialog; only the cancel button,
            // a zero target id or a successful post closes it.
            builder.setCancelable(false)
            val dialog = builder.create()
            dialog.show()

            val title = alertLayout.findViewById<AppCompatTextView>(R.id.leave_comment_title)
            val username = alertLayout.findViewById<AppCompatEditText>(R.id.leave_comment_username)
            val message = alertLayout.findViewById<AppCompatEditText>(R.id.leave_comment_message)
            val approve = alertLayout.findViewById<AppCompatTextView>(R.id.leave_comment_send)
            val cancel = alertLayout.findViewById<AppCompatTextView>(R.id.leave_comment_cancel)

            message.setRawInputType(InputType.TYPE_CLASS_TEXT)

            val fontSize = SettingsManager.getFontSize(requireContext())
            // Multipliers above 1 scale the current size. For example, text at 14sp with a
            // multiplier of 1.2 becomes 16.8sp. Multipliers of 1 or less leave the layout sizes
            // unchanged.
            if (fontSize > 1f) {
                title.setTextSize(Utils.pxToSp(requireContext(), title.textSize) * fontSize)
                username.setTextSize(Utils.pxToSp(requireContext(), username.textSize) * fontSize)
                message.setTextSize(Utils.pxToSp(requireContext(), message.textSize) * fontSize)
            }

            if (comment != null) {
                message.setText(String.format("@%s ", comment.username))
            }

            approve.setOnClickListener {
                val user = username.text.toString().trim()
                val text = message.text.toString().trim()
                // The name must have at least 3 characters after trimming.
                if (user.length < 3) {
                    Toast.makeText(requireContext(), R.string.message_warning_comments_name, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // a reply must contain more than the "@username " prefix
                val mentionLen = comment?.username?.length ?: 0
                // For example, replying to "bob" needs at least 8 characters, while the trimmed
                // prefix "@bob" has only 4. A new comment without a reply target needs at least 5.
                if (text.length < mentionLen + 5) {
                    Toast.makeText(requireContext(), R.string.message_warning_comments_text, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The send button is disabled before the request so a second tap cannot post
                // twice; only a failure turns it back on.
                approve.isEnabled = false
                (activity as BaseActivity).showProgressDialog()
                val networkService = ServiceGenerator.createService(AppNetworkService::class.java)
                // A reply goes to the replied comment's news. Otherwise the post goes to this
                // fragment's newsId, which is 0 in feed mode when no comment is given, and in that
                // case the dialog is simply cancelled.
                val id = comment?.newsId ?: newsId
                if (id == 0L) {
                    dialog.cancel()
                    return@setOnClickListener
                }
                networkService.postComment(Comment(id, user, text)).enqueue(object : Callback<String?> {
                    override fun onFailure(call: Call<String?>, t: Throwable) {
                        (activity as BaseActivity).cancelProgressDialog()
                        approve.isEnabled = true
                        Toast.makeText(requireContext(), R.string.message_error_sending_comment, Toast.LENGTH_LONG).show()
                        FirebaseCrashlytics.getInstance().recordException(t)
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<String?>, response: Response<String?>) {
                        (activity as BaseActivity).cancelProgressDialog()
                        try {
                            if (response.isSuccessful) {
                                // The saved id is what later makes the "my comments" FAB appear in
                                // feed mode. onRefresh then reloads from page 1 so the new comment
                                // shows up.
                                SettingsManager.addComment(requireContext(), id)
                                onRefresh()
                                dialog.dismiss()
                            } else {
                                onFailure(call, Exception("$TAG.onCommentReplyClick() ${call.request().url}}"))
                            }
                        } catch (e: Exception) {
                            onFailure(call, e)
                        }
                    }
                })
            }

            cancel.setOnClickListener {
                dialog.cancel()
            }
        }
    }

    override fun onCommentLikeClick(comment: Comment) {
        if (isLive()) {
            val networkService = ServiceGenerator.createService(AppNetworkService::class.java)
            // The adapter's liked and disliked sets change only after the server accepts the like.
            // A failure is just recorded, and the shared state stays as it was.
            networkService.updateComment(LIKE, comment).enqueue(object : Callback<String?> {
                override fun onFailure(call: Call<String?>, t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    try {
                        if (response.isSuccessful) {
                            val commentsAdapter = adapter!!
                            // A like removes any earlier dislike of the same id, so an id sits in
                            // at most one of the two sets. Both sets are then persisted.
                            commentsAdapter.mLikedComments.add(comment.id.toString())
                            commentsAdapter.mDislikedComments.remove(comment.id.toString())
                            val context = requireActivity()
                            SettingsManager.setLikedComments(context, commentsAdapter.mLikedComments)
                            SettingsManager.setDislikedComments(context, commentsAdapter.mDislikedComments)
                        } else {
                            onFailure(call, Exception("$TAG.onCommentLikeClick() ${call.request().url}}"))
                        }
                    } catch (e: Exception) {
                        onFailure(call, e)
                    }
                }
            })
        }
    }

    override fun onCommentDislikeClick(comment: Comment) {
        if (isLive()) {
            val networkService = ServiceGenerator.createService(AppNetworkService::class.java)
            // This mirrors onCommentLikeClick: on success the id moves from the liked set to the
            // disliked set, and both sets are saved.
            networkService.updateComment(DISLIKE, comment).enqueue(object : Callback<String?> {
                override fun onFailure(call: Call<String?>, t: Throwable) {
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    try {
                        if (response.isSuccessful) {
                            val commentsAdapter = adapter!!
                            commentsAdapter.mLikedComments.remove(comment.id.toString())
                            commentsAdapter.mDislikedComments.add(comment.id.toString())
                            val context = requireActivity()
                            SettingsManager.setLikedComments(context, commentsAdapter.mLikedComments)
                            SettingsManager.setDislikedComments(context, commentsAdapter.mDislikedComments)
                        } else {
                            onFailure(call, Exception("$TAG.onCommentDislikeClick() ${call.request().url}}"))
                        }
                    } catch (e: Exception) {
                        onFailure(call, e)
                    }
                }
            })
        }
    }

    override fun onCommentFlagClick(comment: Comment) {
        if (isLive()) {
            val alertLayout = layoutInflater.inflate(R.layout.dialog_comment_flag_layout, null)
            val builder = AlertDialog.Builder(requireActivity())
            builder.setView(alertLayout)
            // Unlike the reply dialog, this one can be dismissed by back or an outside tap.
            builder.setCancelable(true)
            val dialog = builder.create()
            dialog.show()

            val title = alertLayout.findViewById<AppCompatTextView>(R.id.flag_comment_title)
            val flag = alertLayout.findViewById<AppCompatTextView>(R.id.flag_comment_send)
            val cancel = alertLayout.findViewById<AppCompatTextView>(R.id.flag_comment_cancel)
            val message = alertLayout.findViewById<AppCompatEditText>(R.id.flag_comment_message)
            val reasons = alertLayout.findViewById<RadioGroup>(R.id.flag_comment_reasons)

            message.setRawInputType(InputType.TYPE_CLASS_TEXT)

            val fontSize = SettingsManager.getFontSize(requireContext())
            if (fontSize > 1f) {
                title.setTextSize(Utils.pxToSp(requireContext(), title.textSize) * fontSize)
                message.setTextSize(Utils.pxToSp(requireContext(), message.textSize) * fontSize)
            }

            // Scales every radio button in the reasons group by the same multiplier as the title;
            // children that are not RadioButtons are skipped.
            for (i in 0..reasons.childCount) {
                if (reasons.getChildAt(i) is RadioButton) {
                    val radioButton = reasons.getChildAt(i) as RadioButton
                    if (fontSize > 1f) {
                        radioButton.setTextSize(Utils.pxToSp(requireContext(), radioButton.textSize) * fontSize)
                    }
                }
            }

            flag.setOnClickListener {
                val selectedRadioButton = alertLayout.findViewById<RadioButton>(reasons.checkedRadioButtonId)
                val reason = selectedRadioButton.text
                val text = message.text
                // The chosen reason's label and the free text are joined as "reason: text" and
                // stored on the comment object. The FLAG update then sends that object.
                comment.flagReason = "$reason: $text"
                (activity as BaseActivity).showProgressDialog()
                val networkService = ServiceGenerator.createService(AppNetworkService::class.java)
                networkService.updateComment(FLAG, comment).enqueue(object : Callback<String?> {
                    // On failure the dialog stays open with its inputs intact, so the report can
                    // be sent again.
                    override fun onFailure(call: Call<String?>, t: Throwable) {
                        (activity as BaseActivity).cancelProgressDialog()
                        FirebaseCrashlytics.getInstance().recordException(t)
                        t.printStackTrace()
                    }

                    override fun onResponse(call: Call<String?>, response: Response<String?>) {
                        (activity as BaseActivity).cancelProgressDialog()
                        try {
                            if (response.isSuccessful) {
                                Toast.makeText(requireContext(),
                                        R.string.message_comment_report_sent_successfully,
                                        Toast.LENGTH_SHORT).show()
                                dialog.dismiss()
                            } else {
                                onFailure(call, Exception("$TAG.onCommentFlagClick() ${call.request().url}}"))
                            }
                        } catch (e: Exception) {
                            onFailure(call, e)
                        }
                    }
                })
            }

            cancel.setOnClickListener {
                dialog.cancel()
            }
        }
    }

    override fun onCommentDelete(comment: Comment) {
        // Asks for confirmation first; only the positive button sends the delete request, and a
        // success reloads the list from page 1 through onRefresh.
        val alert = AlertDialog.Builder(requireActivity())
        alert.setTitle(getString(R.string.delete_comment_dialog_title).uppercase(Locale.ROOT))
        alert.setMessage(getString(R.string.delete_comment_dialog_message))
        alert.setPositiveButton(getString(R.string.delete_comment_dialog_positive_btn)) { _: DialogInterface?, _: Int ->
            (activity as BaseActivity).showProgressDialog()
            val networkService = ServiceGenerator.createService(AppNetworkService::class.java)
            networkService.deleteComment(comment).enqueue(object : Callback<String?> {
                override fun onFailure(call: Call<String?>, t: Throwable) {
                    (activity as BaseActivity).cancelProgressDialog()
                    // The fragment is named explicitly because this code runs inside an anonymous
                    // Callback object.
                    Toast.makeText(this@CommentsFragment.requireContext(), "ERROR!", Toast.LENGTH_LONG).show()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }

                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    (activity as BaseActivity).cancelProgressDialog()
                    try {
                        if (response.isSuccessful) {
                            onRefresh()
                        } else {
                            onFailure(call, Exception("$TAG.onCommentDelete() ${call.request().url}}"))
                        }
                    } catch (e: Exception) {
                        onFailure(call, e)
                    }
                }
            })
        }
        // The negative button needs no action, since the dialog closes by itself.
        alert.setNegativeButton(getString(R.string.delete_comment_dialog_neutral_btn)) { _: DialogInterface?, _: Int -> }
        val dialog = alert.create()
        dialog.show()
        // The dialog's title, message and button views are looked up after show(), once its
        // content exists, so they can be restyled.
        val textView = dialog.window?.findViewById<TextView>(R.id.alertTitle) as TextView
        val messageView = dialog.window?.findViewById<TextView>(android.R.id.message) as TextView
        val btn1 = dialog.window?.findViewById<Button>(android.R.id.button1) as Button
        val btn2 = dialog.window?.findViewById<Button>(android.R.id.button2) as Button
        btn1.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        btn2.setTextColor(ContextCompat.getColor(requireContext(), R.color.main_color))
        textView.typeface = Utils.getTypeface(requireContext(), "typeface_bold")
        messageView.typeface = Utils.getTypeface(requireContext(), "typeface_regular")
        btn1.typeface = Utils.getTypeface(requireContext(), "typeface_bold")
        btn2.typeface = Utils.getTypeface(requireContext(), "typeface_bold")
        messageView.textSize = 20f
        btn1.textSize = 16f
        btn2.textSize = 16f
    }

    companion object {
        /**
         * Used as the log tag, in logged events and as a prefix in failure messages.
         */
        val TAG: String = CommentsFragment::class.java.simpleName
        /**
         * Action strings passed to updateComment to choose between like, dislike and flag.
         */
        const val LIKE = "like"
        const val DISLIKE = "dislike"
        const val FLAG = "flag"

        @JvmStatic
        fun newInstance(): CommentsFragment {
            val fragment = CommentsFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }

        @JvmStatic
        fun newInstance(id: Long): CommentsFragment {
            val fragment = CommentsFragment()
            val bundle = Bundle()
            bundle.putLong("single_news_id", id)
            fragment.arguments = bundle
            return fragment
        }
    }
}
