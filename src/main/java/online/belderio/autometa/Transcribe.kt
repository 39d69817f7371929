package online.belderio.autometa

import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineWhisperModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File
import java.util.Locale

object Transcribe {

    data class Word(val startMs: Long, val endMs: Long, val text: String)

    data class Line(val startMs: Long, val endMs: Long, val text: String, val words: List<Word>)

    /**
     * Transcribe the speaker track with Silero VAD + the Whisper "tiny" model.
     * VAD slices the audio into speech segments, each decoded on its own.
     * Compute threads follow the CPU core count, clamped to 2..6.
     */
    fun run(
        models: File,
        pcm: AudioPcm.Pcm,
        language: String,
        log: (String) -> Unit,
        progress: (Int) -> Unit,
    ): List<Line> {
        // Only the recognizer uses these threads. The VAD runs on one thread.
        val threads = Runtime.getRuntime().availableProcessors().coerceIn(2, 6)

        // Both models are configured for 16 kHz, so pcm.samples must already be 16 kHz.
        val vad = Vad(
            config = VadModelConfig(
                sileroVadModelConfig = SileroVadModelConfig(
                    model = File(models, "silero_vad.onnx").absolutePath,
                    threshold = 0.45f,
                    minSilenceDuration = 0.35f,
                    minSpeechDuration = 0.30f,
                    maxSpeechDuration = 12.0f,
                ),
                sampleRate = AudioPcm.RATE,
                numThreads = 1,
            ),
        )

        val rec = OfflineRecognizer(
            config = OfflineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = AudioPcm.RATE, featureDim = 80),
                modelConfig = OfflineModelConfig(
                    whisper = OfflineWhisperModelConfig(
                        encoder = File(models, "tiny-encoder.int8.onnx").absolutePath,
                        decoder = File(models, "tiny-decoder.int8.onnx").absolutePath,
                        language = language,
                        task = "transcribe",
                        enableTokenTimestamps = true,
                    ),
                    tokens = File(models, "tiny-tokens.txt").absolutePath,
                    numThreads = threads,
                    modelType = "whisper",
                ),
            ),
        )

        val lines = mutableListOf<Line>()
        val samples = pcm.samples
        val windowSize = 512 // samples fed to the VAD per call
        var offset = 0
        var lastPct = -1
        // Only whole 512-sample windows are fed, so up to 511 trailing samples are not passed to
        // the VAD.
        while (offset + windowSize <= samples.size) {
            vad.acceptWaveform(samples.copyOfRange(offset, offset + windowSize))
            drain(vad, rec, lines)
            // The Long math keeps offset * 100 from overflowing Int past about 21.5 million
            // samples (about 22 minutes at 16 kHz). Empty input never enters the loop, so there is
            // no division by zero.
            val pct = ((offset + windowSize).toLong() * 100 / samples.size).toInt()
            // Each multiple of 5 is reported at most once. With fewer than 10240 samples a window
            // is more than 5%, so some steps can be skipped.
            if (pct != lastPct && pct % 5 == 0) { lastPct = pct; progress(pct) }
            offset += windowSize
        }
        // Without the flush, speech still open at the end of the track would never be queued.
        vad.flush() // emit the final segment
        drain(vad, rec, lines)

        vad.release()
        rec.release()

        val words = lines.sumOf { it.words.size }
        log("transcript: ${lines.size} lines, $words words ($threads threads)")
        return lines
    }

    /** Decode every completed VAD speech segment currently queued. */
    private fun drain(vad: Vad, rec: OfflineRecognizer, out: MutableList<Line>) {
        while (!vad.empty()) {
            val seg = vad.front()
            vad.pop()
            decode(rec, seg.start.toLong(), seg.samples)?.let(out::add)
        }
    }

    private fun decode(rec: OfflineRecognizer, startSample: Long, samples: FloatArray): Line? {
        val stream = rec.createStream()
        stream.acceptWaveform(samples, AudioPcm.RATE)
        rec.decode(stream)
        val result = rec.getResult(stream)
        stream.release()

        val text = result.text.trim()
        if (text.isEmpty() || isNoise(text) || isLoop(text)) return null

        // Timestamps are seconds relative to the segment start; map back to the full track.
        val offsetMs = startSample * 1000L / AudioPcm.RATE
        val spanMs = samples.size * 1000L / AudioPcm.RATE
        val words = mutableListOf<Word>()

        // Group per-token timestamps into words: a token starting with a space begins
        // a new word, and a word ends where the next one begins.
        if (result.timestamps.size == result.tokens.size && result.timestamps.isNotEmpty()) {
            var cur = StringBuilder()
            var curStart = 0L
            for (i in result.tokens.indices) {
                val tok = result.tokens[i]
                // Tokens starting with "<|" are skipped and produce no word.
                if (tok.startsWith("<|")) continue
                val t0 = offsetMs + (result.timestamps[i] * 1000f).toLong()
                val startsWord = tok.startsWith(" ") || cur.isEmpty()
                if (startsWord && cur.isNotBlank()) {
                    words.add(Word(curStart, t0, cur.toString().trim()))
                    cur = StringBuilder()
                }
                // A buffer holding only spaces is not emitted, and the next token's time restarts
                // it.
                if (cur.isBlank()) curStart = t0
                cur.append(tok)
            }
            if (cur.isNotBlank()) {
                // The last word ends at the segment end, since no later token bounds it.
                words.add(Word(curStart, offsetMs + spanMs, cur.toString().trim()))
            }
        }

        // Fallback: derive word timings by interpolating across the segment.
        if (words.isEmpty()) {
            // A 3000 ms segment with 3 words gives 0-1000, 1000-2000 and 2000-3000 ms past
            // offsetMs.
            val ws = text.split(Regex("\\s+"))
            ws.forEachIndexed { i, w ->
                val s = offsetMs + spanMs * i / ws.size
                val e = offsetMs + spanMs * (i + 1) / ws.size
                words.add(Word(s, e, w))
            }
        }

        return Line(offsetMs, offsetMs + spanMs, text, words)
    }

    /**
     * Detect decoder hallucination loops: a short phrase repeated over and over.
     */
    private fun isLoop(t: String): Boolean {
        // Characters outside a-z, 0-9 and the apostrophe split words, so text in other scripts
        // yields few words and is not flagged.
        val words = t.lowercase(Locale.ROOT).split(Regex("[^a-z0-9']+")).filter { it.isNotEmpty() }
        if (words.size < 16) return false
        // too few distinct 4-word runs means the line repeats itself
        val ngrams = words.windowed(4).map { it.joinToString(" ") }
        // Sixteen words give 13 runs, so 4 or fewer distinct runs, as with a 4-word phrase said 4
        // times, count as a loop.
        return ngrams.toSet().size < (ngrams.size * 0.35)
    }

    private fun isNoise(t: String): Boolean {
        // Trimming maps "Thank you." to "thank you" before the checks below.
        val s = t.lowercase(Locale.ROOT).trim('.', ' ', '!', '?')
        if (s.isEmpty()) return true
        // Bracketed events and a few common filler phrases count as noise.
        if (s.startsWith("[") || s.startsWith("(")) return true
        // "you" and "thank you" must match exactly, while "subscribe to" matches anywhere in the
        // text.
        return s == "you" || s == "thank you" || "subscribe to" in s || s.all { it == '♪' || it == ' ' }
    }
}
