/*
 * Renders one clip as an export job. render picks a layout effect, StackEffect for STACK and FILL
 * or BlurFitEffect for FIT, then adds one OverlayEffect that carries a static hook card and a
 * caption overlay that changes over time. stack and captionPx work in output pixels measured down
 * from the top, and render turns those values into GL coordinates for the overlay anchors. The
 * Transformer is built, started, polled and cancelled only on the main looper, and the suspend
 * call returns on completion or throws on error.
 */
package online.belderio.autometa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.StaticOverlaySettings
import androidx.media3.effect.TextureOverlay
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import com.google.common.collect.ImmutableList

import java.io.File

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlinx.coroutines.suspendCancellableCoroutine

/** Renders one clip to a 1080×1920 vertical mp4 with Media3 Transformer:
 *  stacked, fill or blurred-fit layout, a burned-in hook card and captions. */
object ClipRender {

    /**
     * Output frame size in pixels. Every y value computed in this object is measured down from the
     * top of this frame.
     */
    const val W = 1080
    const val H = 1920

    /**
     * startMs is inclusive and endMs exclusive; CaptionOverlay compares both against the frame's
     * presentation time in milliseconds.
     */
    data class Caption(val startMs: Long, val endMs: Long, val text: String)

    /** Splits the frame into a face-cam band on top (600–760px tall) and a
     *  game crop below; returns the cam crop, the game crop and the top
     *  band's share of the output height. */
    fun stack(cam: StackEffect.Rect, srcW: Int, srcH: Int): Triple<StackEffect.Rect, StackEffect.Rect, Float> {
        /**
         * This is the band height when the cam crop is scaled to full width. For example, a
         * 480×360 cam gives 360*1080/480 = 810, which exceeds 760.
         */
        var topH = cam.h * W.toFloat() / cam.w
        var camRect = cam
        if (topH > 760f) {
            val h = FaceCam.even(cam.w * 760f / W)
            // The crop is trimmed almost entirely from the bottom, because y moves down by only 4%
            // of the removed height.
            camRect = cam.copy(y = FaceCam.even(cam.y + (cam.h - h) * 0.04f), h = h)
            topH = 760f
        }
        /**
         * When the band is too short, the crop is narrowed so its width-to-height ratio matches
         * 1080:600. It stays centred on the old crop and clamped inside the source. For example, a
         * 640×300 cam gives w = 540, and x moves right by 50.
         */
        if (topH < 600f) {
            val w = minOf(srcW, FaceCam.even(camRect.h * W / 600f))
            camRect = camRect.copy(
                x = FaceCam.even((camRect.x + (camRect.w - w) / 2f).coerceIn(0f, (srcW - w).toFloat())),
                w = w
            )
            topH = 600f
        }
        val bottomH = H - topH
        /**
         * The game crop takes the full source height, with a width that matches the bottom band's
         * aspect. For example, a 1920×1080 source with topH 700 gives bottomH 1220 and gameW
         * 1080*1080/1220 ≈ 956.
         */
        var gameW = srcH * W / bottomH
        var gameH = srcH.toFloat()
        /**
         * If the source is too narrow for that width, the crop uses the full source width and
         * shrinks its height instead.
         */
        if (gameW > srcW) {
            gameH = bottomH * srcW / W
            gameW = srcW.toFloat()
        }
        var gameX = (srcW - gameW) / 2f
        val gameY = (srcH - gameH) / 2f
        // Move the game crop beside the face cam when the centered crop overlaps it.
        if (cam.x < gameX + gameW && gameX < cam.x + cam.w && cam.y < gameY + gameH && gameY < cam.y + cam.h) {
            // A cam on the right half pushes the game crop to end at the cam's left edge;
            // otherwise the crop starts at the cam's right edge. If that side would leave the
            // source, the crop stays centred.
            val side = if (cam.x + cam.w / 2f > srcW / 2f) cam.x - gameW else (cam.x + cam.w).toFloat()
            if (side >= 0f && side + gameW <= srcW) gameX = side
        }
        val game = StackEffect.Rect(
            FaceCam.even(gameX), FaceCam.even(gameY), FaceCam.even(gameW), FaceCam.even(gameH)
        )
        return Triple(camRect, game, topH / H)
    }

