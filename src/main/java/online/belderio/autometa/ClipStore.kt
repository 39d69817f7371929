/*
 * Keeps generated clips as mp4 files in the app's external Movies folder, each beside a JSON
 * sidecar at the same path with .json in place of .mp4. newFile names a clip and remember writes
 * its metadata, then list rebuilds Clip values from the files plus whatever sidecar exists.
 * saveToGallery copies a clip into the shared Movies/AI Autometa folder and marks its sidecar
 * saved, and shareIntent hands the private file out through a FileProvider uri.
 */
package online.belderio.autometa

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream
import org.json.JSONObject

/**
 * Clips live as clip_<stamp>_<n>.mp4 + a .json sidecar holding
 * hook/source/secs/made/saved. A clip without a sidecar still shows
 * up, dated by its file. Gallery as "AI Autometa" on save,
 * FileProvider for sharing.
 */
object ClipStore {
    data class Clip(val file: File, val hook: String, val source: String,
                    val secs: Int, val made: Long, val saved: Boolean)

    fun dir(c: Context): File = c.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!

    /**
     * With stamp 42 and n 3 this is clip_42_3.mp4, whose sidecar becomes clip_42_3.json.
     */
    fun newFile(c: Context, stamp: Long, n: Int): File =
        File(dir(c), "clip_${stamp}_$n.mp4")

    fun remember(clip: File, hook: String, source: String, secs: Int) {
        // Writes a fresh sidecar on each call, stamping made with the current time and replacing
        // any earlier keys.
        File(clip.path.removeSuffix(".mp4") + ".json").writeText(
            JSONObject()
                .put("hook", hook)
                .put("source", source)
                .put("secs", secs)
                .put("made", System.currentTimeMillis())
                .toString())
    }

    fun list(c: Context): List<Clip> = (dir(c).listFiles() ?: emptyArray())
        .filter { it.name.endsWith(".mp4") && it.length() > 0 }
        .map {
            val meta = File(it.path.removeSuffix(".mp4") + ".json")
            // With no sidecar, hook and source are empty, secs is 0, saved is false and made falls
            // back to the file's modified time.
            val m = if (meta.exists()) JSONObject(meta.readText()) else JSONObject()
            Clip(it, m.optString("hook"), m.optString("source"),
                 m.optInt("secs"), m.optLong("made", it.lastModified()),
                 m.optBoolean("saved"))
        }.sortedByDescending { it.made }

    fun delete(clip: Clip) {
        clip.file.delete()
        File(clip.file.path.removeSuffix(".mp4") + ".json").delete()
    }

    fun saveToGallery(c: Context, clip: Clip) {
        val name = "AI Autometa ${clip.file.nameWithoutExtension}.mp4"
        if (Build.VERSION.SDK_INT >= 29) {
            val v = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_MOVIES + "/AI Autometa")
                // IS_PENDING 1 keeps the entry hidden from other apps until the copy below
                // finishes and it is reset to 0.
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val res = c.contentResolver
            val uri = res.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v)
                ?: error("gallery refused")
            res.openOutputStream(uri)!!.use { out ->
                FileInputStream(clip.file).use { it.copyTo(out) }
            }
            v.clear(); v.put(MediaStore.Video.Media.IS_PENDING, 0)
            res.update(uri, v, null, null)
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "AI Autometa").apply { mkdirs() }
            clip.file.copyTo(File(dir, name), overwrite = true)
        }
        // Keeps existing sidecar keys and adds saved; with no sidecar it creates one holding only
        // saved, so list still dates the clip by its file.
        File(clip.file.path.removeSuffix(".mp4") + ".json").let { meta ->
            val m = if (meta.exists()) JSONObject(meta.readText()) else JSONObject()
            meta.writeText(m.put("saved", true).toString())
        }
    }

    fun shareIntent(c: Context, clip: Clip): Intent {
        val uri = FileProvider.getUriForFile(c, "${c.packageName}.files", clip.file)
        return Intent.createChooser(
            Intent(Intent.ACTION_SEND).apply {
                type = "video/mp4"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_TEXT, clip.hook)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, "Share clip")
    }
}
