package com.alroro.dinotv

import java.util.Comparator

// Entries whose start time cannot be parsed sort last.
private class EpgEntryStartComparator : Comparator<EpgEntry> {
    override fun compare(a: EpgEntry, b: EpgEntry): Int {
        // Unparseable starts become Long.MAX_VALUE, so two such entries compare equal.
        val at = EpgUtils.parseDate(a.start)?.time ?: Long.MAX_VALUE
        val bt = EpgUtils.parseDate(b.start)?.time ?: Long.MAX_VALUE
        return compareValues(at, bt)
    }
}
