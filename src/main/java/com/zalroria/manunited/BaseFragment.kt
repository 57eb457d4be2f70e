/*
 * Supplies fragment helpers for showing an error state with a reload button, mapping tab type
 * codes to titles and icons, and showing styled update and new-sources alert dialogs. Subclasses
 * must assign mScreenMessage, mReloadBtn and mLoader before showErrorMessage runs, because they
 * are lateinit and reading them unset throws. The tab and update helpers read shared state from
 * mApp, which is taken from App.get() when the fragment is constructed. The companion's integer
 * constants are the tab and news type codes, and openPlayStore handles the update dialog's
 * positive button.
 */
package com.zalroria.manunited

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalroria.manunited.helpers.DeviceInfo
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.pojo.ApiSettings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.tuyenmonkey.mkloader.MKLoader

open class BaseFragment : Fragment() {

    /**
     * Error-state views that subclasses bind from their own layouts.
     */
    lateinit var mScreenMessage: AppCompatTextView
    lateinit var mReloadBtn: AppCompatButton
    lateinit var mLoader: MKLoader

    /**
     * With null settings the message depends on connectivity: a server error when a network is
     * available, no internet otherwise. The button then reads try again, and its click listener
     * and the loader are left as they were. With settings present, the text comes from settings,
     * the button opens errorButtonActionUrl and the loader is hidden.
     */
    fun showErrorMessage(settings: ApiSettings?) {
        if (isLive()) {

            if (settings == null) {
                val connectionAvailable = DeviceInfo.isNetworkAvailable(requireContext())
                mScreenMessage.text = getString(
                    if (connectionAvailable)
                        R.string.message_server_error
                    else
                        R.string.message_no_internet
                )
                mReloadBtn.text = getString(R.string.label_try_again)
            } else {
                mScreenMessage.text = settings.errorMessage
                mReloadBtn.text = settings.errorButtonText
                mReloadBtn.setOnClickListener {
                    openErrorButtonUrl(settings, it)
                }
                mLoader.visibility = View.GONE
            }
            mScreenMessage.visibility = View.VISIBLE
            mReloadBtn.visibility = View.VISIBLE
        }
    }

    /**
     * Guards the helpers that call requireContext or requireActivity, which throw while the
     * fragment is detached.
     */
    fun isLive(): Boolean {
        return activity != null && isAdded
    }

    /**
     * Evaluated when the fragment object is created, so App.get() must already return the
     * application by then.
     */
    val mApp: App = App.get()

    private fun openErrorButtonUrl(settings: ApiSettings, v: View) {
        try {
            // With no network nothing happens. If starting the intent throws, for example because
            // no app handles ACTION_VIEW, the user gets a toast and the error goes to Crashlytics.
            if (DeviceInfo.isNetworkAvailable(requireContext()))
                startActivity(
                    Intent(Intent.ACTION_VIEW).setData(
                        Uri.parse(settings.errorButtonActionUrl)
                    )
                )
        } catch (ignore: Throwable) {
            Toast.makeText(
                requireContext(),
                R.string.message_error_no_browser,
                Toast.LENGTH_LONG
            ).show()
            FirebaseCrashlytics.getInstance().recordException(ignore)
            ignore.printStackTrace()
        }
    }

    /**
     * Returns a lowercase label. NOTIFICATIONS and any type not listed return an empty string.
     * BONUS takes its title from mApp.tabOption, and the !! throws NullPointerException if that is
     * null.
     */
    fun getTabTitle(type: Int): String {
        var text = ""

        when (type) {
            NOTIFICATIONS -> {}
            NEWS -> {
                text = "football news"
            }
            CLUB -> {
                text = "manchester united"
            }
            LEAGUE -> {
                text = "premier league"
            }
            TRANSFERS -> {
                text = "transfers"
            }
            NATIONAL_TEAM -> {
                text = "england football team"
            }
            BONUS -> {
                text = mApp.tabOption!!.title
            }
        }

        return text
    }

    /**
     * Starts from the news icon, so NEWS and every unlisted type share it.
     */
    @DrawableRes
    fun getTabIcon(type: Int): Int {

        var icon = R.drawable.ic_news

        when (type) {
            NOTIFICATIONS -> {
                icon = R.drawable.ic_notifications
            }
            CLUB -> {
                icon = R.drawable.ic_arsenal
            }
            LEAGUE -> {
                icon = R.drawable.ic_premier_league
            }
            TRANSFERS -> {
                icon = R.drawable.ic_trasfer
            }
            NATIONAL_TEAM -> {
                icon = R.drawable.ic_england
            }
            BONUS -> {
                icon = R.drawable.ic_bonus
            }
        }

        return icon
    }

