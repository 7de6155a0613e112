package com.alroro.dinotv

/** One programme entry of the parsed guide data. */
data class ParsedProgram(
    val startMs: Long,
    val endMs: Long,
    val title: String,
    val rawStart: String,
    val isPlaceholder: Boolean
)
