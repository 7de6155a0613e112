/*
 * Pairs a stream with its guide entries and lazily turns them into timed programs.
 */
package com.alroro.dinotv

data class MobileChannelUi(
    val stream: LiveStream,
    val programs: List<EpgEntry> = emptyList()
) {
    /**
     * Computed once without locking, so read it from one thread only.
     */
    val parsedPrograms by lazy(LazyThreadSafetyMode.NONE) {
        programs.mapNotNull { entry ->
            val start = EpgUtils.parseDate(entry.start)?.time ?: return@mapNotNull null
            // Entries whose start or end fails to parse are dropped.
            val end = EpgUtils.parseDate(entry.end)?.time ?: return@mapNotNull null
            ParsedProgram(start, end, entry.title, entry.start, entry.title.equals("No guide information", ignoreCase = true))
        }
    }
}
