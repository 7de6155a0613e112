// Stand-in for a Plex Media Server on this machine (127.0.0.1), for the tests and `stubs/serve plex`.
package com.alroro.dinotv.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for a Plex Media Server (a "plex" media server profile), serving the library of
 * stubs/data/plex.json in JSON with its watch state: identity, library/sections and a section's
 * all (X-Plex-Container-Start/Size paging, title, genre and type filters), genre, collections,
 * onDeck and recentlyAdded, library/onDeck, library/metadata/{key} (+children, allLeaves, extras,
 * prefs), :/timeline, :/scrobble, :/unscrobble and actions/removeFromContinueWatching (recorded in
 * [reports]), the photo transcoder, artwork and the media parts. All but identity need the
 * server's or the account's X-Plex-Token (query or header).
 * In code: `PlexStubServer().start(port)` / `stop()`; alone: `PlexStubServer.main(arrayOf("32400"))`.
 */
class PlexStubServer(private val data: JsonObject = loadStubData("plex.json")) : StubServer() {
    private val info = data.getAsJsonObject("server")
    private val sections = data.objects("sections")
    /**
     * The items are deep copies of the data file, so the watch state changed by timeline, scrobble
     * and removeFromContinueWatching calls lives only in this instance's memory and starts again
     * from plex.json with each new server, unlike Plex Media Server, which keeps it in its library
     * database.
     */
    private val items = data.objects("metadata").map { it.copy() }.associateBy { it.str("ratingKey") }
    private val tokens = data.objects("resources").filter { it.str("clientIdentifier") == info.str("machineIdentifier") }
        .map { it.str("accessToken") } + data.getAsJsonObject("account").str("authToken")
    private val genres get() = items.values.flatMap { it.strings("Genre") }.distinct().sorted()
    private val offDeck = HashSet<String>()

    /** Watch-state calls received, in order: "timeline", "scrobble", "unscrobble" or "removeFromContinueWatching" with their query. */
    val reports = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    /**
     * Every answer here is JSON whatever the Accept header asks for, unlike Plex Media Server,
     * which answers in XML unless the client asks for JSON.
     */
    override fun handle(call: Call) {
        val seg = call.segments
        if (call.path == "/identity") return call.json(200, mapOf("MediaContainer" to mapOf("size" to 0, "claimed" to true,
            "machineIdentifier" to info.str("machineIdentifier"), "version" to info.str("version"))))
        if ((call.query["X-Plex-Token"] ?: call.header("X-Plex-Token")) !in tokens) return call.text(401, "<html><body><h1>401 Unauthorized</h1></body></html>", "text/html")
        val item = if (seg.size >= 3 && seg[0] == "library" && seg[1] in setOf("metadata", "collections", "parts")) items[seg[2]] else null
        when {
            seg == listOf("library", "sections") -> call.json(200, mapOf("MediaContainer" to mapOf("size" to sections.size, "title1" to "Plex Library", "Directory" to sections)))
            seg.size == 4 && seg[0] == "library" && seg[1] == "sections" -> section(call, seg[2], seg[3])
            seg == listOf("library", "onDeck") -> metadata(call, onDeck(null))
            seg == listOf(":", "timeline") -> timeline(call)
            seg == listOf(":", "scrobble") || seg == listOf(":", "unscrobble") -> scrobble(call, seg[1] == "scrobble")
            seg == listOf("actions", "removeFromContinueWatching") -> items[call.query["ratingKey"]]?.let {
                offDeck += it.str("ratingKey"); reports += "removeFromContinueWatching" to call.query; call.send(200, "text/plain", ByteArray(0))
            } ?: call.text(404, "Not found")
            seg == listOf("photo", ":", "transcode") -> transcode(call)
            item == null -> call.text(404, "Not found")
            // The body is always the same run of MPEG-TS null packets from stubTs, and any Range
            // header is ignored, so the Content-Type chosen from the file's extension does not
            // match the bytes; Plex Media Server streams the media file itself and honours byte
            // ranges.
            seg[1] == "parts" -> call.send(200, mapOf("mp4" to "video/mp4", "mkv" to "video/x-matroska", "mp3" to "audio/mpeg")
                .getOrDefault(item.str("file").substringAfterLast('.'), "application/octet-stream"), stubTs())
            seg.size == 3 -> metadata(call, listOf(item), call.query["includeMarkers"] == "1")
            seg.size == 4 && seg[3] == "children" -> metadata(call, children(item))
            seg.size == 4 && seg[3] == "allLeaves" -> metadata(call, leaves(item))
            seg.size == 4 && seg[3] == "extras" -> metadata(call, item.strings("extras").mapNotNull { items[it] })
            seg.size == 4 && seg[3] == "prefs" -> call.json(200, mapOf("MediaContainer" to mapOf("Setting" to prefs(item))))
            // The image is a plain PNG of one colour derived from the ratingKey (or "art/" plus
            // it), at 120×180 for thumb and 320×180 for art, not the item's real poster or
            // background as Plex Media Server sends.
            seg.size == 5 && seg[3] in setOf("thumb", "art") -> call.send(200, "image/png", art(item, seg[3], null, null))
            else -> call.text(404, "Not found")
        }
    }

