/*
 * Stand-in for sherpa-onnx's voice activity detector, which no registry here serves. It keeps
 * the members Transcribe calls and detects speech on energy instead of the Silero model.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.log10
import kotlin.math.sqrt

data class SileroVadModelConfig(
    val model: String,
    val threshold: Float,
    val minSilenceDuration: Float,
    val minSpeechDuration: Float,
    val maxSpeechDuration: Float,
)

data class VadModelConfig(
    val sileroVadModelConfig: SileroVadModelConfig,
    val sampleRate: Int,
    val numThreads: Int,
)

/** One stretch of speech: its first sample's index in the whole stream, and its samples. */
class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(val config: VadModelConfig) {
    private val c = config.sileroVadModelConfig
    private val rate = config.sampleRate
    private val queue = ArrayDeque<SpeechSegment>()
    private var pos = 0           // samples accepted so far
    private var start = -1        // first sample of the open speech, -1 when there is none
    private var open = FloatArray(0)
    private var len = 0           // samples held in open
    private var silence = 0       // silent samples at the end of open

    init {
        require(File(c.model).exists()) { "no VAD model at ${c.model}" }
    }

    /** A window is speech when its RMS, on a 60 dB scale (0 at -60 dBFS, 1 at full scale),
     *  passes the threshold. */
    fun acceptWaveform(samples: FloatArray) {
        var s = 0.0
        for (v in samples) s += v * v
        val rms = sqrt(s / maxOf(1, samples.size))
        val speech = 1 + 20 * log10(maxOf(rms, 1e-9)) / 60 > c.threshold
        if (start < 0 && speech) start = pos
        pos += samples.size
        if (start < 0) return
        if (len + samples.size > open.size) open = open.copyOf(maxOf(open.size * 2, len + samples.size))
        samples.copyInto(open, len)
        len += samples.size
        silence = if (speech) 0 else silence + samples.size
        if (silence >= c.minSilenceDuration * rate || len >= c.maxSpeechDuration * rate) close()
    }

    /** Ends the speech still open, with its trailing silence cut; one shorter than
     *  minSpeechDuration is dropped. */
    private fun close() {
        val n = len - silence
        if (n >= c.minSpeechDuration * rate) queue.addLast(SpeechSegment(start, open.copyOf(n)))
        start = -1; len = 0; silence = 0
    }

    fun flush() { if (start >= 0) close() }

    fun empty() = queue.isEmpty()

    fun front() = queue.first()

    fun pop() { queue.removeFirst() }

    fun release() { queue.clear(); open = FloatArray(0) }
}
