package com.alroro.dinotv

// Probes one candidate connection and pairs its URI with whether it answered.
internal suspend fun probeConnection(conn: PlexConnectionDto, accessToken: String): Pair<String, Boolean> {
    val uri = conn.uri
    // Never throws for an unreachable server, because probe maps failures to false.
    return uri to PlexRepository.probe(uri, accessToken)
}
