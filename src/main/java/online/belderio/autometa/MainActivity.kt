/*
 * Builds the app's one screen in code and drives Pipeline from it. onCreate starts an update check
 * off the main thread and, without waiting for it, shows the licence form, which swaps to the
 * maker once Licence reports a login. In the maker, Find moments hands the picked uri or the typed
 * link to pipeline.prepare and keeps the result in prepared. It then builds one row of editors per
 * part and one closure per row in partRows. Make clips needs that result: it runs every closure to
 * write the edits back, then renders the checked parts. Pipeline reports back through status and
 * clipDone, which hop onto the UI thread.
 */
package online.belderio.autometa

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The one screen: the licence gate, then the maker (source, moments, parts, clips).
 * Views are built in code.
 */
class MainActivity : Activity(), Pipeline.Ui {

    /**
     * Runs on the main dispatcher, so code after each withContext touches views directly;
     * onDestroy cancels it, which stops every job launched here.
     */
    private val scope = MainScope()
    /**
     * Lazy so the Pipeline is built on first use, after the activity exists; this is passed both
     * as the context and as the Ui that gets status and clipDone calls.
     */
    private val pipeline by lazy { Pipeline(this, this) }
    private lateinit var root: LinearLayout
    /**
     * Assigned only in showMaker, as are bar, partsBox and clipsBox; status, clipDone and
     * showClips rely on showMaker having run first.
     */
    private lateinit var statusLine: TextView
    private lateinit var bar: ProgressBar
    private lateinit var partsBox: LinearLayout
    private lateinit var clipsBox: LinearLayout
    /**
     * Set only by a successful pick in onActivityResult and kept across runs; prepare gets it
     * alongside the link, either of which may be null.
     */
    private var picked: Uri? = null
    /**
     * Null until a Find moments run succeeds; Make clips does nothing while it is null.
     */
    private var prepared: Pipeline.Prepared? = null
    /** One per part on screen: the part with the edits written back, or null when unchecked. */
    private val partRows = ArrayList<() -> Part?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { addView(root) })
        // A null result from Updates.check means no dialog; showUpdate runs back on the main
        // thread because the outer launch is in MainScope.
        scope.launch { withContext(Dispatchers.IO) { Updates.check(this@MainActivity) }?.let(::showUpdate) }
        showGate()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** A required update can't be dismissed: its button opens the url and the dialog stays. */
    private fun showUpdate(u: Updates.Info) {
        // The positive button gets a null listener here and its real one after show(), because
        // only then does the button exist; the click then no longer closes the dialog on its own.
        val d = AlertDialog.Builder(this)
            .setTitle("Update ${u.versionName}")
            .setMessage(u.notes)
            .setCancelable(!u.required)
            .setPositiveButton("Update", null)
            .show()
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u.url)))
            // Only an optional update closes after opening the url; a required one stays up, and
            // setCancelable(false) also blocks back and outside taps.
            if (!u.required) d.dismiss()
        }
    }

    private fun showGate() {
        // Skips the key form when a login is already stored.
        if (Licence.loggedIn(this)) return showMaker()
        root.removeAllViews()
        val key = EditText(this).apply { hint = "Licence key"; isSingleLine = true }
        val error = TextView(this)
        root.addView(key)
        root.addView(button("Log in") {
            scope.launch {
                // The network login runs on IO; the result carries ok and, on refusal, the error
                // text shown under the form.
                val r = withContext(Dispatchers.IO) { Licence.login(this@MainActivity, key.text.toString()) }
                if (r.ok) showMaker() else error.text = r.error
            }
        })
        root.addView(error)
    }

    /** The maker screen, behind the licence gate. */
    fun showMaker() {
        root.removeAllViews()
        root.addView(row(TextView(this).apply { text = Licence.name(this@MainActivity) },
            button("Log out") { Licence.logout(this); showGate() }))
        val link = EditText(this).apply { hint = "Video link"; isSingleLine = true }
        val lang = EditText(this).apply { hint = "Language (empty for auto)"; isSingleLine = true }
        val count = EditText(this).apply { hint = "Clips"; setText("3"); inputType = InputType.TYPE_CLASS_NUMBER }
        statusLine = TextView(this)
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
        partsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        clipsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(link)
        root.addView(button("Pick video") {
            // The chosen uri comes back through onActivityResult under the PICK request code.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), PICK)
        })
        root.addView(lang)
        root.addView(count)
        root.addView(button("Find moments") {
            work("prepare") {
                // Blank link or language fields become null, so a blank language leaves detection
                // to prepare; a clip count that does not parse falls back to 3.
                val p = pipeline.prepare(picked, link.text.toString().trim().ifEmpty { null },
                    lang.text.toString().trim().ifEmpty { null }, count.text.toString().toIntOrNull() ?: 3)
                prepared = p
                showParts(p)
                status("Found ${p.parts.size} moments", 100)
                // Zero clips are made by this stage, so the done ping reports 0.
                0
            }
        })
        root.addView(statusLine)
        root.addView(bar)
        root.addView(partsBox)
        root.addView(button("Make clips") {
            val p = prepared ?: return@button
            // Each closure writes its edited title and times into its Part and returns it only
            // when its box is checked, so unchecked parts drop out here.
            val parts = partRows.mapNotNull { it() }
            // The Int that render returns becomes the clip count in the done ping.
            work("render") { pipeline.render(p, parts) }
        })
        root.addView(clipsBox)
        showClips()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks or picks without data leave the earlier pick in place.
        if (requestCode == PICK && resultCode == RESULT_OK && data?.data != null) {
            picked = data.data
            statusLine.text = "Picked $picked"
        }
    }

    /** Runs a job, pinging the licence server when it starts, ends and fails. */
    private fun work(stage: String, job: suspend () -> Int) {
        // Pings start, awaits the job on the main scope, then pings done with its count; any
        // Exception puts its message on the status line and pings failed instead.
        scope.launch {
            ping("start", stage)
            try {
                ping("done", stage, job())
            } catch (e: Exception) {
                statusLine.text = e.message ?: e.toString()
                ping("failed", stage)
            }
        }
    }

    private fun ping(state: String, stage: String, clips: Int = 0) {
        // Fire-and-forget on IO so the UI never waits on the licence server.
        scope.launch(Dispatchers.IO) { Licence.ping(this@MainActivity, state, stage, clips) }
    }

    private fun showParts(p: Pipeline.Prepared) {
        partsBox.removeAllViews()
        // Cleared with the views so partRows stays one closure per row on screen.
        partRows.clear()
        for (part in p.parts) {
            val on = CheckBox(this).apply { isChecked = true }
            val title = EditText(this).apply { setText(part.title); hint = "Title (blank: from the transcript)" }
            // Milliseconds shown as seconds, e.g. 52300 becomes "52.3".
            val start = EditText(this).apply { setText("${part.startMs / 1000f}") }
            val end = EditText(this).apply { setText("${part.endMs / 1000f}") }
            val crop = SeekBar(this).apply {
                // The bar spans top heights 420..1200 as progress 0..780; a topH of 607.5 sets
                // progress 187.
                max = 1200 - 420
                progress = (part.layout.topH - 420).toInt()
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(s: SeekBar, v: Int, user: Boolean) =
                        part.layout.setTopH(420f + v, p.srcW, p.srcH)
                    override fun onStartTrackingTouch(s: SeekBar) {}
                    override fun onStopTrackingTouch(s: SeekBar) {}
                })
            }
            val mode = Spinner(this).apply {
                // Entries are in enum order, so an ordinal is also the spinner position.
                adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, ClipLayout.Mode.values())
                setSelection(part.layout.mode.ordinal)
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(a: AdapterView<*>?, v: View?, i: Int, id: Long) {
                        part.layout.mode = ClipLayout.Mode.values()[i]
                        // The crop bar is only shown for STACK, the one mode that uses topH.
                        crop.visibility = if (part.layout.mode == ClipLayout.Mode.STACK) View.VISIBLE else View.GONE
                    }
                    override fun onNothingSelected(a: AdapterView<*>?) {}
                }
            }
            partsBox.addView(row(on, title))
            partsBox.addView(row(start, end, mode))
            partsBox.addView(crop)
            // Parses seconds back to milliseconds, e.g. "52.3" gives 52300; text that does not
            // parse becomes 0. Edits are written even for unchecked parts.
            partRows += {
                part.title = title.text.toString()
                part.startMs = ((start.text.toString().toFloatOrNull() ?: 0f) * 1000).toLong()
                part.endMs = ((end.text.toString().toFloatOrNull() ?: 0f) * 1000).toLong()
                part.takeIf { on.isChecked }
            }
        }
    }

    private fun showClips() {
        clipsBox.removeAllViews()
        // The whole list is rebuilt from ClipStore on each call, so every change is shown by
        // calling this again.
        for (c in ClipStore.list(this)) {
            clipsBox.addView(TextView(this).apply {
                // Reads e.g. "hook\nStream · 21 s · saved".
                text = "${c.hook}\n${c.source} · ${c.secs} s" + if (c.saved) " · saved" else ""
            })
            clipsBox.addView(row(
                button("Save") {
                    scope.launch {
                        try {
                            // Saving runs on IO; on success or failure the list is rebuilt so the
                            // saved mark shows.
                            withContext(Dispatchers.IO) { ClipStore.saveToGallery(this@MainActivity, c) }
                        } catch (e: Exception) {
                            statusLine.text = e.message ?: e.toString()
                        }
                        showClips()
                    }
                },
                button("Share") { startActivity(ClipStore.shareIntent(this, c)) },
                button("Delete") { ClipStore.delete(c); showClips() },
            ))
        }
    }

    /**
     * Pipeline may call from a worker thread, so the update is posted to the UI thread.
     */
    override fun status(step: String, pct: Int) = runOnUiThread {
        statusLine.text = step
        bar.progress = pct
    }

    /**
     * The file is not used; the list is read again from ClipStore.
     */
    override fun clipDone(clip: File) = runOnUiThread { showClips() }

    private fun button(label: String, click: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { click() } }

    /**
     * LinearLayout defaults to horizontal, so the views sit side by side.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply { views.forEach { addView(it) } }

    companion object {
        /**
         * Request code that onActivityResult matches the video pick against.
         */
        private const val PICK = 1
    }
}
