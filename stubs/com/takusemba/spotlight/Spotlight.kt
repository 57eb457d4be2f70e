// Stand-in for TakuSemba's Spotlight (not served here): start() lays a full-screen overlay in
// the overlay colour over the activity's decor view, with the first target's title and
// description placed next to its point; a touch closes it when closed-on-touched-outside is set.
package com.takusemba.spotlight

import android.animation.TimeInterpolator
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.takusemba.spotlight.target.SimpleTarget

interface OnSpotlightStateChangedListener {
    fun onStarted()
    fun onEnded()
}

class Spotlight private constructor(private val activity: Activity) {
    private var overlayColorRes = 0
    private var duration = 1000L
    private var interpolator: TimeInterpolator? = null
    private var targets: List<SimpleTarget> = emptyList()
    private var closedOnTouchedOutside = false
    private var listener: OnSpotlightStateChangedListener? = null
    private var overlay: View? = null

    fun setOverlayColor(colorRes: Int) = apply { overlayColorRes = colorRes }
    fun setDuration(ms: Long) = apply { duration = ms }
    fun setAnimation(animation: TimeInterpolator) = apply { interpolator = animation }
    fun setTargets(targets: List<SimpleTarget>) = apply { this.targets = targets }
    fun setClosedOnTouchedOutside(closed: Boolean) = apply { closedOnTouchedOutside = closed }
    fun setOnSpotlightStateListener(l: OnSpotlightStateChangedListener) = apply { listener = l }

    /**
     * Only the first target gets its text, and no circle is cut out of the overlay, unlike the
     * library's Spotlight, which lights a circle around each target's point in turn.
     */
    fun start() {
        val decor = activity.window.decorView as ViewGroup
        val view = FrameLayout(activity)
        if (overlayColorRes != 0) view.setBackgroundColor(activity.getColor(overlayColorRes))
        view.isClickable = true // the overlay takes every touch
        // A touch ends the whole spotlight here, while the library moves on to the next target and
        // ends only after the last one.
        view.setOnClickListener { if (closedOnTouchedOutside) finish() }
        targets.firstOrNull()?.let { view.addView(textFor(it, decor.height)) }
        decor.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        overlay = view
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(duration).setInterpolator(interpolator).start()
        listener?.onStarted()
    }

    /** Title and description below the lit circle, or above it when the point is low on screen. */
    private fun textFor(target: SimpleTarget, screenHeight: Int): View {
        val box = LinearLayout(activity)
        box.orientation = LinearLayout.VERTICAL
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        box.setPadding(padding, padding, padding, padding)
        val title = TextView(activity)
        title.text = target.title
        title.textSize = 24f
        title.setTypeface(title.typeface, Typeface.BOLD)
        title.setTextColor(Color.WHITE)
        val description = TextView(activity)
        description.text = target.description
        description.textSize = 16f
        description.setTextColor(Color.WHITE)
        box.addView(title)
        box.addView(description)
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val radius = target.shape.radius
        if (screenHeight > 0 && target.point.y > screenHeight / 2f) {
            lp.gravity = Gravity.BOTTOM
            lp.bottomMargin = (screenHeight - target.point.y + radius).toInt().coerceAtLeast(0)
        } else {
            lp.gravity = Gravity.TOP
            lp.topMargin = (target.point.y + radius).toInt().coerceAtLeast(0)
        }
        box.layoutParams = lp
        return box
    }

    private fun finish() {
        val view = overlay ?: return
        overlay = null
        view.animate().cancel()
        (view.parent as? ViewGroup)?.removeView(view)
        listener?.onEnded()
    }

    companion object {
        @JvmStatic
        fun with(activity: Activity) = Spotlight(activity)
    }
}
