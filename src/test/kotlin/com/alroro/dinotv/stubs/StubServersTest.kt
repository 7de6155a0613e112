package com.alroro.dinotv.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** One smoke test per server stand-in: start it, check one answer it computes from its data file. */
class StubServersTest {

    private fun get(url: String, method: String = "GET", body: String? = null, vararg headers: Pair<String, String>): JsonObject {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val text = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return if (text.startsWith("{")) JsonParser.parseString(text).asJsonObject else JsonObject()
    }

    /** Runs [block] with the base URL of [server] started on a free port. */
    private fun serving(server: StubServer, block: (String) -> Unit) {
        val base = "http://127.0.0.1:${server.start()}"
        try { block(base) } finally { server.stop() }
    }

    @Test
    fun xtreamShortEpgStartsWithTheProgrammeOnAirNow() = serving(XtreamStubServer()) { base ->
        val listing = get("$base/player_api.php?username=dino&password=roar123&action=get_short_epg&stream_id=201&limit=2")["epg_listings"].asJsonArray[0].asJsonObject
        val now = System.currentTimeMillis() / 1000
        assertTrue(listing["start_timestamp"].asLong <= now && now < listing["stop_timestamp"].asLong)
        assertTrue(String(Base64.getDecoder().decode(listing["title"].asString)) in setOf("Live: Tail Ball Final", "Sports Desk"))
    }

    @Test
    fun jellyfinFiltersALibraryByGenreForTheSignedInUser() = serving(JellyfinStubServer()) { base ->
        val auth = get("$base/Users/AuthenticateByName", "POST", """{"Username":"dino","Pw":"roar123"}""")
        val user = auth["User"].asJsonObject["Id"].asString
        val page = get("$base/Users/$user/Items?ParentId=lib-movies&Genres=Action&SortBy=SortName", headers = arrayOf("X-Emby-Token" to auth["AccessToken"].asString))
        assertEquals(listOf("Claws of Fury", "Meteor Run"), page["Items"].asJsonArray.map { it.asJsonObject["Name"].asString })
    }

    @Test
    fun plexTvGivesThePinTheAccountTokenOnceItsCodeIsLinked() = serving(PlexTvStubServer("http://127.0.0.1:32400")) { base ->
        val client = "X-Plex-Client-Identifier" to "smoke"
        val pin = get("$base/api/v2/pins", "POST", "strong=false", client)
        get("$base/link?code=${pin["code"].asString}")
        assertEquals("plxacct-d1n0-roar", get("$base/api/v2/pins/${pin["id"].asLong}", headers = arrayOf(client))["authToken"].asString)
    }

    @Test
    fun plexMediaServerPagesASectionsEpisodes() = serving(PlexStubServer()) { base ->
        val container = get("$base/library/sections/2/all?type=4&X-Plex-Container-Start=1&X-Plex-Container-Size=1&X-Plex-Token=plxsrv-d1n0-claw")["MediaContainer"].asJsonObject
        assertEquals(3, container["totalSize"].asInt)
        assertEquals("Pilot", container["Metadata"].asJsonArray.single().asJsonObject["title"].asString)
    }
}
