/*
 * Decodes the first audio track of a content URI to mono float samples at 16 kHz. MediaExtractor
 * feeds compressed samples into a MediaCodec decoder, and the decoded 16-bit frames are mixed down
 * to one channel and linearly resampled into a growing array. The loop takes turns queuing input
 * and draining output until the end-of-stream flag comes back out. A format-change event updates
 * the rate and channel count for later buffers. The codec and extractor are released in finally
 * blocks, even when decoding throws.
 */
package online.belderio.autometa

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteOrder

/** Decode the source's first audio track to mono PCM in one in-memory array. */
object AudioPcm {

    /** The fixed sample rate of the decoded PCM. Source rates are resampled to it with a
     *  linear interpolator. */
    const val RATE = 16_000

    class Pcm(val samples: FloatArray) {
        /**
         * Integer division truncates, so 24,000 samples give 1500 ms.
         */
        val durMs: Long get() = samples.size * 1000L / RATE

        /** Per-250 ms RMS envelope. */
        fun loudness(): FloatArray {
            // 4000 samples at 16 kHz are 250 ms. A trailing partial window is dropped, so fewer
            // than 4000 samples give an empty envelope.
            val n = samples.size / 4000
            return FloatArray(n) { i ->
                var s = 0.0
                for (j in i * 4000 until (i + 1) * 4000) {
                    val v = samples[j]; s += (v * v).toDouble()
                }
                Math.sqrt(s / 4000.0).toFloat()
            }
        }
    }

    fun decode(context: Context, uri: Uri, log: (String) -> Unit): Pcm {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(context, uri, null)
            var track = -1
            for (i in 0 until ex.trackCount) {
                if (ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    track = i; break
                }
            }
            // The IllegalArgumentException propagates only after the outer finally releases the
            // extractor.
            require(track >= 0) { "the video has no audio" }
            ex.selectTrack(track)

            val inFormat = ex.getTrackFormat(track)
            val mime = inFormat.getString(MediaFormat.KEY_MIME)!!
            val codec = MediaCodec.createDecoderByType(mime)
            try {
                codec.configure(inFormat, null, null, 0)
                codec.start()

                var sampleRate = inFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var channels = inFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

                // The initial capacity of 1,048,576 samples is about 65 s at 16 kHz. push doubles
                // the array whenever it is full.
                var out = FloatArray(1 shl 20)
                var n = 0

                // Resampler state carried across decoded blocks: the cursor is measured in source
                // frames, `prev` is the mono sample of the previous source frame.
                var prev = 0f
                // With cursor at 0, the first frame (consumed 0) gives frac 1, so the first output
                // equals that frame's mono value.
                var cursor = 0.0

                val info = MediaCodec.BufferInfo()
                var inputDone = false
                var outputDone = false
                var interleaved = ShortArray(8192)
                var consumed = 0L  // mono frames read from the source so far

                fun push(v: Float) {
                    if (n == out.size) out = out.copyOf(out.size * 2)
                    out[n++] = v
                }

                while (!outputDone) {
                    if (!inputDone) {
                        // The timeout is 10 ms. A negative index means no input buffer is free
                        // yet, so this pass only tries to drain output.
                        val ii = codec.dequeueInputBuffer(10_000)
                        if (ii >= 0) {
                            val buf = codec.getInputBuffer(ii)!!
                            val size = ex.readSampleData(buf, 0)
                            if (size < 0) {
                                // An empty buffer carrying the end-of-stream flag ends input.
                                // Output keeps draining until the decoder echoes the flag.
                                codec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                codec.queueInputBuffer(ii, 0, size, ex.sampleTime, 0)
                                ex.advance()
                            }
                        }
                    }
                    val oi = codec.dequeueOutputBuffer(info, 10_000)
                    when {
                        oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val f = codec.outputFormat
                            sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                        oi >= 0 -> {
                            // Position and limit confine the short view to this buffer's valid
                            // bytes, which are read as native-order 16-bit samples.
                            val buf = codec.getOutputBuffer(oi)!!.order(ByteOrder.nativeOrder())
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            // The byte count is divided by 2 bytes per sample and then by the
                            // channel count. For example, 4096 bytes of stereo make 1024 frames.
                            val frames = info.size / 2 / channels
                            if (interleaved.size < frames * channels) interleaved = ShortArray(frames * channels)
                            buf.asShortBuffer().get(interleaved, 0, frames * channels)
                            // step is the number of source frames per output sample. A 48 kHz
                            // source gives 3.0, so roughly every third frame emits one sample.
                            val step = sampleRate / RATE.toDouble()
                            // Dividing the channel sum by channels × 32768 averages the channels
                            // and maps shorts into [-1, 1).
                            val scale = 1f / (channels * 32768f)
                            for (fr in 0 until frames) {
                                // Mix the frame down to one channel at [-1, 1].
                                var v = 0f
                                for (c in 0 until channels) v += interleaved[fr * channels + c]
                                v *= scale
                                // Every output sample whose position falls in [consumed-1, consumed]
                                // is interpolated linearly between the previous frame and this one.
                                while (cursor <= consumed) {
                                    // frac is the cursor's distance past the previous frame. For
                                    // example, consumed 5 and cursor 4.25 give 0.25, a quarter of
                                    // the way from prev toward v.
                                    val frac = (cursor - (consumed - 1)).toFloat().coerceIn(0f, 1f)
                                    push(prev + (v - prev) * frac)
                                    cursor += step
                                }
                                prev = v; consumed++
                            }
                            // The buffer must go back to the codec before it can reuse it for
                            // later output.
                            codec.releaseOutputBuffer(oi, false)
                            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputDone = true
                        }
                    }
                }

                codec.stop()
                // n / RATE reports whole seconds, truncated.
                log("audio: ${n / RATE} s at 16 kHz (source $sampleRate Hz x$channels)")
                // The array is trimmed to the n samples actually written.
                return Pcm(out.copyOf(n))
            } finally {
                codec.release()
            }
        } finally {
            ex.release()
        }
    }
}
