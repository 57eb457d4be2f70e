// Stand-in for TakuSemba's Spotlight Circle shape (not served here): the radius of the lit
// area around a target, in pixels.
package com.takusemba.spotlight.shape

class Circle(val radius: Float)