    /** Where the caption baseline sits for a given layout. */
    fun captionPx(layout: ClipLayout, srcW: Int, srcH: Int): Float = when (layout.mode) {
        // The caption sits 45% of the way down the bottom band. For example, topH 700 gives 700 +
        // 1220*0.45 = 1249.
        ClipLayout.Mode.STACK -> layout.topH + (H - layout.topH) * 0.45f
        ClipLayout.Mode.FILL  -> H * 0.72f
        ClipLayout.Mode.FIT   -> {
            // For a 1920×1080 source, zoom 1.2 gives contentH = 1296*1080/1920 = 729. The bottom
            // edge is then at 1324.5, and the caption at 1458.9. A 1080×1920 source gives 2054.4,
            // which is below the frame; render clamps it.
            val contentH = (W * fitZoom(srcW, srcH)) * srcH / srcW
            val fittedH = minOf(H.toFloat(), contentH)
            val bottom = (H + fittedH) / 2f
            bottom + 134.4f
        }
    }

    /** Zoom applied in FIT: landscape sources are enlarged slightly. */
    fun fitZoom(srcW: Int, srcH: Int): Float =
        if (srcW > srcH) 1.2f else 1f

    suspend fun render(
        context: Context,
        uri: Uri,
        startMs: Long,
        endMs: Long,
        layout: ClipLayout,
        srcW: Int,
        srcH: Int,
        hook: String,
        captions: List<Caption>,
        out: File,
        progress: (Int) -> Unit,
    ) {
        // Effects run in list order, so the overlays are drawn onto the frame that the layout
        // effect produced.
        val effects = mutableListOf<Effect>()
        when (layout.mode) {
            ClipLayout.Mode.STACK -> effects += StackEffect(
                srcW, srcH, layout.cam.rect(), layout.game.rect(), layout.topH / H
            )
            // FILL passes the same rect as both crops with a top share of 1.
            ClipLayout.Mode.FILL -> effects += StackEffect(
                srcW, srcH, layout.fill.rect(), layout.fill.rect(), 1f
            )
            ClipLayout.Mode.FIT -> effects += BlurFitEffect(srcW, srcH, fitZoom(srcW, srcH))
        }

        // Overlays in GL NDC (y up: +1 top, -1 bottom).
        val hookBmp = hookBitmap(hook)
        // Pixel y is converted to normalised device coordinates as 1 - 2*px/H. For example, px 480
        // gives 0.5 and px 1249 gives about -0.30.
        val hookY = 1f - layout.hookYOrDefault(srcW, srcH) * 2f / H
        // The caption anchor is kept no lower than -0.85, which is pixel 1776. The portrait FIT
        // value of 2054.4 would otherwise give about -1.14.
        val captionY = max(-0.85f, 1f - captionPx(layout, srcW, srcH) * 2f / H)

        val overlay = BitmapOverlay.createStaticBitmapOverlay(
            hookBmp,
            StaticOverlaySettings.Builder().setBackgroundFrameAnchor(0f, hookY).build()
        )
        effects += OverlayEffect(
            ImmutableList.of<TextureOverlay>(overlay, CaptionOverlay(captions, captionY))
        )

        // The source is clipped to startMs..endMs. Only video effects are given; the audio effect
        // list is empty.
        val edited = EditedMediaItem.Builder(
            MediaItem.Builder()
                .setUri(uri)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(startMs)
                        .setEndPositionMs(endMs)
                        .build()
                )
                .build()
        ).setEffects(Effects(ImmutableList.of(), effects)).build()

