/*
 * Shows the splash layout and then hands off to MainActivity, finishing itself so that Back does
 * not return to it. On API 31 and above the hand-off waits 1000 ms, runs on the image view's
 * message queue and fades between screens. Below API 31 it starts MainActivity at once, with the
 * default transition.
 */
package com.zalroria.manunited.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Window
import androidx.appcompat.widget.AppCompatImageView
import com.zalroria.manunited.BaseActivity
import com.zalroria.manunited.R
import com.zalroria.manunited.helpers.Utils

@Suppress("unused")
class SplashActivity : BaseActivity() {
    /**
     * Bound in bindViews; used here only as the view on which the delayed hand-off is posted.
     */
    private lateinit var imageView: AppCompatImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        Utils.log(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_splash)
        bindViews()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            imageView.postDelayed(
                {
                    // Back within the delay has already closed the splash; nothing is opened then.
                    if (isFinishing) return@postDelayed
                    val homeActivity = Intent(this, MainActivity::class.java)
                    startActivity(homeActivity)
                    finish()
                    // Called after startActivity and finish so the fade pair replaces the default
                    // animation for this switch.
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                },
                1000L,
            )
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun bindViews() {
        imageView = findViewById(R.id.splash_img)
    }

    companion object {
        /**
         * Class simple name used as the log tag.
         */
        val TAG: String = SplashActivity::class.java.simpleName
    }
}
