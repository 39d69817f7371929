/*
 * Scores each transcript line from keyword hits, punctuation, loudness peaks against the track's
 * median and speaking rate, then grows 18–45 s windows of consecutive lines and keeps the best
 * window for each starting line. Windows are then picked greedily by score without overlapping in
 * time. Each picked window is padded and given a hook from its highest-scoring line. It also gets
 * short captions timed from the padded start. The keyword lists are shared by the scoring in pick
 * and by hook.
 */
package online.belderio.autometa

/**
 * Picks the best moments of a take from the transcript + loudness, and writes a short
 * quoted hook line ending in an emoji.
 * Heuristic and offline.
 */
object Moments {

    /**
     * startMs and endMs are the padded bounds in track milliseconds, and caption times are offsets
     * from startMs.
     */
    data class Moment(
        val startMs: Long,
        val endMs: Long,
        val score: Float,
        val hook: String,
        val captions: List<ClipRender.Caption>,
    )

    private val HYPE = listOf(
        "no way", "bro", "what", "oh my god", "omg", "yo", "chat", "bruh", "let's go", "lets go",
        "holy", "crazy", "insane", "wait", "look", "run", "help", "stop", "why", "dude", "yes",
        "nah", "huh", "wow", "oh no", "screaming", "bye", "come on", "what the", "are you serious",
        "i'm done", "ayo",
    )
    private val SWEAR = listOf("fuck", "shit", "damn", "hell", "bitch", "ass", "wtf", "f***", "s***")
    private val LAUGH = listOf("haha", "hahaha", "lol", "lmao", "laugh", "funny")

    fun pick(
        lines: List<Transcribe.Line>,
        loud: FloatArray,          // 250ms windows
        durMs: Long,
        count: Int,
    ): List<Moment> {
        if (lines.isEmpty()) return emptyList()

        val sorted = loud.sorted()
        /**
         * Takes the upper middle value for even sizes, with a 0.005 floor so a silent track cannot
         * divide by zero below.
         */
        val median = if (sorted.isEmpty()) 0.01f else sorted[sorted.size / 2].coerceAtLeast(0.005f)

        // Loudness of the 250ms window containing ms, 0 outside the track.
        fun loudAt(ms: Long): Float {
            val i = (ms / 250).toInt()
            return if (i in loud.indices) loud[i] else 0f
        }

        // 1) Score each utterance by audio intensity + content.
        val utterScore = lines.map { u ->
            val t = u.text.lowercase()
            // Only HYPE terms use the leading space; SWEAR and LAUGH terms are matched as plain
            // substrings, so they also hit inside longer words.
            val padded = " $t "
            var s = 0f
            HYPE.forEach { if (padded.contains(" $it")) s += 1f }  // word-start so "lets" ≠ "sets"
            SWEAR.forEach { if (padded.contains(it)) s += 1.6f }
            LAUGH.forEach { if (padded.contains(it)) s += 1.2f }
            s += u.text.count { it == '!' } * 0.6f + u.text.count { it == '?' } * 0.3f
            var peak = 0f
            var ms = u.startMs
            // Samples every 250 ms from startMs, e.g. a 1000–1600 ms line checks 1000, 1250 and
            // 1500.
            while (ms < u.endMs) {
                peak = maxOf(peak, loudAt(ms))
                ms += 250
            }
            val ratio = peak / median
            // A peak of 5x the median adds (5 - 2.5) * 0.8 = 2.0; the cap of 4 is reached at 7.5x.
            if (ratio > 2.5f) s += minOf(4f, (ratio - 2.5f) * 0.8f)
            // Duration is floored at 500 ms, e.g. 4 words over 1000 ms give 4 words per second and
            // earn the bonus.
            val wps = u.words.size * 1000f / maxOf(500L, u.endMs - u.startMs)
            if (wps > 3.2f) s += 0.5f  // excited/fast talk
            s
        }

        // 2) Growing 18–45s windows from each utterance, score normalized by length; keep the best per start.
        data class Cand(val first: Int, val last: Int, val score: Float)
        val cands = ArrayList<Cand>()
        for (i in lines.indices) {
            var best: Cand? = null
            var sum = 0f
            var i2 = i
            while (i2 < lines.size) {
                val dur = lines[i2].endMs - lines[i].startMs
                if (dur > 45_000) break
                sum += utterScore[i2]
                if (dur >= 18_000) {
                    // Scales to a 30 s basis, e.g. a sum of 12 over 24000 ms gives 15 before the
                    // opening-line bonus.
                    val norm = sum * 30_000f / dur + utterScore[i] * 0.4f // small bonus for the opening line
                    if (best == null || norm > best.score) best = Cand(i, i2, norm)
                }
                i2++
            }
            if (best != null) cands += best
        }
        /**
         * Used when no run of lines reaches 18 s, so the whole transcript becomes one window
         * scored by its raw sum.
         */
        if (cands.isEmpty()) cands += Cand(0, lines.size - 1, utterScore.sum())

        // 3) Greedy non-overlapping top-N.
        val picked = ArrayList<Cand>()
        val topScore = cands.maxOf { it.score }
        for (c in cands.sortedByDescending { it.score }) {
            // The first candidate is always kept; after it, anything under 40% of the top score
            // ends the loop, so fewer than count moments can return.
            if (picked.isNotEmpty() && c.score < topScore * 0.4f) break
            val cs = lines[c.first].startMs; val ce = lines[c.last].endMs
            val overlaps = picked.any { p ->
                val ps = lines[p.first].startMs; val pe = lines[p.last].endMs
                // Half-open test: windows that only touch at an edge do not overlap.
                cs < pe && ps < ce
            }
            if (!overlaps) picked += c
            if (picked.size == count) break
        }

        /**
         * Pads 300 ms before and 500 ms after, clamped at 0 and at durMs.
         */
        return picked.sortedBy { it.first }.map { c ->
            val s = maxOf(0L, lines[c.first].startMs - 300)
            // A duration of 0 means it is unknown, so the end is not capped.
            val e = if (durMs > 0) minOf(durMs, lines[c.last].endMs + 500) else lines[c.last].endMs + 500
            val inWin = lines.subList(c.first, c.last + 1)
            // j indexes inWin, so it is offset by c.first to reach utterScore.
            val best = inWin.indices.maxBy { j -> utterScore[c.first + j] }
            Moment(s, e, c.score, hook(inWin[best].text), captions(inWin, s))
        }
    }

