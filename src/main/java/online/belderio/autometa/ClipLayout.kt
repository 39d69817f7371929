package online.belderio.autometa

import kotlin.math.max

/**
 * One clip's layout: the mode, the hand-placed rects in source px (camera, game screen and
 * fill crop), the height of the top band and an optional hook text position.
 */
data class ClipLayout(
    var mode: Mode,
    var cam: Box,
    var game: Box,
    var fill: Box,
    var topH: Float,
    var hookY: Float? = null,
) {
    enum class Mode { STACK, FIT, FILL }

    fun copyLayout() = ClipLayout(mode, cam.copyBox(), game.copyBox(), fill.copyBox(), topH, hookY)

    /**
     * For example, topH 600 gives a camera aspect of 1.8 and a game aspect of 1080/1320 ≈ 0.82.
     */
    fun camAspect() = ClipRender.W / topH
    fun gameAspect() = ClipRender.W / (ClipRender.H - topH)

    /** A box keeps its centre and its width (clamped to the source); the height follows from
     *  the band's aspect, and the box is nudged back inside the source. */
    fun fitBox(b: Box, aspect: Float, sw: Int, sh: Int): Box {
        val w = b.w.coerceIn(24f, sw.toFloat())
        var h = w / aspect
        var bw = w
        // A box too tall for the source is capped at the source height, and its width shrinks to
        // keep the aspect.
        if (h > sh) { h = sh.toFloat(); bw = h * aspect }
        val cx = b.x + b.w / 2
        val cy = b.y + b.h / 2
        // The clamp ranges are valid because bw ≤ sw and h ≤ sh. A source narrower than 24 px
        // makes the width clamp throw.
        return Box((cx - bw / 2).coerceIn(0f, sw - bw), (cy - h / 2).coerceIn(0f, sh - h), bw, h)
    }

    /** Moving the crop line keeps both hand-placed boxes, but each one's shape follows the
     *  band it sits in, its centre nudged back inside the source. */
    fun setTopH(v: Float, sw: Int, sh: Int) {
        topH = v.coerceIn(420f, 1200f)
        // topH must be set first, because both aspects are derived from it.
        cam = fitBox(cam, camAspect(), sw, sh)
        game = fitBox(game, gameAspect(), sw, sh)
    }

    fun hookYOrDefault(sw: Int, sh: Int) = hookY ?: when (mode) {
        Mode.STACK -> topH
        Mode.FILL -> 330f
        // The top of the fitted video, minus 70, floored at 120. For 1920x1080 this is (1920 −
        // 607.5)/2 − 70 ≈ 586.
        Mode.FIT -> max(120f, (ClipRender.H - ClipRender.W.toFloat() * sh / sw) / 2 - 70)
    }

    companion object {
        /** The untouched layout: the camera rect (or, with no camera, a default one), the
         *  stacked camera and game rects derived from it, and a centred 9:16 fill crop. */
        fun default(cam: StackEffect.Rect?, sw: Int, sh: Int): ClipLayout {
            val hasCam = cam != null
            val camR = cam ?: StackEffect.Rect(
                FaceCam.even(sw * 0.02f), FaceCam.even(sh * 0.5f),
                FaceCam.even(sw * 0.26f), FaceCam.even(sw * 0.26f * 690 / ClipRender.W),
            )
            // topH comes back as a fraction of the output height and is scaled to 1920 px below.
            val (camS, gameR, topH) = ClipRender.stack(camR, sw, sh)
            var fillW = sh * ClipRender.W.toFloat() / ClipRender.H
            var fillH = sh.toFloat()
            // A 9:16 crop at full height. If that is wider than the source, use full width
            // instead. For 1920x1080 this is 607.5x1080.
            if (fillW > sw) { fillH = sw * ClipRender.H.toFloat() / ClipRender.W; fillW = sw.toFloat() }
            return ClipLayout(
                mode = if (hasCam) Mode.STACK else if (sw > sh) Mode.FIT else Mode.FILL,
                cam = Box(camS.x, camS.y, camS.w, camS.h),
                game = Box(gameR.x, gameR.y, gameR.w, gameR.h),
                fill = Box((sw - fillW) / 2, (sh - fillH) / 2, fillW, fillH),
                topH = topH * ClipRender.H,
            )
        }
    }
}
