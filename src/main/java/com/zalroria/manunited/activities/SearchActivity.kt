/*
 * Lists tags as tappable chips in two flow layouts: popular tags in sorted order and the user's
 * favourite tags. Each section is hidden when its list is empty. onCreate reads the font scale
 * before building any chip, because createTopicView scales every chip's text by it. Tapping a chip
 * saves it as a favourite and opens NewsListActivity for that tag with request code 1025. When
 * that screen returns RESULT_OK, onActivityResult rebuilds the favourites section. The delete icon
 * clears the favourites and rebuilds the same section.
 */
package com.zalroria.manunited.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.nex3z.flowlayout.FlowLayout
import java.util.ArrayList

class SearchActivity : BaseActivity() {

    companion object {
        val TAG: String = SearchActivity::class.java.simpleName
    }

    private lateinit var headerTitle: AppCompatTextView
    private lateinit var headerIcon: AppCompatImageView

    private lateinit var allTagsLayout: FlowLayout
    private lateinit var allTagsTitle: AppCompatTextView
    private lateinit var favouriteTagsLayout: FlowLayout
    private lateinit var favouriteTagsTitle: AppCompatTextView

    private lateinit var favouriteTagsTitleLayout: RelativeLayout
    private lateinit var favouriteTagsDelete: AppCompatImageView

    /**
     * Scale factor for chip text; the default 1 leaves the inflated text size as it is.
     */
    private var fontSize: Float = 1f

    // Methods
    // -----------------------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Utils.log(TAG, "onActivityResult $requestCode $resultCode")
        super.onActivityResult(requestCode, resultCode, data)

        // 1025 is the code createTopicView launches with. NewsListActivity sets RESULT_OK only
        // when opened with a tag, so other returns are ignored.
        if (requestCode == 1025 && resultCode == RESULT_OK) {
            showFavouriteTags()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        fontSize = SettingsManager.getFontSize(this)

        bindViews()

        headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_search))
        headerTitle.text = getString(R.string.label_search_tags).uppercase()

        showAllTags()
        showFavouriteTags()
    }

    private fun showAllTags() {
        // Copied into a new ArrayList so the in-place sort below leaves the collection returned by
        // SettingsManager untouched.
        val allTags = ArrayList(SettingsManager.getPopularTags(this))
        val hasAllTags = allTags.isNotEmpty()

        if (hasAllTags) {
            // Cleared before refilling so that a repeat call never stacks duplicate chips.
            allTagsLayout.removeAllViews()
            allTagsTitle.visibility = View.VISIBLE
            allTagsLayout.visibility = View.VISIBLE
            allTags.sort()
            allTags.forEach { allTagsLayout.addView(createTopicView(it, allTagsLayout)) }
        } else {
            allTagsTitle.visibility = View.GONE
            allTagsLayout.visibility = View.GONE
        }
    }

    private fun bindViews() {
        headerTitle = findViewById(R.id.header_title)
        headerIcon = findViewById(R.id.header_icon)

        allTagsLayout = findViewById(R.id.all_tags_layout)
        allTagsTitle = findViewById(R.id.all_tags_title)
        favouriteTagsLayout = findViewById(R.id.favourite_tags_layout)
        favouriteTagsTitle = findViewById(R.id.favourite_tags_title)

        favouriteTagsTitleLayout = findViewById(R.id.favourite_tags_title_layout)
        favouriteTagsDelete = findViewById(R.id.favourite_tags_delete)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        })
    }

    /**
     * Inflated with attachToRoot false so the caller decides when to add the chip. The "*" marker
     * is removed from the displayed, saved and launched text, but it still decides the colours.
     */
    private fun createTopicView(topic: String, root: ViewGroup): View {
        val topicLayout = layoutInflater.inflate(R.layout.topic_layout, root, false) as CardView
        val topicTxView = topicLayout.findViewById<AppCompatTextView>(R.id.topic_text)
        val displayTopic = topic.replace("*", "")

        topicTxView.text = displayTopic.uppercase()

        if (fontSize != 1f) {
            // textSize reads back in pixels, while the setter takes sp, so the value is converted
            // through Utils.pxToSp before scaling. For example, a converted value of 14 with
            // fontSize 1.2 becomes 16.8sp.
            topicTxView.textSize = Utils.pxToSp(this, topicTxView.textSize) * fontSize
        }

        // Topics marked with "*" get their own colours
        if (topic.contains("*")) {
            topicTxView.setBackgroundColor(ContextCompat.getColor(this, R.color.topic_bg_color))
            topicTxView.setTextColor(ContextCompat.getColor(this, R.color.topic_tx_color))
        } else {
            topicTxView.setBackgroundColor(ContextCompat.getColor(this, R.color.button_bg_color))
            topicTxView.setTextColor(ContextCompat.getColor(this, R.color.button_tx_color))
        }


        topicTxView.setOnClickListener {
            // Saved before the launch, so the RESULT_OK refresh on return already includes this
            // tag. It is saved without "*", so the tag shows default colours in the favourites
            // section.
            SettingsManager.addFavouriteTag(this, displayTopic)
            startActivityForResult(
                Intent(this, NewsListActivity::class.java)
                    .putExtra("news_tag", displayTopic),
                1025
            )
            mApp.logEvent(TAG, NewsListActivity.TAG, "topic")
        }

        return topicLayout
    }

    private fun showFavouriteTags() {
        val favouriteTags = SettingsManager.getFavouriteTags(this)
        val hasFavouriteTags = favouriteTags.isNotEmpty()

        if (hasFavouriteTags) {
            // Cleared first, because this runs again after every return from a tag screen and
            // after every delete.
            favouriteTagsLayout.removeAllViews()
            favouriteTagsTitleLayout.visibility = View.VISIBLE
            favouriteTagsLayout.visibility = View.VISIBLE
            favouriteTags.forEach { favouriteTagsLayout.addView(createTopicView(it, favouriteTagsLayout)) }
            // The listener is only needed while the section is visible, so it is attached here on
            // the non-empty path.
            favouriteTagsDelete.setOnClickListener { onFavouriteTagsDeleteClick(it) }
        } else {
            favouriteTagsTitleLayout.visibility = View.GONE
            favouriteTagsLayout.visibility = View.GONE
        }
    }

    // Listeners
    // -----------------------------------------------------------------------------------------------

    private fun onFavouriteTagsDeleteClick(view: View) {
        // Rebuilt at once from the store. If nothing remains, the title row and the layout are
        // hidden.
        SettingsManager.deleteFavouriteTags(this)
        showFavouriteTags()
    }
}