    fun hook(line: String): String {
        val l = line.lowercase()
        val emoji = when {
            LAUGH.any { l.contains(it) } -> "😭"
            SWEAR.any { l.contains(it) } -> "💀"
            l.contains("!") -> "💀"
            l.contains("?") -> "😳"
            else -> "🔥"
        }
        // The hook keeps at most the first 9 whitespace-separated words.
        val words = line.trim().trim('.', ',').split(Regex("\\s+"))
        val trimmed = words.take(9).joinToString(" ")
        val core = trimmed.trimEnd(',', '.')
        return "\"$core\" $emoji"
    }

    /** Short caption groups (up to 3 words, under ~0.9s), each running until the next word starts. */
    fun captions(lines: List<Transcribe.Line>, clipStart: Long): List<ClipRender.Caption> {
        val out = ArrayList<ClipRender.Caption>()
        for (ln in lines) {
            val ws = ln.words
            var i = 0
            while (i < ws.size) {
                var j = i + 1
                // A group closes at three words, or early once its words span 900 ms or one ends
                // with a comma or period.
                while (j < ws.size && j - i < 3) {
                    val dur = ws[j - 1].endMs - ws[i].startMs
                    if (dur >= 900 || ws[j - 1].text.endsWith(",") || ws[j - 1].text.endsWith(".")) break
                    j++
                }
                val text = ws.subList(i, j).joinToString(" ") { it.text }.trim(',', '.', ' ')
                val cs = ws[i].startMs - clipStart
                // Each group runs until the next word in the same line starts; the last group ends
                // at its own last word.
                val ce = (if (j < ws.size) ws[j].startMs else ws[j - 1].endMs) - clipStart
                // Groups ending at or before the clip start are dropped; others start no earlier
                // than 0 and last at least 200 ms.
                if (text.isNotEmpty() && ce > 0) out += ClipRender.Caption(maxOf(0, cs), maxOf(cs + 200, ce), text)
                i = j
            }
        }
        return out
    }
}
