/*
 * Stand-in for ML Kit face detection, which no registry here serves. It keeps the members
 * FaceCam calls and finds a face by skin tone instead of a trained model.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor(val minFaceSize: Float) {
    class Builder {
        private var minFace = 0.1f

        /** The skin rule has one speed, so the mode changes nothing. */
        fun setPerformanceMode(mode: Int) = this

        fun setMinFaceSize(size: Float) = apply { minFace = size }

        fun build() = FaceDetectorOptions(minFace)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

object FaceDetection {
    fun getClient(options: FaceDetectorOptions) = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {
    /** The bounding box of the skin-toned pixels is one face when it is at least minFaceSize
     *  of the image width; otherwise there is none. */
    fun process(image: InputImage): Task<List<Face>> {
        val bmp = image.bitmapInternal ?: return Tasks.forResult(emptyList())
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        var l = w; var t = h; var r = -1; var b = -1
        for (y in 0 until h) for (x in 0 until w) {
            if (skin(px[y * w + x])) {
                if (x < l) l = x; if (x > r) r = x
                if (y < t) t = y; if (y > b) b = y
            }
        }
        val box = Rect(l, t, r + 1, b + 1)
        return Tasks.forResult(if (r >= 0 && box.width() >= options.minFaceSize * w) listOf(Face(box)) else emptyList())
    }

    /** A plain RGB skin rule for daylight. */
    private fun skin(c: Int): Boolean {
        val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
        return r > 95 && g > 40 && b > 20 && maxOf(r, g, b) - minOf(r, g, b) > 15 &&
            r - g > 15 && r > b
    }

    fun close() {}
}