    private fun section(item: JsonObject?): JsonObject? {
        var top = item ?: return null
        while (top.has("parent")) top = items[top.str("parent")] ?: return null
        return sections.firstOrNull { it.str("key") == top.str("section") }
    }

    private fun children(item: JsonObject) = if (item.str("type") == "collection") item.strings("items").mapNotNull { items[it] }
        else items.values.filter { it.str("parent") == item.str("ratingKey") }.sortedBy { it["index"]?.asInt ?: 0 }
    private fun leaves(item: JsonObject): List<JsonObject> = children(item).flatMap { if (it.str("type") in FOLDERS) leaves(it) else listOf(it) }
    private fun watched(item: JsonObject) = (item["viewCount"]?.asInt ?: 0) > 0
    private fun offset(item: JsonObject) = item["viewOffset"]?.asLong ?: 0
    private fun sortTitle(item: JsonObject) = item.str("title").lowercase().replace(Regex("^(the|a|an) "), "")

    /** The item as the server sends it: its own Plex fields plus what follows from the library and the watch state. */
    private fun dto(item: JsonObject, markers: Boolean = false): JsonObject {
        val rk = item.str("ratingKey")
        val type = item.str("type")
        val out = JsonObject()
        item.entrySet().filter { it.key !in OWN }.forEach { (k, v) ->
            out.add(k, if (k in TAGS) JsonArray().apply { v.asJsonArray.forEach { t -> add(if (t.isJsonObject) t else jsonOf("tag" to t.asString)) } } else v)
        }
        out.addProperty("key", when (type) {
            "collection" -> "/library/collections/$rk/children"
            in FOLDERS -> "/library/metadata/$rk/children"
            else -> "/library/metadata/$rk"
        })
        out.addProperty("guid", "plex://$type/$rk")
        out.addProperty("thumb", "/library/metadata/$rk/thumb/${item.str("addedAt")}")
        if (type in ARTS) out.addProperty("art", "/library/metadata/$rk/art/${item.str("addedAt")}")
        section(item)?.let { out.addProperty("librarySectionID", it.str("key").toInt()); out.addProperty("librarySectionTitle", it.str("title")) }
        val parent = items[item.str("parent")]
        val grand = parent?.let { items[it.str("parent")] }
        for ((prefix, up) in listOf("parent" to parent, "grandparent" to grand)) if (up != null) {
            val upKey = up.str("ratingKey")
            out.addProperty("${prefix}RatingKey", upKey); out.addProperty("${prefix}Key", "/library/metadata/$upKey")
            out.addProperty("${prefix}Title", up.str("title")); out.addProperty("${prefix}Thumb", "/library/metadata/$upKey/thumb/${up.str("addedAt")}")
            up["index"]?.let { out.add("${prefix}Index", it) }
            if (up.str("type") in ARTS) out.addProperty("${prefix}Art", "/library/metadata/$upKey/art/${up.str("addedAt")}")
        }
        if (type in FOLDERS) {
            val leaves = leaves(item)
            out.addProperty("leafCount", leaves.size); out.addProperty("viewedLeafCount", leaves.count(::watched)); out.addProperty("childCount", children(item).size)
        }
        item.str("file").takeIf { it.isNotEmpty() }?.let { file ->
            val ext = file.substringAfterLast('.')
            val part = jsonOf("id" to rk.toInt(), "key" to "/library/parts/$rk/${item.str("addedAt")}/file.$ext", "duration" to item["duration"],
                "file" to file, "size" to stubTs().size, "container" to ext)
            val media = item.getAsJsonObject("media").copy().apply {
                addProperty("id", rk.toInt()); add("duration", item["duration"]); addProperty("container", ext); add("Part", JsonArray().apply { add(part) })
            }
            out.add("Media", JsonArray().apply { add(media) })
        }
        if (markers) out.add("Marker", JsonArray().apply { item.objects("markers").forEachIndexed { i, m -> add(m.copy().apply { addProperty("id", i + 1) }) } })
        return out
    }

