package online.belderio.autometa

import android.content.Context
import android.opengl.GLES20
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.GlProgram
import androidx.media3.common.util.GlUtil
import androidx.media3.common.util.Size
import androidx.media3.effect.BaseGlShaderProgram
import androidx.media3.effect.GlEffect
import androidx.media3.effect.GlShaderProgram

/**
 * The blur-fit layout on the GPU: a vertically centred band showing the source scaled to the
 * output width and zoomed horizontally about its centre, over a dimmed, blurred, cover-scaled
 * copy of the source, all written to an outW x outH target.
 */
class BlurFitEffect(
    private val srcW: Int,
    private val srcH: Int,
    private val zoom: Float = 1.2f,
    private val outW: Int = ClipRender.W,
    private val outH: Int = ClipRender.H,
) : GlEffect {

    override fun toGlShaderProgram(context: Context, useHdr: Boolean): GlShaderProgram = Program()

    /**
     * No high-precision colour, and an output texture pool of one.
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

        // Every input size is drawn into the fixed output size.
        override fun configure(inputWidth: Int, inputHeight: Int) = Size(outW, outH)

        override fun drawFrame(inputTexId: Int, presentationTimeUs: Long) {
            try {
                program.use()
                program.setSamplerTexIdUniform("uTexSampler", inputTexId, 0)
                // Band height as a fraction of the output: the source scaled to the output
                // width and zoomed, capped at the full height.
                val band = (outW * zoom * srcH / srcW / outH).coerceAtMost(1f)
                program.setFloatUniform("uBand", band)
                program.setFloatUniform("uZoom", zoom)
                // Background: cover-scaled horizontally (overflow trimmed), then blurred.
                val coverW = srcH.toFloat() * outW / outH / srcW
                program.setFloatUniform("uCoverW", coverW)
                // Dividing the x offsets by this keeps the blur ring round in source pixels.
                program.setFloatUniform("uAspect", srcW.toFloat() / srcH)
                program.bindAttributesAndUniforms()
                // Four vertices of the full-screen quad cover every output pixel.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            } catch (e: GlUtil.GlException) {
                throw VideoFrameProcessingException(e, presentationTimeUs)
            }
        }

        override fun release() {
            super.release()
            try {
                program.delete()
            } catch (e: GlUtil.GlException) {
                throw VideoFrameProcessingException(e)
            }
        }
    }

    companion object {
        // vPos runs 0..1. Inside the band (y-centered) the source is sampled horizontally
        // zoomed about centre; outside, a cheap 24-tap ring blur of the cover-scaled source,
        // at half brightness.
        private const val VERTEX = """
            attribute vec4 aFramePosition;
            varying vec2 vPos;
            void main() {
              gl_Position = aFramePosition;
              vPos = aFramePosition.xy * 0.5 + 0.5;
            }
        """
        /**
         * 0.5236 rad is 30°, so the 12 angles go once round the circle. With taps at radius r and
         * 0.45r that makes 24 samples, and dividing by 24 averages them before the 0.5 dimming.
         */
        private const val FRAGMENT = """
            precision highp float;
            uniform sampler2D uTexSampler;
            uniform float uBand;
            uniform float uZoom;
            uniform float uCoverW;
            uniform float uAspect;
            varying vec2 vPos;
            void main() {
              float b0 = 0.5 - uBand * 0.5;
              if (vPos.y >= b0 && vPos.y <= b0 + uBand) {
                float t = (vPos.y - b0) / uBand;
                float u = 0.5 + (vPos.x - 0.5) / uZoom;
                gl_FragColor = texture2D(uTexSampler, vec2(u, t));
              } else {
                vec2 c = vec2(0.5 + (vPos.x - 0.5) * uCoverW, vPos.y);
                vec3 acc = vec3(0.0);
                float r = 0.035;
                for (int i = 0; i < 12; i++) {
                  float a = float(i) * 0.5236;
                  vec2 o = vec2(cos(a) * r / uAspect, sin(a) * r);
                  acc += texture2D(uTexSampler, c + o).rgb + texture2D(uTexSampler, c + o * 0.45).rgb;
                }
                gl_FragColor = vec4(acc / 24.0 * 0.5, 1.0);
              }
            }
        """
    }
}
