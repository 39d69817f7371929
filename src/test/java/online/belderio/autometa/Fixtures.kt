package online.belderio.autometa

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import hosts.startStandIn
import hosts.standInSettings
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Host data for the tests: speech, videos registered with Robolectric's media shadows, the
 *  stand-in hosts. */
object Fixtures {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** 16-bit mono PCM of the words as espeak-ng speaks them, at its own 22050 Hz. */
    fun speech(text: String): ShortArray {
        val wav = File.createTempFile("speech", ".wav")
        val p = ProcessBuilder("espeak-ng", "-w", wav.path, text).redirectErrorStream(true).start()
        check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        val bytes = wav.readBytes().also { wav.delete() }
        val b = ByteBuffer.wrap(bytes, 44, bytes.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(b.remaining()).also { b.get(it) }
    }

    /** Registers a video at uri: its size and duration, a raw PCM audio track decoded by a
     *  pass-through codec, and the frames drawn by frame(scaled width, height, time). */
    fun video(uri: Uri, w: Int, h: Int, pcm: ShortArray, rate: Int, channels: Int = 1,
              times: List<Long> = emptyList(), frame: (Int, Int, Long) -> Bitmap? = { _, _, _ -> null }) {
        val ds = DataSource.toDataSource(ctx, uri)
        val durMs = pcm.size * 1000L / channels / rate
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durMs")
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$w")
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$h")
        val dw = 960; val dh = h * 960 / w
        for (t in times) frame(dw, dh, t)?.let { ShadowMediaMetadataRetriever.addScaledFrame(ds, t, dw, dh, it) }
        val bytes = ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.nativeOrder())
        bytes.asShortBuffer().put(pcm)
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, uri, null), format, bytes.array())
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW,
            ShadowMediaCodec.CodecConfig(8192, 8192) { inp, out -> out.put(inp) })
    }

    /** A w x h frame of plain background with a skin-toned block at l, t, r, b, or none. */
    fun frame(w: Int, h: Int, block: IntArray?): Bitmap =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.rgb(40, 50, 70))
            block?.let { (l, t, r, b) ->
                Canvas(this).drawRect(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat(),
                    Paint().apply { color = Color.rgb(224, 172, 140) })
            }
        }

    private val standInServer by lazy { startStandIn(0) }

    /** Starts the stand-in hosts on a free port, once, and points the app's settings at them. */
    fun standIn(): Int {
        val port = standInServer.address.port
        standInSettings(port).forEach { (k, v) -> System.setProperty(k, v) }
        return port
    }

    /** Runs the main looper until cond holds, while background work goes on. */
    fun until(seconds: Int = 60, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
