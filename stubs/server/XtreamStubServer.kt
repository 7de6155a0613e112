// Stand-in for an Xtream Codes panel on this machine (127.0.0.1), for the tests and `stubs/serve xtream`.
package com.alroro.dinotv.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Stand-in for an Xtream Codes panel (the provider behind an "xtream" profile's server URL), serving
 * the catalog of stubs/data/xtream.json: player_api.php (login, categories, live/VOD/series lists,
 * get_series_info, get_short_epg), get.php (M3U), xmltv.php (guide around now, from each channel's
 * repeating schedule), the /live, /movie and /series stream paths and the catalog's images.
 * Wrong credentials get `{"user_info":{"auth":0}}` as real panels answer.
 * In code: `XtreamStubServer().start(port)` / `stop()`; alone: `XtreamStubServer.main(arrayOf("8080"))`.
 */
class XtreamStubServer(private val data: JsonObject = loadStubData("xtream.json")) : StubServer() {
    private val users = data.objects("users")
    private val live = data.objects("live")
    private val movies = data.objects("movies")
    private val series = data.objects("series")
    private val episodes get() = series.flatMap { s -> s.getAsJsonObject("seasons").entrySet().flatMap { it.value.asJsonArray.map { e -> s to e.asJsonObject } } }
    private val zone = TimeZone.getTimeZone(data.str("timezone").ifBlank { "UTC" })

    override fun handle(call: Call) {
        val seg = call.segments
        when {
            call.path == "/player_api.php" -> playerApi(call)
            call.path == "/get.php" || call.path.endsWith(".m3u") -> playlist(call)
            call.path == "/xmltv.php" -> guide(call)
            seg.size == 3 && seg[0] == "images" -> image(call, seg[1], seg[2].substringBefore('.'))
            seg.size == 4 && seg[0] in setOf("live", "movie", "series") -> stream(call, seg[0], seg[1], seg[2], seg[3])
            else -> call.text(404, "Not found")
        }
    }

    private fun user(u: String?, p: String?) = users.firstOrNull { it.str("username") == u && it.str("password") == p }

    private fun playerApi(call: Call) {
        val q = call.query
        val user = user(q["username"], q["password"]) ?: return call.json(200, mapOf("user_info" to mapOf("auth" to 0)))
        val category = q["category_id"]?.takeIf { it.isNotBlank() }
        fun List<JsonObject>.inCategory() = filter { category == null || it.str("category_id") == category }
        call.json(200, when (q["action"].orEmpty()) {
            "" -> login(call, user)
            "get_live_categories", "get_vod_categories", "get_series_categories" ->
                data[q["action"]!!.removePrefix("get_")]
            "get_live_streams" -> live.inCategory().map { liveStream(call, it) }
            "get_vod_streams" -> movies.inCategory().map { movie(call, it) }
            "get_series" -> series.inCategory().map { seriesItem(call, it) }
            "get_series_info" -> seriesInfo(call, q["series_id"])
            "get_short_epg" -> mapOf("epg_listings" to shortEpg(q["stream_id"], q["limit"]?.toIntOrNull() ?: 4))
            else -> JsonArray()
        })
    }

    private fun login(call: Call, user: JsonObject): Any {
        val now = System.currentTimeMillis()
        val host = call.base.removePrefix("http://")
        // Here, status comes only from exp_date and the stored status, while active_cons and
        // is_trial are always "0"; a real panel reports the account's actual open connections and
        // trial flag.
        val expired = (user.str("exp_date").toLongOrNull() ?: Long.MAX_VALUE) * 1000 < now
        return mapOf(
            "user_info" to mapOf(
                "username" to user.str("username"), "password" to user.str("password"), "message" to "", "auth" to 1,
                "status" to if (expired) "Expired" else user.str("status"), "exp_date" to user.str("exp_date"), "is_trial" to "0",
                "active_cons" to "0", "created_at" to user.str("created_at"), "max_connections" to user.str("max_connections"),
                "allowed_output_formats" to listOf("m3u8", "ts")
            ),
            "server_info" to mapOf(
                "url" to host.substringBefore(':'), "port" to host.substringAfter(':', "80"), "https_port" to "", "server_protocol" to "http",
                "rtmp_port" to "", "timezone" to zone.id, "timestamp_now" to now / 1000, "time_now" to format("yyyy-MM-dd HH:mm:ss", now)
            )
        )
    }

    /**
     * Every channel reports tv_archive 0 and tv_archive_duration 0, so no channel offers catch-up
     * here, whereas a real panel reports each channel's archive setting.
     */
    private fun liveStream(call: Call, c: JsonObject) = mapOf(
        "num" to c["num"], "name" to c.str("name"), "stream_type" to "live", "stream_id" to c["stream_id"],
        "stream_icon" to "${call.base}/images/live/${c.str("stream_id")}.png", "epg_channel_id" to c.str("epg_channel_id").ifBlank { null },
        "added" to c.str("added"), "category_id" to c.str("category_id"), "custom_sid" to "", "tv_archive" to 0,
        "direct_source" to "", "tv_archive_duration" to 0
    )

    private fun movie(call: Call, m: JsonObject) = m.copy().apply {
        addProperty("num", movies.indexOf(m) + 1); addProperty("stream_type", "movie")
        addProperty("stream_icon", "${call.base}/images/movie/${m.str("stream_id")}.png")
        addProperty("rating_5based", (m.str("rating").toDoubleOrNull() ?: 0.0) / 2)
        addProperty("custom_sid", ""); addProperty("direct_source", "")
    }

    private fun seriesItem(call: Call, s: JsonObject) = s.copy().apply {
        remove("seasons")
        addProperty("num", series.indexOf(s) + 1)
        addProperty("cover", "${call.base}/images/series/${s.str("series_id")}.png")
        add("backdrop_path", JsonArray().apply { add("${call.base}/images/backdrop/${s.str("series_id")}.png") })
        addProperty("rating_5based", (s.str("rating").toDoubleOrNull() ?: 0.0) / 2)
        addProperty("youtube_trailer", "")
    }

    private fun seriesInfo(call: Call, id: String?): Any {
        val s = series.firstOrNull { it.str("series_id") == id }
            ?: return mapOf("seasons" to JsonArray(), "info" to JsonObject(), "episodes" to JsonObject())
        val seasons = s.getAsJsonObject("seasons").entrySet()
        return mapOf(
            "seasons" to seasons.map { (n, eps) ->
                mapOf("season_number" to n.toInt(), "name" to "Season $n", "episode_count" to eps.asJsonArray.size(), "cover" to "${call.base}/images/series/$id.png")
            },
            "info" to seriesItem(call, s).apply { remove("num"); remove("series_id") },
            "episodes" to seasons.associate { (n, eps) ->
                n to eps.asJsonArray.mapIndexed { i, e ->
                    val ep = e.asJsonObject
                    val seconds = ep.str("duration").split(':').fold(0) { acc, part -> acc * 60 + (part.toIntOrNull() ?: 0) }
                    mapOf(
                        "id" to ep.str("id"), "episode_num" to i + 1, "title" to ep.str("title"), "container_extension" to ep.str("container_extension"),
                        "season" to n.toInt(), "added" to s.str("last_modified"), "custom_sid" to "", "direct_source" to "",
                        "info" to mapOf(
                            "movie_image" to "${call.base}/images/episode/${ep.str("id")}.png", "plot" to ep.str("plot"), "duration_secs" to seconds,
                            "duration" to ep.str("duration"), "rating" to ep.str("rating"), "releasedate" to ep.str("releasedate")
                        )
                    )
                }
            }
        )
    }

    /** The channel's programmes overlapping [from, to) (ms): its schedule repeated back to back since the epoch. */
    private fun programmes(channel: JsonObject, from: Long, to: Long): List<Triple<JsonObject, Long, Long>> {
        val slots = channel.objects("schedule")
        val cycle = slots.sumOf { it["minutes"].asLong } * 60_000
        if (cycle <= 0) return emptyList()
        val out = ArrayList<Triple<JsonObject, Long, Long>>()
        var t = from - Math.floorMod(from, cycle)
        while (t < to) for (slot in slots) {
            val end = t + slot["minutes"].asLong * 60_000
            if (end > from && t < to) out += Triple(slot, t, end)
            t = end
        }
        return out
    }

    private fun shortEpg(streamId: String?, limit: Int): List<Any> {
        val c = live.firstOrNull { it.str("stream_id") == streamId } ?: return emptyList()
        val now = System.currentTimeMillis()
        val b64 = { s: String -> Base64.getEncoder().encodeToString(s.toByteArray()) }
        // The listings are built from the channel's repeating schedule in the stub data, starting
        // at the slot under way now, rather than from guide data a real panel imports.
        return programmes(c, now, now + 2 * 86_400_000L).take(limit).map { (slot, start, end) ->
            mapOf(
                "id" to "${c.str("stream_id")}${start / 1000}", "epg_id" to c.str("stream_id"), "title" to b64(slot.str("title")), "lang" to "en",
                "start" to format("yyyy-MM-dd HH:mm:ss", start), "end" to format("yyyy-MM-dd HH:mm:ss", end),
                "description" to b64(slot.str("description")), "channel_id" to c.str("epg_channel_id"),
                "start_timestamp" to (start / 1000).toString(), "stop_timestamp" to (end / 1000).toString()
            )
        }
    }

    private fun playlist(call: Call) {
        val (u, p) = call.query["username"] to call.query["password"]
        if (user(u, p) == null) return call.text(401, "Unauthorized")
        val plus = call.query["type"] != "m3u"
        val ext = if (call.query["output"] in setOf("m3u8", "hls")) "m3u8" else "ts"
        val out = StringBuilder("#EXTM3U")
        if (plus) out.append(" x-tvg-url=\"${call.base}/xmltv.php?username=$u&password=$p\"")
        fun entry(id: String, name: String, logo: String, group: String, url: String) {
            out.append("\n#EXTINF:-1")
            if (plus) out.append(" tvg-id=\"$id\" tvg-name=\"$name\" tvg-logo=\"$logo\" group-title=\"$group\"")
            out.append(",$name\n$url")
        }
        fun group(key: String, id: String) = data.objects(key).firstOrNull { it.str("category_id") == id }?.str("category_name").orEmpty()
        live.forEach { entry(it.str("epg_channel_id"), it.str("name"), "${call.base}/images/live/${it.str("stream_id")}.png", group("live_categories", it.str("category_id")), "${call.base}/live/$u/$p/${it.str("stream_id")}.$ext") }
        movies.forEach { entry("", it.str("name"), "${call.base}/images/movie/${it.str("stream_id")}.png", group("vod_categories", it.str("category_id")), "${call.base}/movie/$u/$p/${it.str("stream_id")}.${it.str("container_extension")}") }
        episodes.forEach { (s, e) -> entry("", e.str("title"), "${call.base}/images/series/${s.str("series_id")}.png", group("series_categories", s.str("category_id")), "${call.base}/series/$u/$p/${e.str("id")}.${e.str("container_extension")}") }
        call.text(200, out.append('\n').toString(), "audio/x-mpegurl; charset=utf-8")
    }

    private fun guide(call: Call) {
        if (user(call.query["username"], call.query["password"]) == null) return call.text(401, "Unauthorized")
        val now = System.currentTimeMillis()
        val esc = { s: String -> s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") }
        val channels = live.filter { it.str("epg_channel_id").isNotBlank() }
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"xtream-stub\">\n")
        channels.forEach {
            out.append("<channel id=\"${esc(it.str("epg_channel_id"))}\"><display-name>${esc(it.str("name"))}</display-name>")
                .append("<icon src=\"${call.base}/images/live/${it.str("stream_id")}.png\"/></channel>\n")
        }
        // Programmes are synthesized for three hours back to 48 hours ahead from each channel's
        // repeating schedule, whereas a real panel's xmltv.php serves guide data from its EPG
        // sources.
        channels.forEach { c ->
            programmes(c, now - 3 * 3_600_000L, now + 48 * 3_600_000L).forEach { (slot, start, end) ->
                out.append("<programme start=\"${format("yyyyMMddHHmmss Z", start)}\" stop=\"${format("yyyyMMddHHmmss Z", end)}\" channel=\"${esc(c.str("epg_channel_id"))}\">")
                    .append("<title lang=\"en\">${esc(slot.str("title"))}</title><desc lang=\"en\">${esc(slot.str("description"))}</desc></programme>\n")
            }
        }
        call.text(200, out.append("</tv>\n").toString(), "application/xml; charset=utf-8")
    }

    private fun stream(call: Call, kind: String, u: String, p: String, file: String) {
        if (user(u, p) == null) return call.text(401, "Unauthorized")
        val id = file.substringBefore('.')
        val ext = file.substringAfter('.', "ts")
        val known = when (kind) {
            "live" -> live.any { it.str("stream_id") == id }
            "movie" -> movies.any { it.str("stream_id") == id }
            else -> episodes.any { it.second.str("id") == id }
        }
        if (!known) return call.text(404, "Not found")
        // Any known stream, live, movie or episode, gets the same one-segment HLS playlist
        // pointing at a /live .ts URL, with a media sequence that steps every 10 seconds; a real
        // panel lists the stream's actual segments.
        if (ext == "m3u8") {
            val seq = System.currentTimeMillis() / 10_000
            return call.text(200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:$seq\n#EXTINF:10.0,\n${call.base}/live/$u/$p/$id.ts\n", "application/vnd.apple.mpegurl")
        }
        val type = mapOf("mp4" to "video/mp4", "mkv" to "video/x-matroska").getOrDefault(ext, "video/mp2t")
        // The body is always stubTs(), whatever the id or the extension; only the Content-Type
        // follows the extension. A real panel serves the stream's own media.
        call.send(200, type, stubTs())
    }

    private fun image(call: Call, kind: String, id: String) {
        val known = when (kind) {
            "live" -> live.any { it.str("stream_id") == id }
            "movie" -> movies.any { it.str("stream_id") == id }
            "series", "backdrop" -> series.any { it.str("series_id") == id }
            "episode" -> episodes.any { it.second.str("id") == id }
            else -> false
        }
        if (!known) return call.text(404, "Not found")
        call.send(200, "image/png", if (kind == "backdrop") stubPng(id, 320, 180) else stubPng(id))
    }

    private fun format(pattern: String, ms: Long) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.format(Date(ms))

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = XtreamStubServer().runMain(args, 8080, "Xtream Codes panel stand-in (user dino / roar123)")
    }
}