        // Transformer is used from a single looper thread. Building, starting, polling and
        // cancelling all happen on the main looper, so the listener and the progress callback run
        // there as well.
        val main = Handler(Looper.getMainLooper())
        suspendCancellableCoroutine { cont ->
            main.post {
                val listener = object : Transformer.Listener {
                    override fun onCompleted(
                        composition: Composition,
                        result: ExportResult
                    ) {
                        // The isActive guard stops a second resume after a cancellation or an
                        // earlier completion.
                        if (cont.isActive) cont.resume(Unit)
                    }

                    override fun onError(
                        composition: Composition,
                        result: ExportResult,
                        t: ExportException
                    ) {
                        if (cont.isActive) cont.resumeWithException(t)
                    }
                }
                val transformer = Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(listener)
                    .build()
                // Start can throw at once (an unreadable source, say): that fails the render too.
                try { transformer.start(edited, out.absolutePath) }
                catch (e: Exception) { cont.resumeWithException(e); return@post }
                val holder = ProgressHolder()
                // Starting at -1 means the first available reading, even 0, is reported. After
                // that, progress is called only when the percentage changes.
                var lastPct = -1
                val poll = object : Runnable {
                    override fun run() {
                        // Once the continuation has completed, failed or been cancelled, the loop
                        // stops rescheduling itself.
                        if (!cont.isActive) return
                        if (transformer.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE
                            && holder.progress != lastPct
                        ) {
                            lastPct = holder.progress
                            progress(lastPct)
                        }
                        main.postDelayed(this, 500)
                    }
                }
                main.post(poll)
                // Cancellation can arrive on any thread, so the cancel call is posted back to the
                // main looper.
                cont.invokeOnCancellation { main.post { transformer.cancel() } }
            }
        }
    }

    /** Rounded white hook card: centered bold text, wrapped at 800px,
     *  at most three lines. */
    fun hookBitmap(text: String): Bitmap {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(17, 17, 17)
            textSize = 54f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val maxW = 800
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, maxW)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1.05f)
            .setMaxLines(3)
            // Without an ellipsis StaticLayout keeps every line past the third.
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
        val textW = (0 until layout.lineCount).fold(0f) { acc, i -> maxOf(acc, layout.getLineWidth(i)) }
        // The bitmap is the widest line plus 30px on each side, and the layout height plus 18px
        // above and below.
        val bmpW = textW.toInt() + 60
        val bmpH = layout.height + 36
        val bmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(RectF(0f, 0f, bmpW.toFloat(), bmpH.toFloat()), 22f, 22f, bg)
        canvas.save()
        // StaticLayout centres each line within 800px, so shifting by (textW - 800)/2 puts the
        // widest line at x = 30. For example, with textW 500 the shift is -120, which moves a line
        // at 150 to 30.
        canvas.translate(30f + (textW - maxW) / 2f, 18f)
        layout.draw(canvas)
        canvas.restore()
        return bmp
    }

    /** Captions: bold, yellow fill, black outline, all caps. */
    private class CaptionOverlay(
        private val caps: List<Caption>,
        private val y: Float,
    ) : BitmapOverlay() {

        /**
         * A transparent bitmap is shown while no caption is active. Starting lastIdx at -2, which
         * differs from the "none" value -1, forces the first call to compute.
         */
        private val blank = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        private var lastIdx = -2
        private var last: Bitmap = blank

        override fun getBitmap(presentationTimeUs: Long): Bitmap {
            val ms = presentationTimeUs / 1000
            // When captions overlap, the first one in list order wins. The list is scanned on
            // every frame.
            val idx = caps.indexOfFirst { ms >= it.startMs && ms < it.endMs }
            // A new bitmap is drawn only when the active caption changes; frames within the same
            // caption reuse the cached one.
            if (idx == lastIdx) return last
            lastIdx = idx
            last = if (idx < 0) blank else draw(caps[idx].text.uppercase())
            return last
        }

        private fun draw(t: String): Bitmap {
            val fill = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.rgb(255, 214, 0)
                textSize = 84f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            }
            val stroke = TextPaint(fill).apply {
                color = Color.BLACK
                style = Paint.Style.STROKE
                strokeWidth = 14f
                strokeJoin = Paint.Join.ROUND
            }
            // The measured width is capped at 1000, so the bitmap is at most 1040px wide, and text
            // wider than that runs past its right edge.
            val textW = fill.measureText(t).coerceAtMost(1000f)
            val pad = 20f
            val bmp = Bitmap.createBitmap(
                (textW + pad * 2).toInt(), 130, Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bmp)
            // The outline is drawn first and the fill on top, so only the outer half of the 14px
            // stroke stays visible. The 98px baseline leaves room for descenders in the 130px
            // height.
            canvas.drawText(t, pad, 98f, stroke)
            canvas.drawText(t, pad, 98f, fill)
            return bmp
        }

        /**
         * The same centred anchor is returned for every frame; only the bitmap changes over time.
         */
        override fun getOverlaySettings(presentationTimeUs: Long) =
            StaticOverlaySettings.Builder().setBackgroundFrameAnchor(0f, y).build()
    }
}
