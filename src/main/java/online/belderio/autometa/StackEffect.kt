package online.belderio.autometa

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * Composes a vertical top/bottom stack from one landscape frame.
 *
 * The output is split at `topFrac`:
 *
 *   - The top band samples the camera rect of the source frame.
 *   - The bottom band samples the game rect of the source frame.
 */
@UnstableApi
class StackEffect(
    private val srcW: Int,
    private val srcH: Int,
    /** source pixel rect for top (camera) */
    private val cam: Rect,
    /** source pixel rect for bottom (gameplay) */
    private val game: Rect,
    /** fraction of output height given to camera (bottom = 1 - topFrac) */
    private val topFrac: Float,
    private val outW: Int = ClipRender.W,
    private val outH: Int = ClipRender.H,
) : GlEffect {

    /**
     * Coordinates are source pixels with y measured down from the top of the frame, since rectUv
     * flips them into GL's bottom-up texture space.
     */
    data class Rect(val x: Int, val y: Int, val w: Int, val h: Int)

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = Program()

    /**
     * The quad uses the full normalized bounds, so vPos in the shader spans the whole output.
     */
    private inner class Program : BaseGlShaderProgram(false, 1) {
        private val program: GlProgram = try {
            GlProgram(VERTEX, FRAGMENT).apply {
                setBufferAttribute(
                    "aFramePosition",
                    GlUtil.getNormalizedCoordinateBounds(),
                    GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE,
                )
            }
        } catch (e: GlUtil.GlException) {
            throw VideoFrameProcessingException(e)
        }

        /**
         * The output is always outW x outH whatever the input size, and the rects are normalized
         * by srcW/srcH rather than by the input dimensions.
         */
        override fun configure(inputWidth: Int, inputHeight: Int) = Size(outW, outH)

        override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
            try {
                program.use()
                // The input texture is bound to texture unit 0.
                program.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
                program.setFloatsUniform("uCam", rectUv(cam))
                program.setFloatsUniform("uGame", rectUv(game))
                // The shader divides by uTop and by 1 - uTop, so topFrac must lie strictly between
                // 0 and 1. With 1920 output rows and topFrac 0.4, the camera band gets the top 768
                // rows.
                program.setFloatUniform("uTop", topFrac)
                program.bindAttributesAndUniforms()
                // Four strip vertices cover the full-screen quad. Each band stretches its rect to
                // fill it, with no aspect correction.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            } catch (e: GlUtil.GlException) {
                throw VideoFrameProcessingException(e, presentationTimeUs)
            }
        }

        /** convert pixel rect -> normalized (minX, minY, w, h) in GL texture uv space. */
        private fun rectUv(r: Rect): FloatArray {
            val u = r.x.toFloat() / srcW
            // For srcH 1080 and a rect with y 0 and h 540, v = 1 - 540/1080 = 0.5 and dv = 0.5, so
            // the rect spans v 0.5..1.0, the top half of the image.
            val v = 1f - (r.y + r.h).toFloat() / srcH // flip: GL y=0 bottom
            val du = r.w.toFloat() / srcW
            val dv = r.h.toFloat() / srcH
            return floatArrayOf(u, v, du, dv)
        }

        override fun release() {
            super.release()
            try {
                // The program is deleted after the base class releases its own resources.
                program.delete()
            } catch (e: GlUtil.GlException) {
                throw VideoFrameProcessingException(e)
            }
        }
    }

    companion object {
        // vPos in [0,1] across the whole output; v = 1 - vPos.y is the vertical
        // position (1 at top). split at topFrac: above = camera, below = game.
        private const val VERTEX = """
attribute vec4 aFramePosition;
varying vec2 vPos;
void main() {
  gl_Position = aFramePosition;
  vPos = aFramePosition.xy * 0.5 + 0.5;
}"""

        // uTop  = camera band height (fraction of output)
        // uCam  = normalized {u, v, du, dv}: camera pixel rect in GL uv space
        // uGame = normalized {u, v, du, dv}: game pixel rect in GL uv space
        private val FRAGMENT = """
precision highp float;
uniform sampler2D uTexSampler;
uniform vec4 uCam;
uniform vec4 uGame;
uniform float uTop;
varying vec2 vPos;
void main() {
  float seam = 1.0 - uTop;
  vec2 uv;
  if (vPos.y >= seam) {
    float t = (vPos.y - seam) / uTop;
    uv = vec2(uCam.x + vPos.x * uCam.z, uCam.y + t * uCam.w);
  } else {
    float t = vPos.y / seam;
    uv = vec2(uGame.x + vPos.x * uGame.z, uGame.y + t * uGame.w);
  }
  gl_FragColor = texture2D(uTexSampler, uv);
}"""
    }
}
