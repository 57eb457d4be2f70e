/*
 * MainActivity hosts the app's bottom-navigation tabs as fragments and holds back the main screen
 * until startup work is done. onCreate inflates the layout and wires back-press handling, then
 * takes one of three paths: fetch API settings if the app is not initialized, load an app-open ad
 * if one is due, or set up the main screen at once. Each path ends in setupMainScreen, whether its
 * work succeeds or fails. setupBottomNavigation must run before setupMainScreen and the back
 * callback, because both use mBottomNavigation.
 */
package com.zalroria.manunited.activities

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.BaseFragment
import com.zalroria.manunited.R
import com.zalroria.manunited.fragments.CommentsFragment
import com.zalroria.manunited.fragments.NewsPagerFragment
import com.zalroria.manunited.fragments.SettingsFragment
import com.zalroria.manunited.helpers.SettingsManager
import com.zalroria.manunited.helpers.Utils
import com.zalroria.manunited.models.pojo.ApiSettings
import com.zalroria.manunited.services.AppNetworkService
import com.zalroria.manunited.services.ServiceGenerator
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : BaseActivity() {

    companion object {
        val TAG: String = MainActivity::class.java.simpleName
    }

    /**
     * Assigned in setupBottomNavigation, so reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mBottomNavigation: BottomNavigationView

    fun setupBottomNavigation() {
        mBottomNavigation = findViewById(R.id.bottom_navigation_layout)
        // The comments tab starts hidden, and no code in this class makes it visible again.
        mBottomNavigation.menu.findItem(R.id.comments).isVisible = false

        // The callback is tied to this activity's lifecycle and is always enabled. From any tab
        // other than news, back returns to news, and from news it closes the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (mBottomNavigation.selectedItemId != R.id.news) {
                    mBottomNavigation.selectedItemId = R.id.news
                    showFragment(R.id.news)
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Each tab's fragment is tagged with its menu item id as a string. It is created once and
     * afterwards only hidden or shown, so it keeps its state between tab switches.
     */
    fun showFragment(itemId: Int) {
        val transaction =
            supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        var fragment = supportFragmentManager.findFragmentByTag(itemId.toString())
        // Every attached fragment is hidden, including the one about to be shown. The show later
        // in the same transaction undoes that for the target.
        for (frag in supportFragmentManager.fragments) {
            transaction.hide(frag)
        }
        if (fragment == null) {
            // For example, the first switch to settings hides the news pager and adds a
            // SettingsFragment tagged with the settings id. An unknown id gets a news pager stored
            // under that unknown id's tag.
            fragment = when {
                itemId == R.id.news -> NewsPagerFragment.newInstance()
                itemId == R.id.comments -> CommentsFragment.newInstance()
                itemId == R.id.settings -> SettingsFragment.newInstance()
                else -> NewsPagerFragment.newInstance()
            }
            transaction.add(R.id.fragment_layout, fragment, itemId.toString())
                .commitAllowingStateLoss()
        } else {
            transaction.show(fragment)
                .commitAllowingStateLoss()
        }
    }

    fun checkVersionUpdate() {
        val currentVersion = Utils.getCurrentVersion(this)
        val lastKnownVersion = SettingsManager.getLastKnownVersion(this)

        Utils.log(TAG, "currentVersion: $currentVersion; lastKnownVersion: $lastKnownVersion")

        // The new version is stored before the dialog is shown, so the dialog appears at most once
        // per upgrade.
        if (currentVersion > lastKnownVersion) {
            SettingsManager.setLastKnownVersion(this, currentVersion)
            // Example: an upgrade from version 20 to 30 shows the dialog and clears the rated
            // flag. When the stored version is 27 or more, or below 1, nothing is shown.
            if (1 <= lastKnownVersion && lastKnownVersion < 27) {
                showUpdateDialog(R.string.update_dialog_message_27)
                SettingsManager.setRated(this, false)
            }
        }
    }

    fun showUpdateDialog(@StringRes stringResource: Int) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.update_dialog_title).uppercase())
        builder.setMessage(getString(stringResource))
        // A null listener means the button only dismisses the dialog. Because the dialog is not
        // cancelable, this button is the only way to close it.
        builder.setPositiveButton(getString(R.string.label_ok), null)
        builder.setCancelable(false)
        val dialog = builder.create()
        dialog.show()

        // The views are looked up after show(), because the dialog's content views exist only once
        // it has been shown.
        val title = dialog.window?.findViewById<View>(R.id.alertTitle) as TextView
        val message = dialog.window?.findViewById<View>(android.R.id.message) as TextView
        val positiveButton = dialog.window?.findViewById<View>(android.R.id.button1) as Button
        positiveButton.setTextColor(ContextCompat.getColor(this, R.color.main_color))
        title.typeface = Utils.getTypeface(this, "typeface_bold")
        message.typeface = Utils.getTypeface(this, "typeface_regular")
        positiveButton.typeface = Utils.getTypeface(this, "typeface_bold")
        message.textSize = 20f
        positiveButton.textSize = 16f
    }

    fun setupMainScreen() {
        // Setup runs after a settings fetch, after an ad, or directly, so this is where version
        // checks, the last-active stamp and the permission prompt happen.
        checkVersionUpdate()
        SettingsManager.setLastActive(this)
        requestNotificationPermissionIfNeeded()

        // digested and trending open a separate list screen instead of a tab
        mBottomNavigation.setOnItemSelectedListener {
            // Digested and trending reach the trailing false, so their items are not marked
            // selected and the current tab stays highlighted.
            when (it.itemId) {
                R.id.digested ->
                    startActivity(
                        Intent(this, NewsListActivity::class.java)
                            .putExtra("news_type", BaseFragment.DIGESTED)
                    )

                R.id.trending ->
                    startActivity(
                        Intent(this, NewsListActivity::class.java)
                            .putExtra("news_type", BaseFragment.TRENDING)
                    )

                else -> {
                    showFragment(it.itemId)
                    // Returning true marks the tapped item as selected.
                    return@setOnItemSelectedListener true
                }
            }
            false
        }

        // The news tab is shown first, whichever path led here.
        showFragment(R.id.news)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mApp.logEvent(TAG)

        setupBottomNavigation()

        // The else after loadAppOpenAd belongs to the inner if. Initialized with an ad due loads
        // the ad, initialized without one sets up the screen, and not initialized fetches
        // settings.
        if (mApp.isInitialized())
            if (mApp.shouldLoadAppOpenAd())
                loadAppOpenAd()
            else
                setupMainScreen()
        else
            fetchApiSettings()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions nothing is
     * requested.
     */
    fun requestNotificationPermissionIfNeeded() {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED)
        ) {
            // When the platform reports that a rationale should be shown, an explanatory dialog
            // comes first. Its neutral button dismisses without asking; otherwise the system
            // prompt appears directly.
            if (shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.notifications_dialog_title).uppercase())
                builder.setMessage(
                    getString(
                        R.string.notifications_dialog_message,
                        getString(R.string.app_name_full)
                    )
                )
                builder.setPositiveButton(getString(R.string.notifications_dialog_positive_btn)) { _, _ ->
                    requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 102)
                }
                builder.setNeutralButton(getString(R.string.notifications_dialog_neutral_btn), null)
                builder.setCancelable(false)
                val dialog = builder.create()
                dialog.show()

                val title = dialog.window?.findViewById<View>(R.id.alertTitle) as TextView
                val message = dialog.window?.findViewById<View>(android.R.id.message) as TextView
                val positiveButton = dialog.window?.findViewById<View>(android.R.id.button1) as Button
                val neutralButton = dialog.window?.findViewById<View>(android.R.id.button3) as Button
                positiveButton.setTextColor(ContextCompat.getColor(this, R.color.main_color))
                neutralButton.setTextColor(ContextCompat.getColor(this, R.color.main_color))
                title.typeface = Utils.getTypeface(this, "typeface_bold")
                message.typeface = Utils.getTypeface(this, "typeface_regular")
                positiveButton.typeface = Utils.getTypeface(this, "typeface_bold")
                neutralButton.typeface = Utils.getTypeface(this, "typeface_bold")
                message.textSize = 20f
                positiveButton.textSize = 16f
                neutralButton.textSize = 16f
            } else
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 102)
        }
    }


    /**
     * The request runs asynchronously through Retrofit. Failure still leads to setupMainScreen, so
     * the app opens without fresh settings and the error goes to Crashlytics.
     */
    fun fetchApiSettings() {
        val apiService = ServiceGenerator.createService(AppNetworkService::class.java)

        apiService.fetchSettings()
            .enqueue(object : Callback<ApiSettings?> {
                override fun onFailure(call: Call<ApiSettings?>, t: Throwable) {
                    setupMainScreen()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    t.printStackTrace()
                }

                override fun onResponse(
                    call: Call<ApiSettings?>,
                    response: Response<ApiSettings?>
                ) {
                    // Any exception while storing settings or setting up the screen is routed to
                    // onFailure, which calls setupMainScreen again.
                    try {
                        // A non-2xx response becomes an exception carrying the request URL and
                        // takes the same path as a network failure.
                        if (response.isSuccessful) {
                            // The body may be null even on success, and it is passed on as is.
                            mApp.setApiSettings(response.body(), true)
                            setupMainScreen()
                        } else
                            onFailure(
                                call,
                                Exception("$TAG.getApiSettings() ${call.request().url}}")
                            )
                    } catch (e: Exception) {
                        onFailure(call, e)
                    }
                }
            })
    }

    /**
     * The ad is shown as soon as it loads. The main screen is set up only after the ad is
     * dismissed, fails to show, or fails to load.
     */
    fun loadAppOpenAd() {
        AppOpenAd.load(
            this,
            getString(R.string.app_open),
            Utils.getAdRequest(),
            object : AppOpenAd.AppOpenAdLoadCallback() {

                override fun onAdLoaded(appOpenAd: AppOpenAd) {
                    appOpenAd.fullScreenContentCallback = object : FullScreenContentCallback() {

                        override fun onAdDismissedFullScreenContent() {
                            setupMainScreen()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            Utils.log(TAG, "onAdFailedToLoad: " + adError.message)
                            setupMainScreen()
                        }

                        // Nothing happens while the ad is visible; setup waits for dismissal.
                        override fun onAdShowedFullScreenContent() {}
                    }
                    appOpenAd.show(this@MainActivity)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Utils.log(TAG, "onAdFailedToLoad: " + loadAdError.message)
                    setupMainScreen()
                }
            }
        )
    }

}