    /** A MediaContainer of [list], paged by X-Plex-Container-Start/Size (query or header). */
    private fun metadata(call: Call, list: List<JsonObject>, markers: Boolean = false, vararg extra: Pair<String, Any?>) {
        fun param(name: String) = (call.query[name] ?: call.header(name))?.toIntOrNull()
        val start = param("X-Plex-Container-Start") ?: 0
        val page = list.drop(start).take(param("X-Plex-Container-Size") ?: Int.MAX_VALUE).map { dto(it, markers) }
        call.json(200, mapOf("MediaContainer" to mapOf("size" to page.size, "totalSize" to list.size, "offset" to start,
            "identifier" to "com.plexapp.plugins.library", *extra, "Metadata" to page)))
    }

    private fun section(call: Call, key: String, op: String) {
        val section = sections.firstOrNull { it.str("key") == key } ?: return call.text(404, "Not found")
        val pool = items.values.filter { section(it) == section }
        val extra = arrayOf("librarySectionID" to key.toInt(), "librarySectionTitle" to section.str("title"))
        when (op) {
            "all" -> {
                val type = call.query["type"]?.toIntOrNull()
                var list = pool.filter { if (type == null) !it.has("parent") && it.str("type") == section.str("type") else TYPES[it.str("type")] == type }
                call.query["title"]?.let { t -> list = list.filter { it.str("title").contains(t, true) } }
                call.query["genre"]?.let { g -> val name = genres.getOrNull((g.toIntOrNull() ?: 0) - 1); list = list.filter { name in it.strings("Genre") } }
                metadata(call, list.sortedBy(::sortTitle), false, *extra)
            }
            "genre" -> pool.flatMap { it.strings("Genre") }.distinct().sorted().map { name ->
                val id = genres.indexOf(name) + 1
                mapOf("fastKey" to "/library/sections/$key/all?genre=$id", "key" to "$id", "title" to name, "type" to "genre")
            }.let { call.json(200, mapOf("MediaContainer" to mapOf("size" to it.size, *extra, "Directory" to it))) }
            "collections" -> metadata(call, pool.filter { it.str("type") == "collection" }.sortedBy(::sortTitle), false, *extra)
            "onDeck" -> metadata(call, onDeck(section), false, *extra)
            "recentlyAdded" -> metadata(call, pool.filter { it.str("type") in setOf("movie", "episode", "album") }
                .sortedByDescending { it["addedAt"]?.asLong ?: 0 }.take(50), false, *extra)
            else -> call.text(404, "Not found")
        }
    }

    /** Started movies and episodes, then each show's next episode after its last watched one; latest viewed first. */
    private fun onDeck(section: JsonObject?): List<JsonObject> {
        val pool = items.values.filter { section == null || section(it) == section }
        val started = pool.filter { it.str("type") in setOf("movie", "episode") && offset(it) > 0 }.map { it to (it["lastViewedAt"]?.asLong ?: 0) }
        val next = pool.filter { it.str("type") == "show" }.mapNotNull { show ->
            val eps = leaves(show)
            val last = eps.indexOfLast(::watched)
            if (last < 0 || eps.any { offset(it) > 0 }) null
            else eps.drop(last + 1).firstOrNull { !watched(it) }?.let { it to (eps[last]["lastViewedAt"]?.asLong ?: 0) }
        }
        return (started + next).filter { it.first.str("ratingKey") !in offDeck }.sortedByDescending { it.second }.map { it.first }
    }

