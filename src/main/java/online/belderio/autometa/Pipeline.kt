/*
 * Turns a picked or linked video into short clips in two phases. prepare runs the slow steps in a
 * fixed order: model files, the video source, its duration, decoded audio, the transcript, chosen
 * moments, and webcam detection per moment. It returns all of it as Prepared. render takes that
 * Prepared and a list of Parts, which may have been edited, and writes one file per part. Both
 * phases report progress through Ui on one overall 0 to 100 scale.
 */
package online.belderio.autometa

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Pipeline(private val ctx: Context, private val ui: Ui) {

    /**
     * Receives step text with an overall percent, and each finished clip file.
     */
    interface Ui {
        fun status(step: String, pct: Int)
        fun clipDone(clip: File)
    }

    private fun log(s: String) = Log.i("Autometa", s)

    /**
     * Holds everything render needs, so rendering never repeats transcription or detection; srcW
     * and srcH come from the last moment's detection.
     */
    class Prepared(
        val uri: Uri,
        val durMs: Long,
        val srcW: Int,
        val srcH: Int,
        val lines: List<Transcribe.Line>,
        val loud: FloatArray,
        val source: String,
        val parts: List<Part>,
        val camFound: Boolean,
    )

    /** Everything heavy - download, transcribe, find moments - but no MP4 work yet. */
    suspend fun prepare(
        picked: Uri?,
        link: String?,
        lang: String?,
        count: Int,
    ): Prepared {
        val t0 = System.currentTimeMillis()
        ui.status("Preparing AI files (first time ~105 MB)", 1)
        val models = withContext(Dispatchers.IO) {
            // Model progress fills 0 to 5 of the overall bar: p=100 gives 5.
            Models.ensure(ctx, this@Pipeline::log) { p -> ui.status("Downloading AI files $p%", p / 20) }
        }

        val uri: Uri
        val source: String
        if (link != null) {
            ui.status("Downloading video", 5)
            val dl = withContext(Dispatchers.IO) {
                // Download progress fills 5 to 35: p=50 gives 5+15=20.
                Downloader.get(ctx, link, this@Pipeline::log) { p -> ui.status("Downloading video $p%", 5 + p * 30 / 100) }
            }
            source = dl.title
            uri = Uri.fromFile(dl.file)
        } else {
            // With no link, a picked Uri is required; a null here throws.
            uri = picked!!
            source = ""
        }

        val durMs = withContext(Dispatchers.IO) {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(ctx, uri)
                // A missing duration tag yields 0 rather than failing.
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong() ?: 0L
            } finally {
                r.release()
            }
        }
        log("video ${durMs / 1000} s [${secs(t0)}]")

        ui.status("Reading the audio", 36)
        val pcm = withContext(Dispatchers.Default) { AudioPcm.decode(ctx, uri, this@Pipeline::log) }

        ui.status("Listening to the video", 42)
        val lines = withContext(Dispatchers.Default) {
            // Transcription progress fills 42 to 82: p=50 gives 62.
            Transcribe.run(models, pcm, lang.orEmpty(), this@Pipeline::log) { p -> ui.status("Listening to the video $p%", 42 + p * 40 / 100) }
        }
        log("transcript ${lines.size} lines [${secs(t0)}]")

        ui.status("Finding viral moments", 83)
        val loud = pcm.loudness()
        val clips = Moments.pick(lines, loud, durMs, count)
        // An empty pick aborts prepare, so render is never reached with no parts.
        if (clips.isEmpty()) throw IllegalStateException("No speech found in this video, cannot make clips")

        var camFound = false
        var srcW = 0
        var srcH = 0
        val parts = ArrayList<Part>()
        clips.forEachIndexed { i, moment ->
            ui.status("Finding the webcam (${i + 1}/${clips.size})", 85 + i * 14 / clips.size)
            // Samples five frames at 1/6 to 5/6 of the moment, scaled from ms to microseconds: a 0
            // to 6000 ms moment gives 1,000,000 through 5,000,000.
            val times = (1..5).map { (moment.startMs + (moment.endMs - moment.startMs) * it / 6) * 1000 }
            val detect = withContext(Dispatchers.Default) { FaceCam.find(ctx, uri, times, this@Pipeline::log) }
            // Overwritten on every iteration, so the last moment's values are kept.
            srcW = detect.srcW
            srcH = detect.srcH
            if (detect.cam != null) camFound = true

            parts += Part(
                id = System.nanoTime() + i,
                ai = true,
                startMs = moment.startMs,
                endMs = moment.endMs,
                title = moment.hook,
                score = moment.score,
                layout = ClipLayout.default(detect.cam, detect.srcW, detect.srcH),
            )
        }

        // Parts without a stack layout take a copy of the layout of the
        // stack part whose start is nearest to theirs.
        val stacks = parts.filter { it.layout.mode == ClipLayout.Mode.STACK }
        // If no part got a stack layout, every part keeps its own default.
        if (stacks.isNotEmpty()) {
            for (p in parts) {
                if (p.layout.mode == ClipLayout.Mode.STACK) continue
                // On equal distances, minBy keeps the first stack part in list order.
                val nearest = stacks.minBy { kotlin.math.abs(it.startMs - p.startMs) }
                p.layout = nearest.layout.copyLayout()
            }
        }
        log("prepared ${parts.size} parts [${secs(t0)}]")
        return Prepared(uri, durMs, srcW, srcH, lines, loud, source, parts, camFound)
    }

    private fun secs(t0: Long) = "${(System.currentTimeMillis() - t0) / 1000} s"

    /** Default title for a part, built from the transcript lines inside its window. */
    fun hookFor(p: Prepared, startMs: Long, endMs: Long): String {
        val lines = p.lines.filter { it.endMs > startMs && it.startMs < endMs }
        // Scores a line as 3 per '!' plus its word count; if no lines overlap the window, the
        // fixed title is used.
        return lines.maxByOrNull { l -> l.text.count { it == '!' } * 3 + l.words.size }
            ?.let { Moments.hook(it.text) }
            ?: "Watch this moment 🔥"
    }

    /** Render the given parts to files. Returns the number of clips produced. */
    suspend fun render(p: Prepared, parts: List<Part>): Int {
        val t0 = System.currentTimeMillis()
        // Each part gets an equal slice of 99: with 3 parts, clip 2 starts at 33, and at 50% it
        // shows 33+16=49.
        val share = 99f / parts.size
        parts.forEachIndexed { i, part ->
            val name = part.title.trim().ifEmpty { hookFor(p, part.startMs, part.endMs) }
            // Keeps lines that overlap the part at all, including ones that cross its edges.
            val caps = Moments.captions(p.lines.filter { it.endMs > part.startMs && it.startMs < part.endMs }, part.startMs)
            val out: File = ClipStore.newFile(ctx, t0, i + 1)
            val base = (i * share).toInt()
            ui.status("Making clip ${i + 1}/${parts.size}", base)
            ClipRender.render(ctx, p.uri, part.startMs, part.endMs, part.layout, p.srcW, p.srcH, name, caps, out) { pt ->
                ui.status("Making clip ${i + 1}/${parts.size} $pt%", base + (pt * share / 100f).toInt())
            }
            // Length is stored in whole seconds, truncated: 12,900 ms becomes 12.
            ClipStore.remember(out, name, p.source, ((part.endMs - part.startMs) / 1000).toInt())
            ui.clipDone(out)
        }
        // Equals the input size, because any failed render throws before this point.
        return parts.size
    }
}
