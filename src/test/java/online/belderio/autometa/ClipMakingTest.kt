/*
 * Checks the clip-making steps that need no network. Each test builds its input directly or
 * registers media through Fixtures. The steps are decoding a video's audio to 16 kHz mono,
 * choosing moments from a timed transcript plus loudness, turning lines into hook text and word
 * captions, working out stack, fit and fill crops, and drawing the hook card bitmap.
 */
package online.belderio.autometa

import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import online.belderio.autometa.ClipRender.Caption
import online.belderio.autometa.Transcribe.Line
import online.belderio.autometa.Transcribe.Word
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ClipMakingTest {
    @Test
    fun decodeMixesAndResamplesToSixteenKilohertz() {
        // One second of a 441 Hz tone at 44.1 kHz, stereo with the right channel silent.
        val rate = 44100
        // Samples are interleaved: even indexes carry the left tone at amplitude 16000, odd
        // indexes the silent right channel.
        val pcm = ShortArray(rate * 2) { if (it % 2 == 1) 0 else (Math.sin(2 * Math.PI * 441 * (it / 2) / rate) * 16000).toInt().toShort() }
        val uri = Uri.parse("file:///tone.mp4")
        Fixtures.video(uri, 1920, 1080, pcm, rate, channels = 2)
        // One second of stereo audio comes back as about 16000 mono floats.
        val s = AudioPcm.decode(Fixtures.ctx, uri) {}.samples
        assertEquals(16000f, s.size.toFloat(), 1f)
        // 16000 / 32768 is about 0.488, and mixing with the silent channel halves it to about
        // 0.244.
        assertEquals(0.244f, s.max(), 0.002f)
        // A 441 Hz tone crosses zero twice per cycle, so one second gives about 882 sign changes.
        assertEquals(882f, s.toList().zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }.toFloat(), 3f)

        val mute = Uri.parse("file:///mute.mp4")
        // A file with only a video track, so decode must fail.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Fixtures.ctx, mute, null),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), ByteArray(16))
        val e = runCatching { AudioPcm.decode(Fixtures.ctx, mute) {} }.exceptionOrNull()
        assertEquals("the video has no audio", e?.message)
    }

    /**
     * A line lasting 4 s whose words start 400 ms apart, each 400 ms long.
     */
    private fun line(startS: Int, text: String) = Line(startS * 1000L, startS * 1000L + 4000, text,
        text.split(" ").mapIndexed { i, w -> Word(startS * 1000L + i * 400, startS * 1000L + i * 400 + 400, w) })

    /**
     * 24 lines, one every 5 s over 120 s; the map swaps in other text at given start seconds.
     */
    private fun talk(hype: Map<Int, String>) = (0 until 120 step 5).map { line(it, hype[it] ?: "we walk to the shop") }

    @Test
    fun momentsPickTheHypeWindowsApart() {
        // 480 flat values over 120 000 ms, four per second.
        val loud = FloatArray(480) { 0.1f }
        val one = Moments.pick(talk(mapOf(50 to "no way bro this is insane!")), loud, 120_000, 1).single()
        // The window must cover the hype line at 50..54 s and last 18 to 45.8 s.
        assertTrue(one.startMs <= 50_000 && one.endMs >= 54_000 && one.endMs - one.startMs in 18_000..45_800)
        assertEquals("\"no way bro this is insane!\" 💀", one.hook)
        // Windows without a hype line score under 40% of the best, so two come back, not three.
        val two = Moments.pick(talk(mapOf(20 to "what the hell bro", 90 to "let's go chat")), loud, 120_000, 3)
        assertEquals(2, two.size)
        // The two windows come back in time order and overlap by at most 800 ms.
        assertTrue(two[0].endMs <= two[1].startMs + 800 && 20_000 in two[0].startMs..two[0].endMs && 90_000 in two[1].startMs..two[1].endMs)
        // Loudness alone: a peak far above the median wins.
        loud[70 * 4 + 2] = 0.8f
        val peak = Moments.pick(talk(emptyMap()), loud, 120_000, 1).single()
        assertTrue(70_500 in peak.startMs..peak.endMs)
        // A transcript shorter than 18 s is one moment, padded and clamped to the video.
        val short = Moments.pick(listOf(line(0, "hi there"), line(5, "bye now")), loud, 9_200, 2).single()
        // Padding may not reach past the 9 200 ms video, so the moment is the whole video.
        assertEquals(0L to 9_200L, short.startMs to short.endMs)
    }

    @Test
    fun hooksAndCaptions() {
        assertEquals("\"lol what?\" 😭", Moments.hook("lol what?"))
        assertEquals("\"damn\" 💀", Moments.hook("damn."))
        assertEquals("\"where is it?\" 😳", Moments.hook("where is it?"))
        assertEquals("\"one two three four five six seven eight nine\" 🔥", Moments.hook("one two three four five six seven eight nine ten."))
        val ln = Line(0, 2000, "Hey, what is up guys", listOf(Word(0, 300, "Hey,"), Word(300, 600, "what"),
            Word(600, 800, "is"), Word(800, 1000, "up"), Word(1000, 1900, "guys")))
        assertEquals(listOf(Caption(0, 300, "Hey"), Caption(300, 1000, "what is up"), Caption(1000, 1900, "guys")),
            Moments.captions(listOf(ln), 0))
        val late = Line(2000, 2050, "ok", listOf(Word(2000, 2050, "ok")))
        // With a 1200 ms start, times shift: "guys" ends at 1900 − 1200 = 700 and "ok" starts at
        // 2000 − 1200 = 800; the earlier captions, ending by 1000, are dropped.
        assertEquals(listOf(Caption(0, 700, "guys"), Caption(800, 1000, "ok")), Moments.captions(listOf(ln, late), 1200))
    }

    @Test
    fun layoutsStackFitAndFill() {
        // Returns the cam rect, the game rect and the top band as a share of the source width.
        val (cam, game, top) = ClipRender.stack(StackEffect.Rect(1400, 40, 480, 270), 1920, 1080)
        assertEquals(StackEffect.Rect(1400, 40, 480, 270), cam)
        assertEquals(607.5f / 1920, top, 1e-6f)
        // The centred game crop would cover the cam, so it moves to the cam's left.
        assertEquals(StackEffect.Rect(512, 2, 888, 1080), game)
        assertEquals(StackEffect.Rect(0, 4, 400, 282), ClipRender.stack(StackEffect.Rect(0, 0, 400, 400), 1920, 1080).first)
        // A too-wide cam is trimmed about its centre: 100 + (800 − 360) / 2 = 320.
        assertEquals(StackEffect.Rect(320, 100, 360, 200), ClipRender.stack(StackEffect.Rect(100, 100, 800, 200), 1920, 1080).first)

        val l = ClipLayout.default(cam, 1920, 1080)
        assertEquals(ClipLayout.Mode.STACK to 607.5f, l.mode to l.topH)
        assertEquals(1194f, ClipRender.captionPx(l.copyLayout().apply { topH = 600f }, 1920, 1080), 0.01f)
        // setTopH clamps to 1200, and the cam box and game aspect follow.
        l.setTopH(2000f, 1920, 1080)
        assertEquals(1200f, l.topH)
        assertEquals(Box(1400f, 0f, 480f, 480f / 0.9f), l.cam)
        assertEquals(1.5f, l.game.w / l.game.h, 1e-4f)
        // rect() rounds 480 / 0.9 ≈ 533.33 down to 533.
        assertEquals(StackEffect.Rect(1400, 0, 480, 533), l.cam.rect())

        val fit = ClipLayout.default(null, 1920, 1080)
        assertEquals(ClipLayout.Mode.FIT, fit.mode)
        assertEquals(586.25f, fit.hookYOrDefault(1920, 1080), 0.01f)
        assertEquals(1458.9f, ClipRender.captionPx(fit, 1920, 1080), 0.01f)
        val fill = ClipLayout.default(null, 1080, 1920)
        assertEquals(ClipLayout.Mode.FILL to Box(0f, 0f, 1080f, 1920f), fill.mode to fill.fill)
        // A 607.5 px wide fit crop centred in 1920: (1920 − 607.5) / 2 = 656.25.
        assertEquals(Box(656.25f, 0f, 607.5f, 1080f), fit.fill)
    }

    @Test
    fun hookCardIsAWhiteRoundedCardOfAtMostThreeLines() {
        // The card is white at the top middle and transparent in the corner, and dark text crosses
        // its middle row.
        val short = ClipRender.hookBitmap("\"No way\" 💀")
        assertTrue(short.width < 400)
        assertEquals(Color.WHITE, short.getPixel(short.width / 2, 4))
        assertEquals(0, Color.alpha(short.getPixel(0, 0)))
        assertTrue((0 until short.width).any { Color.red(short.getPixel(it, short.height / 2)) < 60 })
        // Wrapped at 800 px, cut after the third line.
        val long = ClipRender.hookBitmap("word ".repeat(60))
        assertTrue(long.width in 700..870)
        // 60 and 120 words give the same height because the card stops after three lines.
        assertEquals(long.height, ClipRender.hookBitmap("word ".repeat(120)).height)
        assertTrue(long.height in 3 * (short.height - 36)..3 * (short.height - 36) + 60)
    }
}
