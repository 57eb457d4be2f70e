// Stand-in for TakuSemba's Spotlight SimpleTarget (not served here): a point in window
// coordinates, its shape, and the title and description shown by the overlay.
package com.takusemba.spotlight.target

import android.app.Activity
import android.graphics.PointF
import com.takusemba.spotlight.shape.Circle

class SimpleTarget private constructor(
    val point: PointF,
    val shape: Circle,
    val title: CharSequence,
    val description: CharSequence
) {
    class Builder(private val activity: Activity) {
        private var point = PointF(0f, 0f)
        private var shape = Circle(100f)
        private var title: CharSequence = ""
        private var description: CharSequence = ""

        fun setPoint(x: Float, y: Float) = apply { point = PointF(x, y) }
        fun setShape(shape: Circle) = apply { this.shape = shape }
        fun setTitle(title: CharSequence) = apply { this.title = title }
        fun setDescription(description: CharSequence) = apply { this.description = description }
        fun build() = SimpleTarget(point, shape, title, description)
    }
}
