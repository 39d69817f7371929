/*
 * Speech models are downloaded into filesDir/models the first time they are needed. ensure walks
 * FILES in order and skips any file that already exists with data. It follows redirects itself,
 * accepting only https, and streams each body into a ".part" file, reporting whole percents. It
 * then renames the ".part" file to its final name. The base URLs can be overridden with the
 * "autometa.models" and "autometa.vad" system properties.
 */
package online.belderio.autometa

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** Fetches the speech-recognition models on first use. */
object Models {
    // Whisper "tiny" model files for sherpa-onnx, plus the Silero voice activity detector.
    private val HF get() = System.getProperty("autometa.models",
        "https://huggingface.co/csukuangfj/sherpa-onnx-whisper-tiny/resolve/main/")
    /**
     * linkedMapOf keeps the insertion order, so the VAD model downloads first, then the tokens,
     * encoder and decoder.
     */
    private val FILES get() = linkedMapOf(
        "silero_vad.onnx" to System.getProperty("autometa.vad",
            "https://github.com/k2-fsa/sherpa-onnx/releases/download/asr-models/silero_vad.onnx"),
        "tiny-tokens.txt" to HF + "tiny-tokens.txt",
        "tiny-encoder.int8.onnx" to HF + "tiny-encoder.int8.onnx",
        "tiny-decoder.int8.onnx" to HF + "tiny-decoder.int8.onnx",
    )

    fun dir(context: Context): File = File(context.filesDir, "models").apply { mkdirs() }

    /** Download anything missing. Returns the directory when done. Blocking — call off the UI thread. */
    fun ensure(context: Context, log: (String) -> Unit, progress: (Int) -> Unit): File {
        val d = dir(context)
        for ((name, url) in FILES) {
            val out = File(d, name)
            // The final name only appears after a whole body has been written, so a non-empty file
            // here is taken as done.
            if (out.exists() && out.length() > 0) continue
            log("AI model download: $name")
            val tmp = File(d, "$name.part")
            // Follow redirects by hand (up to 6 hops), since they can lead to a different host.
            var u = URL(url)
            var conn: HttpURLConnection
            var code: Int
            var hops = 0
            while (true) {
                conn = (u.openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = false
                    connectTimeout = 20000; readTimeout = 60000
                }
                code = conn.responseCode
                // hops++ is a post-increment, so at most six redirects are followed; on a seventh
                // 3xx the loop stops, and the check below throws with that code.
                if (code in 300..399 && hops++ < 6) {
                    // Location is resolved against the current URL, so a relative redirect path
                    // also works.
                    val next = URL(u, conn.getHeaderField("Location")); conn.disconnect()
                    if (!next.protocol.equals("https", ignoreCase = true))
                        throw IllegalArgumentException("model download failed (redirect to ${next.protocol}) $name")
                    u = next; continue
                }
                break
            }
            if (code != 200) throw IllegalArgumentException("model download failed ($code) $name")
            // This is -1 when the server sends no length; then no progress is reported for the
            // file.
            val len = conn.contentLengthLong
            conn.inputStream.use { inp ->
                tmp.outputStream().use { fos ->
                    val buf = ByteArray(65536); var done = 0L; var last = -1
                    while (true) {
                        val n = inp.read(buf); if (n < 0) break
                        fos.write(buf, 0, n); done += n
                        if (len > 0) {
                            // For example, 32 MB done of 64 MB gives 50; progress is only called
                            // when this whole percent changes.
                            val pct = (done * 100 / len).toInt()
                            if (pct != last) { last = pct; progress(pct) }
                        }
                    }
                }
            }
            // If the download fails, only the ".part" file is left behind; the next attempt opens
            // it for writing again, which starts it from empty.
            tmp.renameTo(out)
        }
        return d
    }
}
