/*
 * Runs the transcription pipeline under Robolectric on synthesized speech set between silent gaps,
 * and also calls Transcribe's private filter rules through reflection. The first test decodes a
 * made-up video's audio, transcribes it and checks two timed lines whose words chain end to start.
 */
package online.belderio.autometa

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TranscribeTest {
    @Test
    fun speechBecomesTimedLinesInsideTheAudio() {
        Fixtures.standIn()
        val models = Models.ensure(Fixtures.ctx, {}, {})
        // At the 22050 Hz rate given to Fixtures.video, this is one second of silence.
        val gap = ShortArray(22050)
        val talk = gap + Fixtures.speech("What are you doing? This is crazy!") + gap +
            Fixtures.speech("Come on, we can still win the game.") + gap
        val uri = Uri.parse("file:///talk.mp4")
        Fixtures.video(uri, 1280, 720, talk, 22050)
        val pcm = AudioPcm.decode(Fixtures.ctx, uri) {}
        val lines = Transcribe.run(models, pcm, "", {}, {})
        assertEquals(2, lines.size)
        // Both lines must fall after the leading one-second gap (900 ms leaves slack), must not
        // overlap, and must end before the trailing gap.
        assertTrue(lines[0].startMs >= 900 && lines[0].endMs < lines[1].startMs && lines[1].endMs <= pcm.durMs - 900)
        for (l in lines) {
            // Token groups: each word runs until the next begins, the last to the segment's end.
            assertEquals(l.text, l.words.joinToString(" ") { it.text })
            assertTrue(l.words.first().startMs >= l.startMs)
            assertEquals(l.endMs, l.words.last().endMs)
            l.words.zipWithNext { a, b -> assertTrue(a.startMs < b.startMs && a.endMs == b.startMs) }
        }
    }

    @Test
    fun noiseAndLoopLinesAreDropped() {
        // The rules are private, so they are made accessible and invoked on the Transcribe object
        // itself.
        fun rule(name: String, t: String) = Transcribe::class.java.getDeclaredMethod(name, String::class.java)
            .apply { isAccessible = true }.invoke(Transcribe, t) as Boolean
        for (t in listOf("Thank you.", "you", "[Music]", "(laughs)", "Please subscribe to my channel", "♪ ♪", " . "))
            assertTrue(t, rule("isNoise", t))
        assertFalse(rule("isNoise", "thank you so much"))
        // The phrase repeated four times counts as a loop, but three times does not; sixteen
        // distinct words do not either.
        assertTrue(rule("isLoop", "we go go now ".repeat(4)))
        assertFalse(rule("isLoop", "we go go now ".repeat(3)))
        assertFalse(rule("isLoop", (1..16).joinToString(" ") { "word$it" }))
    }
}
