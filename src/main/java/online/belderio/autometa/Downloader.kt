/*
 * Downloads one video URL into the app's private downloads folder as a single mp4 and returns the
 * file with the title yt-dlp printed. init prepares the yt-dlp and ffmpeg builds once per process
 * and may refresh yt-dlp. get calls init first, clears the folder, runs the request, then picks
 * the result off disk.
 */
package online.belderio.autometa

import android.content.Context
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File

/**
 * Pulls a video to plain mp4 in app-private storage, via the
 * youtubedl-android yt-dlp / ffmpeg builds.
 */
object Downloader {
    data class Got(val file: File, val title: String)

    @Volatile private var ready = false

    fun init(context: Context, log: (String) -> Unit) {
        if (ready) return
        YoutubeDL.getInstance().init(context)
        FFmpeg.getInstance().init(context)
        ready = true
        // at most once a day, stable channel
        val stamp = File(context.filesDir, "ytdlp_updated")
        // A missing stamp has lastModified 0, so the first run always tries an update; a failed
        // update writes no stamp, so the next process tries again.
        if (System.currentTimeMillis() - stamp.lastModified() > 86_400_000) {
            try {
                val st = YoutubeDL.getInstance().updateYoutubeDL(
                    context, YoutubeDL.UpdateChannel.STABLE)
                stamp.writeText(st?.name ?: "ok")
                log("yt-dlp update: $st")
            } catch (e: Exception) {
                log("yt-dlp update skipped: ${e.message}")
            }
        }
    }

    fun get(context: Context, url: String, log: (String) -> Unit,
            progress: (Int) -> Unit): Got {
        init(context, log)
        val dir = File(context.filesDir, "downloads").apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() } // one source at a time

        val req = YoutubeDLRequest(url).apply {
            // Tried left to right: avc1 video up to 720p with m4a audio, then a single mp4 up to
            // 720p, then any such video and audio, then the best single file.
            addOption("-f", "bv*[height<=720][vcodec^=avc1]+ba[ext=m4a]" +
                "/b[height<=720][ext=mp4]/bv*[height<=720]+ba/b")
            addOption("--merge-output-format", "mp4") // needs ffmpeg
            addOption("--no-playlist")
            addOption("--no-mtime")
            addOption("-o", File(dir, "src.%(ext)s").absolutePath)
            addOption("--print", "after_move:title")
        }
        var lastPct = -1
        val res = YoutubeDL.getInstance().execute(req, "dl") { pct, _, _ ->
            val p = pct.toInt()
            // Reports each whole percent once and drops negative values.
            if (p != lastPct && p >= 0) { lastPct = p; progress(p) }
        }
        // Takes the biggest finished src.* file and ignores leftover .part files; if none exists,
        // the error carries the tail of yt-dlp's stderr.
        val got = dir.listFiles()
            ?.filter { it.name.startsWith("src.") && !it.name.endsWith(".part") }
            ?.maxByOrNull { it.length() }
            ?: error("download failed: ${res.err.takeLast(300)}")
        // The last non-blank stdout line is the printed title, or empty if nothing was printed.
        val title = res.out.trim().lines().lastOrNull { it.isNotBlank() } ?: ""
        log("downloaded ${got.length() / 1024 / 1024} MB: $title")
        return Got(got, title)
    }
}
