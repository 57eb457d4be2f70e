/*
 * Builds the news screen: a tab strip bound to a pager whose pages come from
 * AppFragmentPagerAdapter, with each tab given its own icon-and-title view, plus an optional
 * website link that can be tapped. The views are looked up in onCreateView and only wired up in
 * onViewCreated, and only when isLive() is true, so the lateinit fields must be set before any tab
 * view is built. createTabView inflates into tabLayout and reads mApp.tabOption, the same value
 * that chooses the adapter's page set and the tab order. Opening the link first checks for a
 * network, then reports any failure with a toast and a crash report.
 */
package com.zalroria.manunited.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.zalroria.manunited.BaseFragment
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.DeviceInfo
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.services.AppFragmentPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics

class NewsPagerFragment : BaseFragment() {
    /**
     * These three are set in onCreateView, and reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var tabLayout: TabLayout
    lateinit var viewPager: ViewPager
    lateinit var websiteUrlText: AppCompatTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // Retrieve arguments
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Utils.log(TAG, "onCreateView")

        val view = inflater.inflate(R.layout.fragment_news_pager, container, false)

        tabLayout = view.findViewById(R.id.tab_layout)
        websiteUrlText = view.findViewById(R.id.website_url)
        viewPager = view.findViewById(R.id.view_pager)

        // The screen message and reload button go to the inherited fields mScreenMessage and
        // mReloadBtn.
        mScreenMessage = view.findViewById(R.id.screen_message)
        mReloadBtn = view.findViewById(R.id.reload_btn)

        return view
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.log(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)

        // When isLive() is false, the pager gets no adapter, no tabs are built and the website
        // link keeps its layout state.
        if (isLive()) {
            val adapter = AppFragmentPagerAdapter(childFragmentManager, mApp.tabOption)
            viewPager.adapter = adapter
            // Setting the offscreen limit to the page count keeps every page fragment alive once
            // it has been created, so swiping back never rebuilds one; with seven pages, the six
            // not on screen are all kept.
            viewPager.offscreenPageLimit = viewPager.adapter!!.count
            // Opens on the third page, whatever the tab count: the CLUB tab in both layouts.
            viewPager.currentItem = 2
            // setupWithViewPager rebuilds the tabs from the adapter, so the custom views have to
            // be set after this call; getTabAt returns null for an index past the tab count, and
            // the ?. then skips that tab.
            tabLayout.setupWithViewPager(viewPager)

            tabLayout.getTabAt(0)?.customView = createTabView(requireContext(), NOTIFICATIONS)
            tabLayout.getTabAt(1)?.customView = createTabView(requireContext(), NEWS)
            // When tabOption is set, a BONUS tab sits at index 3 and LEAGUE to NATIONAL_TEAM move
            // up one place, giving seven tabs instead of six.
            if (mApp.tabOption != null) {
                tabLayout.getTabAt(2)?.customView = createTabView(requireContext(), CLUB)
                tabLayout.getTabAt(3)?.customView = createTabView(requireContext(), BONUS)
                tabLayout.getTabAt(4)?.customView = createTabView(requireContext(), LEAGUE)
                tabLayout.getTabAt(5)?.customView = createTabView(requireContext(), TRANSFERS)
                tabLayout.getTabAt(6)?.customView = createTabView(requireContext(), NATIONAL_TEAM)
            } else {
                tabLayout.getTabAt(2)?.customView = createTabView(requireContext(), CLUB)
                tabLayout.getTabAt(3)?.customView = createTabView(requireContext(), LEAGUE)
                tabLayout.getTabAt(4)?.customView = createTabView(requireContext(), TRANSFERS)
                tabLayout.getTabAt(5)?.customView = createTabView(requireContext(), NATIONAL_TEAM)
            }

            // Only a value that starts with http, which also covers https, shows the link; a value
            // with no scheme leaves the text view as the layout defines it.
            val website = SettingsManager.getWebsite(requireContext(), true)
            if (website.startsWith("http")) {
                websiteUrlText.text = website
                websiteUrlText.visibility = View.VISIBLE
                websiteUrlText.setOnClickListener {
                    try {
                        // With no network the tap does nothing and shows no message.
                        if (DeviceInfo.isNetworkAvailable(requireContext())) {
                            startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(website)))
                            mApp.logEvent(TAG, getString(R.string.event_web))
                        }
                    } catch (e: Throwable) {
                        Toast.makeText(
                            requireContext(), R.string.message_error_no_browser,
                            Toast.LENGTH_LONG
                        ).show()
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    @SuppressLint("CutPasteId")
    fun createTabView(context: Context, type: Int): View {
        val layoutInflater = LayoutInflater.from(context)
        // Inflating with tabLayout as the parent but attachToRoot false gives the root the right
        // layout params without adding it, and the tab then holds it as its custom view.
        val viewTab = layoutInflater.inflate(R.layout.tab_layout, tabLayout, false)

        val imageView: AppCompatImageView = viewTab.findViewById(R.id.tab_icon)
        val textView: AppCompatTextView = viewTab.findViewById(R.id.tab_title)

        val title = getTabTitle(type)
        // An empty title hides the text view, which leaves a tab with only an icon.
        if (title.isNotEmpty()) {
            textView.text = title.uppercase()
        } else {
            textView.visibility = View.GONE
        }

        // BONUS is only requested when mApp.tabOption is non-null, which makes the !! below
        // hold; its remote icon replaces the bundled one unless iconUrl is empty.
        if (type == BONUS) {
            if (mApp.tabOption!!.iconUrl.isNotEmpty()) {
                Utils.loadImageUrl(
                    mApp.tabOption!!.iconUrl,
                    imageView,
                    false,
                    null
                )
            } else {
                imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        context,
                        getTabIcon(type)
                    )
                )
            }
        } else {
            imageView.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    getTabIcon(type)
                )
            )
        }

        return viewTab
    }

    companion object {

        /**
         * Serves as the log tag and as the source name passed to logEvent.
         */
        val TAG: String = NewsPagerFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(): NewsPagerFragment {
            // The fragment is created with an empty arguments Bundle, so arguments is non-null
            // when onCreate reads it.
            return NewsPagerFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }
}
