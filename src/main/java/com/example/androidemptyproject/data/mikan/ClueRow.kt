/*
 * Holds one clue record and derives from it a grouping key and a display colour.
 */
package com.example.androidemptyproject.data.mikan

/** 线索：岸段、水色、风、路况、饵料传闻速写 */
data class ClueRow(
    val id: String,
    val nickname: String,
    val shoreSegment: String = "",
    val waterFeel: String,
    val wind: String,
    val access: String,
    val baitRumor: String,
    val oneLiner: String,
    val linkedArticleId: String,
    val updatedAt: Long,
) {
    /**
     * Empty or whitespace-only segments all share the "未分区" group.
     */
    fun segmentGroupKey(): String = shoreSegment.trim().ifBlank { "未分区" }

    /**
     * Exact string match on waterFeel, with any other value, including empty, getting the default
     * colour.
     */
    fun waterColorCode(): Int = when (waterFeel) {
        "清" -> 0xFF4FC3F7.toInt()
        "浑" -> 0xFF8D6E63.toInt()
        "走水" -> 0xFF5C6BC0.toInt()
        "草" -> 0xFF66BB6A.toInt()
        else -> 0xFF90A4AE.toInt()
    }
}
