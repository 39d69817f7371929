package online.belderio.autometa

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import kotlin.math.abs

/**
 * Looks for a fixed "face cam" area in a video.
 *
 * A few frames are sampled and the largest face in each is found. If the face stays in
 * the same spot in most frames, a crop around the face and shoulders is handed back.
 * If the face is too large for a crop, the Result asks for the full source picture.
 */
object FaceCam {

    /** What we found. cam == null means "no usable face cam; use the full picture". */
    data class Result(val cam: StackEffect.Rect?, val full: Boolean, val srcW: Int, val srcH: Int)

    /** times: the time points (in microseconds) to sample. */
    fun find(context: Context, uri: Uri, times: List<Long>, log: (String) -> Unit): Result {
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context, uri)
            // Width and height fall back to 0 when the metadata is missing.
            var srcW = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt() ?: 0
            var srcH = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt() ?: 0
            // Some recordings store pixels rotated; swap width and height so x/y match the
            // picture as it is displayed.
            val rot = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
            if (rot == 90 || rot == 270) { val t = srcW; srcW = srcH; srcH = t }

            val options = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(0.04f)
                .build()
            val detector = FaceDetection.getClient(options)
            try {
                // Run detection on a copy of each frame scaled to 960 px wide.
                val scale = 960f / maxOf(1, srcW)
                // The detection size keeps the source aspect ratio. For example, 1920x1080 gives scale 0.5
                // and a 960x540 frame. maxOf(1, srcW) avoids dividing by zero.
                val dw = (srcW * scale).toInt()
                val dh = (srcH * scale).toInt()
                val faces = ArrayList<FloatArray>() // x, y, w, h in ORIGINAL pixels

                for (us in times) {
                    val frame = mmr.getScaledFrameAtTime(
                        us, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, dw, dh) ?: continue
                    val found = try { Tasks.await(detector.process(InputImage.fromBitmap(frame, 0))) }
                                catch (e: Exception) { emptyList() }
                    // Only the largest face per frame counts. Smaller faces are ignored.
                    val best = found.maxByOrNull { it.boundingBox.width() * it.boundingBox.height() }
                    if (best != null) {
                        val bb = best.boundingBox
                        // Dividing by scale maps the box back to source pixels. At scale 0.5, left 100
                        // becomes 200.
                        faces.add(floatArrayOf(bb.left / scale, bb.top / scale,
                                               bb.width() / scale, bb.height() / scale))
                    }
                    frame.recycle()
                }

                log("face cam: ${faces.size} / ${times.size} frames have a face")
                // Most samples must show a face: 10 samples need 6 faces. A minimum of 2 applies even for
                // few samples.
                if (faces.size < maxOf(2, (times.size * 0.6).toInt()))
                    return Result(null, false, srcW, srcH)

                // Take medians so one head-turn does not skew anything.
                val fx = median(faces) { it[0] }; val fy = median(faces) { it[1] }
                val fw = median(faces) { it[2] }; val fh = median(faces) { it[3] }

                // Require the face to sit in the same spot in most frames.
                // A face counts as steady if it sits within half a face width and height of the median
                // position.
                val steady = faces.count { abs(it[0] - fx) < fw * 0.5f && abs(it[1] - fy) < fh * 0.5f }
                if (steady < maxOf(2, (faces.size * 0.6).toInt())) return Result(null, false, srcW, srcH)

                // If the face is bigger than a third of the picture, show the full picture instead.
                if (fh > srcH * 0.33f) return Result(null, true, srcW, srcH)

                // Keep 16:10, keep the face inside the middle, and show some of the body.
                val cw = minOf(srcW * 0.50f, fw * 4.4f)
                val ch = minOf(srcH * 0.60f, cw * 10f / 16f)
                val cx = (fx + fw / 2f - cw / 2f).coerceIn(0f, srcW - cw)
                // The 0.52 factor puts the face centre slightly above the crop centre, which leaves room
                // for shoulders.
                val cy = (fy + fh * 0.50f - ch * 0.52f).coerceIn(0f, srcH - ch)

                val r = StackEffect.Rect(even(cx), even(cy), even(cw), even(ch))
                log("face cam at ${r.x},${r.y} ${r.w}x${r.h} ($steady frames agree)")
                return Result(r, false, srcW, srcH)
            } finally {
                detector.close()
            }
        } finally {
            mmr.release()
        }
    }

    /**
     * Rounds to the nearest even value, with a minimum of 2. For example, 881 becomes 882 and 0
     * becomes 2.
     */
    fun even(v: Float) = (Math.round(v / 2f) * 2).coerceAtLeast(2)

    private fun median(list: ArrayList<FloatArray>, f: (FloatArray) -> Float): Float {
        // This takes the upper median for even sizes. The list is never empty here because at
        // least 2 faces passed the checks.
        val s = list.map(f).sorted(); return s[s.size / 2]
    }
}
