/*
 * Drives MainActivity under Robolectric by walking its view tree for buttons and text.
 * Fixtures.standIn runs before each test so the update check, login and pings reach local hosts.
 * Fixtures.until pumps the main looper while IO work finishes. The tests cover the refused login,
 * one Find moments run that produces parts, the failure paths of Make clips and of a link, and one
 * clip's save, share and delete.
 */
package online.belderio.autometa

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Before
    fun hosts() { Fixtures.standIn() }

    /**
     * Depth first, each parent before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun Activity.all() = views(window.decorView)
    private fun Activity.click(label: String) =
        all().first { it is Button && it.text == label }.performClick()
    private fun Activity.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun startShowsKeyFormAndRefusedLoginShowsServerError() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The update check is asynchronous, so the dialog only appears after the looper runs.
        Fixtures.until { ShadowDialog.getLatestDialog() != null }
        val update = ShadowDialog.getLatestDialog() as AlertDialog
        // The offered update is optional, so the dialog can be dismissed.
        assertTrue(shadowOf(update).isCancelable)
        a.all().filterIsInstance<EditText>().single().setText("ABCD-1234")
        a.click("Log in")
        Fixtures.until { "Key not accepted (stand-in licence server)" in a.texts() }
        assertFalse(Licence.loggedIn(a))
        // The maker did not replace the key form.
        assertTrue(a.texts().none { it == "Find moments" })
    }

    @Test
    fun pickedVideoRunsFindMomentsToPartsOnScreen() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens the maker directly, without logging in.
        a.showMaker()
        val uri = Uri.parse("content://media/video/1")
        // Every frame FaceCam may sample (whole ms) shows a fixed skin-toned block top right.
        val cam = Fixtures.frame(960, 540, intArrayOf(780, 20, 940, 140))
        val pcm = Fixtures.speech(SPEECH)
        // Frames exist at every whole millisecond of the audio, given in microseconds.
        Fixtures.video(uri, 1280, 720, pcm, 22050, times = (0..pcm.size * 1000L / 22050).map { it * 1000 }) { _, _, _ -> cam }
        a.click("Pick video")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Delivers the pick to onActivityResult, which sets picked.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        a.click("Find moments")
        // Up to 120 s, since prepare decodes, transcribes and samples frames.
        Fixtures.until(120) { a.texts().any { it.startsWith("Found") } }
        val parts = a.all().filterIsInstance<CheckBox>()
        assertTrue(parts.isNotEmpty() && parts.all { it.isChecked })
        assertTrue(a.texts().any { it.startsWith("\"") })
        // STACK is chosen for every part because the fixed block was found as a cam, so every crop
        // bar shows.
        assertTrue(a.all().filterIsInstance<Spinner>().all { it.selectedItem == ClipLayout.Mode.STACK })
        assertTrue(a.all().filterIsInstance<SeekBar>().all { it.isShown })
        // Transformer can't open the content uri here: the error shows on the status line.
        a.click("Make clips")
        Fixtures.until { a.texts().any { it.startsWith("Unknown URI") } }
        // The earlier pick stays set, so prepare now gets both the uri and the link.
        a.all().filterIsInstance<EditText>().first { it.hint == "Video link" }.setText("https://example.com/v")
        a.click("Find moments")
        // A link stops at youtubedl-android's init here: an error, not "Downloading video" for good.
        Fixtures.until { a.texts().none { it.startsWith("Unknown URI") || it.startsWith("Downloading") || it.startsWith("Preparing") } }
    }

    @Test
    fun clipListSavesSharesAndDeletesAClip() {
        // Registered in ClipStore before the activity starts, so the first showClips lists it.
        val clip = ClipStore.newFile(Fixtures.ctx, 7, 1).apply { writeBytes(ByteArray(64) { it.toByte() }) }
        ClipStore.remember(clip, "\"No way\" 💀", "Stream", 21)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.showMaker()
        assertTrue("\"No way\" 💀\nStream · 21 s" in a.texts())
        a.click("Save")
        // Save runs on IO; the rebuilt list shows the saved mark.
        Fixtures.until { "\"No way\" 💀\nStream · 21 s · saved" in a.texts() }
        a.click("Share")
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT.
        val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("online.belderio.autometa.files", uri.authority)
        // The content uri reads back the full 64 bytes through the provider.
        assertEquals(64, a.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.size)
        a.click("Delete")
        assertFalse(clip.exists())
        // Deleting rebuilds the list, which is now empty.
        assertTrue(a.all().none { it is Button && it.text == "Save" })
    }

    companion object {
        const val SPEECH = "No way bro, this is crazy! Let's go chat. What are you doing? " +
            "I can not believe it, we won the game. Come on, run, run, run!"
    }
}
