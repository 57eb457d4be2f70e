/*
 * Shows the comments for one news item by placing a CommentsFragment, built from the id in the
 * launching intent's extras, into the fragment container. If no id was passed, the screen backs
 * out at once. A back press finishes the screen with a reverse slide animation. Tapping the title
 * returns to the news screen or opens it, depending on the from_news extra.
 */
package com.zalroria.manunited.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatTextView
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.R
import com.zalroria.manunited.fragments.CommentsFragment
import com.zalroria.manunited.helpers.Utils

class CommentsActivity : BaseActivity() {

    private lateinit var commentsTitle: AppCompatTextView
    private var singleNewsId: Long? = null
    private var newsTag: String? = null
    /**
     * Defaults to true, so a missing from_news extra makes a title tap behave like back.
     */
    private var fromNews: Boolean = true

    @SuppressLint("ClickableViewAccessibility")
    public override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comments)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)
        // Must run before the extras are handled: it binds commentsTitle and registers the back
        // callback that the no-id branch depends on.
        initViews()

        // The containsKey check is needed because Bundle.getLong returns 0 for a missing key; this
        // way an absent id stays null instead of becoming id 0.
        singleNewsId = intent.extras?.takeIf { it.containsKey("single_news_id") }?.getLong("single_news_id")
        newsTag = intent.extras?.getString("news_tag")
        fromNews = intent.extras?.getBoolean("from_news", true) ?: true
        commentsTitle.text = newsTag
        if (singleNewsId != null) {
            commentsTitle.setOnClickListener { onTitleClick(it) }
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, CommentsFragment.newInstance(singleNewsId!!)).commit()
            if (mApp.shouldLoadAds()) {
                initInterstitialAd(1)
            }
        } else {
            // Back is dispatched to the callback from initViews, which finishes the activity, so a
            // screen without an id closes immediately.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun initViews() {
        commentsTitle = findViewById(R.id.comments_title)
        // Enabled from the start, so it takes every back press, including ones dispatched from
        // code.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        }
        )
    }

    // Go back to the news screen, or open it if the comments were not opened from there
    private fun onTitleClick(view: View) {
        if (fromNews) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            // singleNewsId is non-null here because the title listener is only attached when an id
            // was passed.
            startActivity(Intent(this, NewsActivity::class.java).putExtra("single_news_id", singleNewsId))
            mApp.logEvent(TAG, NewsActivity.TAG)
            finish()
        }
    }

    companion object {
        val TAG: String = CommentsActivity::class.java.simpleName
    }
}
