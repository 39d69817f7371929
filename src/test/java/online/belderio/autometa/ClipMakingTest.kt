package online.belderio.autometa

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClipMakingTest {
    @Test
    fun decodeResamplesToSixteenKilohertzMono() {
        // One second of a 441 Hz tone, stereo at 44.1 kHz, left and right equal.
        val rate = 44100
        val pcm = ShortArray(rate * 2) { (Math.sin(2 * Math.PI * 441 * (it / 2) / rate) * 16000).toInt().toShort() }
        val uri = Uri.parse("file:///tone.mp4")
        Fixtures.video(uri, 1920, 1080, pcm, rate, channels = 2)
        val out = AudioPcm.decode(Fixtures.ctx, uri) { println(it) }
        println("n=${out.samples.size} ${out.samples.take(40)}")
        assertEquals(16000f, out.samples.size.toFloat(), 2f)
    }
}
