package online.belderio.autometa

import kotlin.math.roundToInt

/** A rect in source pixels, as placed by hand in the editor. */
data class Box(var x: Float, var y: Float, var w: Float, var h: Float) {
    constructor(x: Int, y: Int, w: Int, h: Int) : this(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat())

    fun copyBox() = copy()

    /** The whole-pixel rect that StackEffect samples. */
    fun rect() = StackEffect.Rect(x.roundToInt(), y.roundToInt(), w.roundToInt(), h.roundToInt())
}