    fun checkForUpdate() {

        if (!isLive()) return

        // Shows nothing when App reports the installed version as the latest.
        if (!mApp.isLatestVersion) {
            val alertDialog = AlertDialog.Builder(requireActivity()).apply {

                setTitle(getString(R.string.update_available_dialog_title).uppercase())
                setMessage(
                    getString(
                        R.string.update_available_dialog_message,
                        getString(R.string.app_name_full)
                    )
                )
                // Inside apply, this refers to the Builder, so the fragment is passed explicitly.
                setPositiveButton(getString(R.string.update_available_dialog_positive_btn)) { dialog, i ->
                    openPlayStore(this@BaseFragment, dialog, i)
                }
                // A null listener makes the negative button just dismiss the dialog.
                setNegativeButton(getString(R.string.update_available_dialog_negative_btn), null)
                // Back presses and outside touches do not close the dialog, so the user must pick
                // a button.
                setCancelable(false)

            }.show()

            // The views are looked up after show() because the alert layout is installed only when
            // the dialog is shown. Each cast throws if its id is not found.
            val tvTitle = alertDialog.window?.findViewById<TextView>(R.id.alertTitle) as TextView
            val tvMessage = alertDialog.window?.findViewById<TextView>(android.R.id.message) as TextView
            val btnYes = alertDialog.window?.findViewById<Button>(android.R.id.button1) as Button
            val btnNo = alertDialog.window?.findViewById<Button>(android.R.id.button2) as Button
            btnYes.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.main_color
                )
            )
            btnNo.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.main_color
                )
            )
            tvTitle.typeface =
                Utils.getTypeface(
                    requireActivity(),
                    "typeface_bold"
                )
            tvMessage.typeface =
                Utils.getTypeface(
                    requireActivity(),
                    "typeface_regular"
                )
            btnYes.typeface =
                Utils.getTypeface(
                    requireActivity(),
                    "typeface_bold"
                )
            btnNo.typeface =
                Utils.getTypeface(
                    requireActivity(),
                    "typeface_bold"
                )
            // The TextView textSize setter works in scaled pixels, so these sizes follow the
            // user's font scale.
            tvMessage.textSize = 20f
            btnYes.textSize = 16f
            btnNo.textSize = 16f


        }
    }

    /**
     * Has no isLive check, so it must run while the fragment is attached or requireContext throws.
     * The single OK button only dismisses the dialog.
     */
    fun showNewSourcesDialog() {
        val alertDialog = AlertDialog.Builder(requireContext()).apply {

            setTitle(getString(R.string.new_sources_dialog_title).uppercase())
            setMessage(getString(R.string.new_sources_dialog_message))
            setPositiveButton(getString(R.string.label_ok), null)
            setCancelable(false)

        }.show()

        // The same lookup-after-show pattern as in checkForUpdate, with one button.
        val tvTitle = alertDialog.window?.findViewById<TextView>(R.id.alertTitle) as TextView
        val tvMessage = alertDialog.window?.findViewById<TextView>(android.R.id.message) as TextView
        val btnYes = alertDialog.window?.findViewById<Button>(android.R.id.button1) as Button
        btnYes.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.main_color
            )
        )
        tvTitle.typeface =
            Utils.getTypeface(
                requireContext(),
                "typeface_bold"
            )
        tvMessage.typeface =
            Utils.getTypeface(
                requireContext(),
                "typeface_regular"
            )
        btnYes.typeface =
            Utils.getTypeface(
                requireContext(),
                "typeface_bold"
            )

        tvMessage.textSize = 20f
        btnYes.textSize = 16f
    }

    companion object {
        val TAG = BaseFragment::class.java.simpleName


        /**
         * Opens the store listing only when a network is available. Otherwise the button just lets
         * the dialog close.
         */
        private fun openPlayStore(fragment: BaseFragment, di: DialogInterface, i: Int) {
            try {
                if (DeviceInfo.isNetworkAvailable(fragment.requireContext()))
                    fragment.startActivity(
                        Intent(
                            Intent.ACTION_VIEW
                        ).setData(
                            Uri.parse(
                                "https://play.google.com/store/apps/details?id=com.example.manunited"
                            )
                        )
                    )
            } catch (ignore: Throwable) {
                Toast.makeText(
                    fragment.requireContext(),
                    R.string.message_error_no_browser,
                    Toast.LENGTH_LONG
                )
                    .show()
                FirebaseCrashlytics.getInstance().recordException(ignore)
                ignore.printStackTrace()
            }
        }

        /**
         * Tab and news type codes. getTabTitle and getTabIcon map NOTIFICATIONS through
         * NATIONAL_TEAM plus BONUS and fall back to defaults for the others.
         */
        const val NOTIFICATIONS = 1
        const val NEWS = 2
        const val CLUB = 3
        const val LEAGUE = 4
        const val TRANSFERS = 5
        const val NATIONAL_TEAM = 6
        const val TRENDING = 10
        const val ARCHIVE = 11
        const val DIGESTED = 12
        const val COMMENTED = 13
        const val TOPIC = 14
        const val BONUS = 15
        const val VIDEOS = 16
        const val TYPE = "news_type"
    }
}
