/*
 * Shows a news item's images in a swipeable pager with a "current of total" counter, a back button
 * and a share action. onCreate binds the views, reads the News and a flag from the intent, then
 * reorders the image list so the main image comes first or last before handing it to the adapter.
 * onShareClick indexes that same reordered list by the pager's current position. Both the header
 * back button and system back go through one dispatcher callback, which closes the screen with its
 * own animation.
 */
package com.zalroria.manunited.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager

import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.News
import com.zalroria.manunited.services.SimpleGalleryAdapter

class GalleryActivity : BaseActivity() {
    private lateinit var mViewPager: ViewPager
    private lateinit var adViewContainer: FrameLayout
    private lateinit var mPagination: AppCompatTextView
    private lateinit var mNewsBackBtn: AppCompatImageView
    private lateinit var mNewsHeaderTxt: AppCompatTextView
    private lateinit var mNewsShareBtn: AppCompatImageView

    private var mNews: News? = null
    private var mainImage: Boolean = false

    companion object {
        val TAG: String = GalleryActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        overridePendingTransition(R.anim.enter_screen, R.anim.exit_screen)
        mApp.logEvent(TAG)

        bindViews()
        mNewsHeaderTxt.text = getString(R.string.app_name_full).uppercase()
        mNewsBackBtn.setOnClickListener(this::onBackClick)
        mNewsShareBtn.setOnClickListener(this::onShareClick)

        // The typed getParcelable overload exists only from API 33. Older versions use the
        // deprecated untyped one. Without extras or the key, mNews stays null and the whole
        // gallery setup below is skipped.
        mNews = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.extras?.getParcelable("single_news", News::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.extras?.getParcelable("single_news")
        }
        // Defaults to false when there are no extras or the key is absent.
        mainImage = intent.extras?.getBoolean("main_image", false) ?: false

        // Removing the image first keeps it from appearing twice. The list is changed in place.
        // For example, with [a, main, b], true gives [main, a, b] and false gives [a, b, main].
        mNews?.let {

            // The main image goes first or last in the gallery
            it.images.remove(it.image)

            if (mainImage) {
                it.images.add(0, it.image)
            } else {
                it.images.add(it.image)
            }
            mViewPager.adapter = SimpleGalleryAdapter(mApp, it.images)
            // Keeps up to five pages on each side of the current one alive.
            mViewPager.offscreenPageLimit = 5
            mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Position is zero-based, so it is shown plus one. For example, position 2 of 4
                // images gives "3" and "4".
                override fun onPageSelected(position: Int) {
                    mPagination.text = getString(
                        R.string.label_pagination,
                        (position + 1).toString(),
                        mNews!!.images.size.toString()
                    )
                }
            })

            // onPageSelected does not fire for the initial page, so the first label is set here.
            // With zero or one image the counter is hidden.
            if (it.images.size > 1) {
                mPagination.text = getString(
                    R.string.label_pagination,
                    "1",
                    mNews!!.images.size.toString()
                )
                mPagination.visibility = View.VISIBLE
            } else {
                mPagination.visibility = View.GONE
            }
        }

        if (mApp.shouldLoadAds()) {
            initInterstitialAd(1)
        }
    }

    /**
     * Goes through the dispatcher so the header button takes the same path as system back, the
     * callback registered in bindViews.
     */
    private fun onBackClick(view: View) {
        onBackPressedDispatcher.onBackPressed()
    }

    private fun onShareClick(view: View) {
        val images = mNews!!.images
        // currentItem indexes the list the adapter was built from, so the shared entry matches the
        // page on screen.
        val newsUrl = images[mViewPager.currentItem]

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, newsUrl)
            // The text is the image entry, a blank line, then the app's share message with the
            // store link.
            putExtra(
                Intent.EXTRA_TEXT,
                newsUrl + "\n\n" + getString(
                    R.string.message_share,
                    getString(R.string.app_name),
                    "https://play.google.com/store/apps/details?id=com.zalroria.manunited"
                )
            )
        }
        startActivity(
            Intent.createChooser(
                shareIntent,
                getString(R.string.label_share_photo)
            )
        )
        mApp.logEvent(TAG, getString(R.string.event_share))
    }

    private fun bindViews() {
        mViewPager = findViewById(R.id.view_pager)
        adViewContainer = findViewById(R.id.ad_view_container)
        mPagination = findViewById(R.id.pagination)
        mNewsBackBtn = findViewById(R.id.header_back_btn)
        mNewsHeaderTxt = findViewById(R.id.header_title_txt)
        mNewsShareBtn = findViewById(R.id.header_share_btn)

        // Enabled from the start and tied to this activity's lifecycle. It finishes the screen
        // with an exit animation pair different from the one used on entry.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
                overridePendingTransition(
                    R.anim.left_to_right,
                    R.anim.right_to_left
                )
            }
        })
    }
}
