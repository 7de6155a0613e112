/*
 * Recomputes existing guide rows for a new time window. Each row keeps its channel, drops any
 * entry titled "No guide information" (case ignored), and passes what is left, with guideEndMs and
 * newStart, to GuideActivity.fillGuideGaps for its new program list.
 */
package com.alroro.dinotv

internal class GuideRowsRebuilder(
    private val snapshot: List<GuideChannelUi>,
    private val activity: GuideActivity,
    private val guideEndMs: Long,
    private val newStart: Long,
) {
    fun rebuild(): List<GuideChannelUi> = snapshot.map { ui ->
        val pruned = ui.programs.filterNot { it.title.equals("No guide information", true) }
        ui.copy(programs = activity.fillGuideGaps(pruned, guideEndMs, newStart))
    }
}

internal fun rebuildGuideRows(
    snapshot: List<GuideChannelUi>,
    activity: GuideActivity,
    guideEndMs: Long,
    newStart: Long,
): List<GuideChannelUi> = GuideRowsRebuilder(snapshot, activity, guideEndMs, newStart).rebuild()
