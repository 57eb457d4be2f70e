/*
 * Shows the settings screen and saves each choice through SettingsManager as soon as the user
 * makes it. onCreateView inflates the layout, stores the views in lateinit fields and sets the
 * header. onViewCreated then loads the saved font size and notification flag into the controls
 * before it attaches their listeners, wires two buttons that open other activities, and calls
 * refreshSources. refreshSources builds one switch per key of mApp.sourcesMap, sorted by name. It
 * is public and can run again later, but it adds rows only while the sources container is still
 * empty.
 */
package com.zalroria.manunited.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.zalroria.manunited.BaseFragment
import com.zalroria.manunited.R
import com.zalroria.manunited.activities.ContactUsActivity
import com.zalroria.manunited.activities.NewsListActivity
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils

class SettingsFragment : BaseFragment() {
    /**
     * Every view field is assigned in onCreateView, so reading one before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mTextSizeRG: RadioGroup
    lateinit var mContactUs: AppCompatTextView
    lateinit var mSourcesLayout: LinearLayout
    lateinit var mSourcesLayoutTitle: AppCompatTextView
    lateinit var mNotificationsCheckBox: AppCompatCheckBox
    lateinit var mArchiveBtn: AppCompatTextView
    lateinit var mHeaderTitle: AppCompatTextView
    lateinit var mHeaderIcon: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        mApp.logEvent(TAG)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Utils.log(TAG, "onCreateView")
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.fragment_settings, container, false)
        mSourcesLayout = v.findViewById(R.id.settings_sources)
        mSourcesLayoutTitle = v.findViewById(R.id.settings_sources_title)
        mNotificationsCheckBox = v.findViewById(R.id.settings_notifications_checkbox)
        mContactUs = v.findViewById(R.id.settings_contact_us_title)
        mArchiveBtn = v.findViewById(R.id.settings_archive_btn)
        mTextSizeRG = v.findViewById(R.id.settings_text_size_rg)
        mHeaderTitle = v.findViewById(R.id.header_title)
        mHeaderIcon = v.findViewById(R.id.header_icon)
        mHeaderIcon.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_settings))
        mHeaderTitle.text = getString(R.string.label_settings).uppercase()
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Utils.log(TAG, "onViewCreated")
        super.onViewCreated(view, savedInstanceState)
        // If isLive() is false, no listeners are attached and the sources list is not built for
        // this view.
        if (!isLive()) return
        // The radio buttons are ordered small, default, large, huge
        val currentFontSize = SettingsManager.getFontSize(requireContext())
        // Exact float comparison works only because the stored values are the same constants
        // written by the listener below. A value outside these four leaves no button checked.
        if (currentFontSize == Utils.FONT_SIZE_SMALL) {
            (mTextSizeRG.getChildAt(0) as RadioButton).isChecked = true
        } else if (currentFontSize == Utils.FONT_SIZE_DEFAULT) {
            (mTextSizeRG.getChildAt(1) as RadioButton).isChecked = true
        } else if (currentFontSize == Utils.FONT_SIZE_LARGE) {
            (mTextSizeRG.getChildAt(2) as RadioButton).isChecked = true
        } else if (currentFontSize == Utils.FONT_SIZE_HUGE) {
            (mTextSizeRG.getChildAt(3) as RadioButton).isChecked = true
        }
        // This listener is attached only after the initial button is checked, so restoring the
        // saved size does not write it back.
        mTextSizeRG.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.settings_text_size_small_rb -> SettingsManager.setFontSize(requireContext(), Utils.FONT_SIZE_SMALL)
                R.id.settings_text_size_default_rb -> SettingsManager.setFontSize(requireContext(), Utils.FONT_SIZE_DEFAULT)
                R.id.settings_text_size_large_rb -> SettingsManager.setFontSize(requireContext(), Utils.FONT_SIZE_LARGE)
                R.id.settings_text_size_huge_rb -> SettingsManager.setFontSize(requireContext(), Utils.FONT_SIZE_HUGE)
            }
        }
        mContactUs.setOnClickListener {
            startActivity(Intent(activity, ContactUsActivity::class.java))
            mApp.logEvent(TAG, ContactUsActivity.TAG)
        }
        // The archive list opens NewsListActivity with the ARCHIVE value passed under the
        // "news_type" extra.
        mArchiveBtn.setOnClickListener {
            startActivity(
                Intent(activity, NewsListActivity::class.java)
                    .putExtra("news_type", ARCHIVE)
            )
            mApp.logEvent(TAG, NewsListActivity.TAG, "11")
        }
        // The saved flag is set before the listener exists, so restoring it does not call
        // setShowNotifications.
        mNotificationsCheckBox.isChecked = SettingsManager.shouldShowNotifications(mApp)
        mNotificationsCheckBox.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.setShowNotifications(mApp, isChecked)
        }
        refreshSources()
    }

    // Builds the source switches once, when the sources map is available
    fun refreshSources() {
        if (!isLive()) return
        // When mApp.isGreen is false, no switches are built and the sources title is hidden.
        if (mApp.isGreen) {
            // Checking for an empty container keeps repeated calls from adding duplicate rows.
            // Once rows exist, sources added to the map later do not appear.
            if (mSourcesLayout.childCount == 0 && mApp.sourcesMap.isNotEmpty()) {
                val saved = SettingsManager.getMySources(mApp)
                // The keys are copied and sorted so the rows follow name order whatever the map's
                // iteration order is. For example, keys "bbc" and "abc" appear as "abc", then
                // "bbc".
                val sources = arrayListOf<String>()
                for (source in mApp.sourcesMap.keys) {
                    sources.add(source)
                }
                sources.sort()
                for (source in sources) {
                    val layout =
                        requireActivity().layoutInflater.inflate(
                            R.layout.item_source,
                            mSourcesLayout,
                            false
                        ) as RelativeLayout
                    val favicon = layout.findViewById<AppCompatImageView>(R.id.switch_favicon)
                    // The row's favicon is loaded from the URL that getSourceIcon returns for this
                    // source.
                    Utils.loadImageUrl(mApp.getSourceIcon(source), favicon, false, null)
                    val sourceSwitch = layout.findViewById<SwitchCompat>(R.id.switch_text)
                    // The tag keeps the raw map key for the listener, while the switch's text
                    // shows the display name.
                    sourceSwitch.tag = source
                    sourceSwitch.text = mApp.getDisplaySource(source)
                    // The switch is checked before its listener is attached, so restoring the
                    // saved state does not add the source again.
                    sourceSwitch.isChecked = saved.contains(source)
                    sourceSwitch.setOnCheckedChangeListener { s, change ->
                        if (isLive()) {
                            if (change) {
                                SettingsManager.addSource(requireActivity(), s?.tag.toString())
                            } else {
                                SettingsManager.removeSource(requireActivity(), s?.tag.toString())
                            }
                            // mApp.checkMySources() runs after every add or remove, so the
                            // app-level call sees each single change.
                            mApp.checkMySources()
                        }
                    }
                    mSourcesLayout.addView(layout)
                }
            }
            // The title is shown whenever isGreen is true, even if the map was empty and no rows
            // were built.
            mSourcesLayoutTitle.visibility = View.VISIBLE
        } else {
            mSourcesLayoutTitle.visibility = View.GONE
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            SettingsFragment().apply {
                // The arguments bundle is created empty, so onCreate's arguments block receives a
                // non-null bundle that has no entries.
                arguments = Bundle().apply {
                }
            }

        /**
         * TAG is used both as the log tag and as the event name passed to mApp.logEvent.
         */
        val TAG: String = SettingsFragment::class.java.simpleName
    }
}