    private fun prefs(item: JsonObject) = if (item.str("type") != "collection") emptyList() else listOf(mapOf(
        "id" to "collectionMode", "label" to "Collection mode", "summary" to "", "type" to "int", "default" to "-1",
        "value" to item.str("collectionMode").ifEmpty { "-1" }, "hidden" to false, "advanced" to false, "group" to "",
        "enumValues" to "-1:Library default|0:Hide collection|1:Hide items in this collection|2:Show this collection and its items"
    ))

    /** :/timeline moves the resume point; at 90% of the duration the item counts as watched once. */
    private fun timeline(call: Call) {
        val item = items[call.query["ratingKey"]] ?: return call.text(404, "Not found")
        reports += "timeline" to call.query
        offDeck -= item.str("ratingKey")
        // Only time and duration are read; the state parameter (playing, paused, stopped) that
        // Plex clients send with a timeline is ignored here, while Plex Media Server uses it for
        // its playback sessions.
        val time = call.query["time"]?.toLongOrNull() ?: 0
        val duration = item["duration"]?.asLong ?: call.query["duration"]?.toLongOrNull() ?: 0
        item.addProperty("lastViewedAt", System.currentTimeMillis() / 1000)
        if (duration > 0 && time >= duration * 9 / 10) {
            if (!item.has("scrobbled")) item.addProperty("viewCount", (item["viewCount"]?.asInt ?: 0) + 1)
            item.addProperty("scrobbled", true); item.remove("viewOffset")
        } else {
            item.remove("scrobbled")
            if (time > 0) item.addProperty("viewOffset", time) else item.remove("viewOffset")
        }
        call.json(200, mapOf("MediaContainer" to mapOf("size" to 0)))
    }

    /** :/scrobble marks the item (all its leaves, for a folder) watched; :/unscrobble unwatched. Both clear the resume point. */
    private fun scrobble(call: Call, watched: Boolean) {
        val item = items[call.query["key"]] ?: return call.text(404, "Not found")
        reports += (if (watched) "scrobble" else "unscrobble") to call.query
        (if (item.str("type") in FOLDERS) leaves(item) else listOf(item)).forEach {
            it.remove("viewOffset"); it.remove("scrobbled")
            if (watched) { it.addProperty("viewCount", (it["viewCount"]?.asInt ?: 0) + 1); it.addProperty("lastViewedAt", System.currentTimeMillis() / 1000) }
            else it.remove("viewCount")
        }
        call.send(200, "text/plain", ByteArray(0))
    }

    /** photo/:/transcode renders the artwork its url names at width×height. */
    private fun transcode(call: Call) {
        val seg = call.query["url"].orEmpty().substringBefore('?').trim('/').split('/')
        val item = items[seg.getOrNull(2)]
        if (item == null || seg.size != 5 || seg[0] != "library" || seg[3] !in setOf("thumb", "art")) return call.text(404, "Not found")
        // No source image is scaled: width and height only size a fresh one-colour PNG, each
        // capped at 2000 by stubPng, whereas Plex's photo transcoder resizes the artwork the url
        // names.
        call.send(200, "image/png", art(item, seg[3], call.query["width"]?.toIntOrNull(), call.query["height"]?.toIntOrNull()))
    }

    private fun art(item: JsonObject, kind: String, width: Int?, height: Int?) =
        if (kind == "art") stubPng("art/${item.str("ratingKey")}", width ?: 320, height ?: 180) else stubPng(item.str("ratingKey"), width ?: 120, height ?: 180)

    companion object {
        private val OWN = setOf("parent", "section", "file", "media", "extras", "items", "markers", "scrobbled")
        private val TAGS = setOf("Genre", "Director", "Writer", "Role", "Country")
        private val FOLDERS = setOf("show", "season", "artist", "album", "collection")
        private val ARTS = setOf("movie", "show", "artist", "collection")
        private val TYPES = mapOf("movie" to 1, "show" to 2, "season" to 3, "episode" to 4, "artist" to 8, "album" to 9, "track" to 10, "collection" to 18)

        @JvmStatic
        fun main(args: Array<String>) = PlexStubServer().runMain(args, 32400, "Plex Media Server stand-in (token plxsrv-d1n0-claw)")
    }
}
