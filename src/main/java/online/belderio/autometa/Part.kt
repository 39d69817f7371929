package online.belderio.autometa

/**
 * Mutable per-part edit model.
 */
data class Part(
    val id: Long,
    val ai: Boolean,
    var startMs: Long,
    var endMs: Long,
    var title: String,
    val score: Float?,
    var layout: ClipLayout,
)
