/*
 * Shows one news list screen, chosen by intent extras. A non-empty "news_tag" string wins and
 * loads a tag-filtered NewsFragment; otherwise the "news_type" int picks one of four fixed lists.
 * onCreate first binds the header views and the back handler, then reads the extras, may prepare
 * an interstitial ad, and finally sets the header and adds the fragment. On the archive list, a
 * header delete button opens a confirmation dialog. Confirming empties the stored archive set and
 * leaves through the same back callback, which finishes with a reverse slide animation.
 */
package com.zalroria.manunited.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.BaseFragment
import com.zalroria.manunited.R
import com.zalroria.manunited.fragments.NewsFragment
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import java.util.HashSet

class NewsListActivity : BaseActivity() {

    companion object {
        val TAG: String = NewsListActivity::class.java.simpleName
    }

    private var newsTag: String = ""
    /**
     * -1 matches no branch of the when in onCreate, so a screen opened without a usable type or
     * tag closes itself straight away.
     */
    private var newsType: Int = -1

    private lateinit var headerTitle: AppCompatTextView
    private lateinit var headerIcon: AppCompatImageView
    private lateinit var headerDeleteBtn: AppCompatImageView

    // Methods
    // -----------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_list)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        // Must run before any header field is used below, since reading an unset lateinit field
        // throws. It also registers the back callback that the unknown-type branch depends on.
        bindHeaderViews()

        newsTag = intent.extras?.getString("news_tag") ?: ""
        // Bundle.getInt gives 0, not -1, when extras exist but the key is absent, so -1 only comes
        // from a missing extras bundle.
        newsType = intent.extras?.getInt("news_type") ?: -1

        if (mApp.shouldLoadAds()) {
            initInterstitialAd(1)
        }

        if (newsTag.isNotEmpty()) {
            headerTitle.text = newsTag.uppercase()
            headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_tag))
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_layout, NewsFragment.newInstance(newsTag)).commit()
            // RESULT_OK is set only on the tag path; SearchActivity waits for it to rebuild its
            // favourite tags.
            setResult(RESULT_OK)
        } else {
            // TRENDING, ARCHIVE, DIGESTED and COMMENTED each pick a header title, icon and list;
            // only ARCHIVE shows the delete button.
            when (newsType) {
                BaseFragment.TRENDING -> {
                    headerTitle.text = getString(R.string.label_trending).uppercase()
                    headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_trending))
                    supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(newsType)).commit()
                }
                BaseFragment.ARCHIVE -> {
                    headerTitle.text = getString(R.string.settings_my_archive_title).uppercase()
                    headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_archive))
                    headerDeleteBtn.visibility = View.VISIBLE
                    headerDeleteBtn.setOnClickListener { onHeaderDeleteClick(it) }
                    supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(newsType)).commit()
                }
                BaseFragment.DIGESTED -> {
                    headerTitle.text = getString(R.string.label_digested).uppercase()
                    headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_heart))
                    supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(newsType)).commit()
                }
                BaseFragment.COMMENTED -> {
                    headerTitle.text = getString(R.string.label_my_comments).uppercase()
                    headerIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_comments))
                    supportFragmentManager.beginTransaction().add(R.id.fragment_layout, NewsFragment.newInstance(newsType)).commit()
                }
                else -> {
                    // Goes through the registered back callback, so the screen finishes with the
                    // reverse animation instead of showing an empty fragment area.
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    /**
     * The back callback is created enabled and tied to this activity's lifecycle. Every back
     * press, including the ones made in code, finishes the screen and plays the
     * left_to_right/right_to_left transition.
     */
    private fun bindHeaderViews() {
        headerTitle = findViewById(R.id.header_title)
        headerIcon = findViewById(R.id.header_icon)
        headerDeleteBtn = findViewById(R.id.header_delete_btn)

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left)
            }
        })
    }

    // Listeners
    // -----------------------------------------------------------------------------------------------

    private fun onHeaderDeleteClick(view: View) {
        showDeleteArchiveDialog()
    }

    /**
     * The positive button clears the archive and then leaves the screen, because the list on show
     * no longer matches the store. The negative button only dismisses the dialog.
     */
    private fun showDeleteArchiveDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.delete_archive_dialog_title).uppercase())
        builder.setMessage(getString(R.string.delete_archive_dialog_message))
        builder.setPositiveButton(getString(R.string.delete_archive_dialog_positive_btn)) { _, _ ->
            clearArchive()
            onBackPressedDispatcher.onBackPressed()
        }
        builder.setNegativeButton(getString(R.string.delete_archive_dialog_neutral_btn)) { _, _ -> }
        val alertDialog = builder.create()
        alertDialog.show()

        // These views are looked up after show(), once the dialog's layout exists, and are then
        // restyled in place.
        val titleTv =
            alertDialog.window?.findViewById<View>(R.id.alertTitle) as TextView
        val messageTv = alertDialog.window?.findViewById<View>(android.R.id.message) as TextView
        val positiveBtn = alertDialog.window?.findViewById<View>(android.R.id.button1) as Button
        val negativeBtn = alertDialog.window?.findViewById<View>(android.R.id.button2) as Button

        positiveBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color))
        negativeBtn.setTextColor(ContextCompat.getColor(this, R.color.main_color))

        titleTv.typeface = Utils.getTypeface(this, "typeface_bold")
        messageTv.typeface = Utils.getTypeface(this, "typeface_regular")
        positiveBtn.typeface = Utils.getTypeface(this, "typeface_bold")
        negativeBtn.typeface = Utils.getTypeface(this, "typeface_bold")

        // setTextSize with a plain float takes sp, so these are 20sp and 16sp.
        messageTv.textSize = 20f
        positiveBtn.textSize = 16f
        negativeBtn.textSize = 16f
    }

    /**
     * Replaces the whole stored archive with an empty set in one write.
     */
    private fun clearArchive() {
        SettingsManager.setMyArchive(this, HashSet())
    }
}
