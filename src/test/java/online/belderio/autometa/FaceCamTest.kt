/*
 * Runs FaceCam.find against videos registered by Fixtures, whose frames are drawn fresh for each
 * sample time. The checks expect a box for a fixed block, no box for a moving or missing block,
 * and full set for a large one.
 */
package online.belderio.autometa

import android.net.Uri
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceCamTest {
    /**
     * Five sample times, 1 to 5 s, in microseconds.
     */
    private val times = (1..5).map { it * 1_000_000L }

    /** FaceCam.find on a 1280x720 video whose frames (960x540 when scaled) show a skin-toned
     *  block at block(frame index), or none. Run off the main thread, as Pipeline runs it. */
    private fun find(name: String, block: (Int) -> IntArray?): FaceCam.Result {
        val uri = Uri.parse("file:///$name.mp4")
        // Frames are registered at 960 x 540; the time's index in times picks the block for that
        // frame.
        Fixtures.video(uri, 1280, 720, ShortArray(0), 16000, times = times) { w, h, t ->
            Fixtures.frame(w, h, block(times.indexOf(t)))
        }
        var result: FaceCam.Result? = null
        // Runs on a second thread and joins, so result is set before it is read.
        thread { result = FaceCam.find(Fixtures.ctx, uri, times) {} }.join()
        return result!!
    }

    @Test
    fun fixedBlockInACornerIsTheCam() {
        val r = find("fixed") { intArrayOf(20, 20, 180, 140) }
        val cam = r.cam!!
        // The block is at 27..240 x 27..187 in source pixels.
        assertTrue(cam.x <= 27 && cam.y <= 27 && cam.x + cam.w >= 240 && cam.y + cam.h >= 187)
        assertTrue(cam.w < 1280 / 2 + 2 && cam.h < 720)
        assertEquals(1280 to 720, r.srcW to r.srcH)
    }

    @Test
    fun movingAbsentAndLargeFaces() {
        // The block moves 180 px right and 80 px down per frame.
        val moving = find("moving") { intArrayOf(20 + it * 180, 20 + it * 80, 180 + it * 180, 140 + it * 80) }
        assertNull(moving.cam); assertEquals(false, moving.full)
        val absent = find("absent") { null }
        assertNull(absent.cam); assertEquals(false, absent.full)
        // A 220 x 300 block in the scaled frame sets full but yields no cam.
        val large = find("large") { intArrayOf(300, 100, 520, 400) }
        assertNull(large.cam); assertEquals(true, large.full)
    }
}
