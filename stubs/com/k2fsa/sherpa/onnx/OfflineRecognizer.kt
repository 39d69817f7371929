/*
 * Stand-in for sherpa-onnx's offline recognizer, which no registry here serves. It keeps the
 * members Transcribe calls and hands each segment to Debian's pocketsphinx (US English model)
 * in place of Whisper.
 */
package com.k2fsa.sherpa.onnx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

data class FeatureConfig(val sampleRate: Int, val featureDim: Int)

data class OfflineWhisperModelConfig(
    val encoder: String,
    val decoder: String,
    val language: String,
    val task: String,
    val enableTokenTimestamps: Boolean,
)

data class OfflineModelConfig(
    val whisper: OfflineWhisperModelConfig,
    val tokens: String,
    val numThreads: Int,
    val modelType: String,
)

data class OfflineRecognizerConfig(val featConfig: FeatureConfig, val modelConfig: OfflineModelConfig)

/** The text, one token per word (with a leading space), and each token's start in seconds. */
class OfflineRecognizerResult(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result = OfflineRecognizerResult("", emptyArray(), FloatArray(0))

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() { samples = FloatArray(0) }
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    init {
        val m = config.modelConfig
        for (f in listOf(m.whisper.encoder, m.whisper.decoder, m.tokens))
            require(File(f).exists()) { "no model file at $f" }
    }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val wav = File.createTempFile("seg", ".wav")
        try {
            wav.writeBytes(wave(stream.samples, stream.sampleRate))
            val p = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path, "-time", "yes",
                "-samprate", stream.sampleRate.toString(), "-logfn", "/dev/null")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readLines()
            check(p.waitFor() == 0) { "pocketsphinx failed: ${out.takeLast(3)}" }
            // Timed lines read "word start end confidence"; markers such as <s>, <sil> and
            // [NOISE] are dropped, and alternate pronunciations lose their "(2)".
            val words = out.map { it.trim().split(Regex("\\s+")) }
                .filter { it.size == 4 && it[1].toFloatOrNull() != null && it[0][0] !in "<[+" }
                .map { it[0].substringBefore('(') to it[1].toFloat() }
            stream.result = OfflineRecognizerResult(
                words.joinToString(" ") { it.first },
                Array(words.size) { " " + words[it].first },
                FloatArray(words.size) { words[it].second },
            )
        } finally {
            wav.delete()
        }
    }

    fun getResult(stream: OfflineStream) = stream.result

    fun release() {}

    /** 16-bit mono PCM in a WAV container. */
    private fun wave(samples: FloatArray, rate: Int): ByteArray {
        val b = ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples.size * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples.size * 2)
        for (v in samples) b.putShort((v.coerceIn(-1f, 1f) * 32767).toInt().toShort())
        return b.array()
    }
}
