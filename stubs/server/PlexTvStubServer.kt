// Stand-in for the plex.tv account service on this machine (127.0.0.1), for the tests and `stubs/serve plextv`.
package com.alroro.dinotv.stubs

import com.google.gson.JsonObject
import java.time.Instant
import kotlin.random.Random

/**
 * Stand-in for plex.tv (the account service PlexRepository signs in with), for the account of
 * stubs/data/plex.json: api/v2/pins (create; check by id from the same client), the link page
 * (GET or POST /link?code=… gives the PIN the account's token, as entering the code does) and
 * api/v2/resources (the account's devices, with "{server}" connections pointing at [serverUrl],
 * the Media Server stand-in). PINs expire after the data's pinSeconds.
 * In code: `PlexTvStubServer(pmsUrl).start(port)` / `stop()`;
 * alone: `PlexTvStubServer.main(arrayOf("8090", "http://127.0.0.1:32400"))`.
 */
class PlexTvStubServer(private val serverUrl: String, private val data: JsonObject = loadStubData("plex.json")) : StubServer() {
    private val account = data.getAsJsonObject("account")
    private val pins = LinkedHashMap<Long, JsonObject>()

    override fun handle(call: Call) {
        val seg = call.segments
        when {
            call.path == "/api/v2/pins" && call.method == "POST" -> createPin(call)
            seg.size == 4 && call.path.startsWith("/api/v2/pins/") -> checkPin(call, seg[3].toLongOrNull())
            call.path == "/api/v2/resources" -> resources(call)
            call.path == "/link" -> link(call)
            else -> call.text(404, "Not found")
        }
    }

    private fun live(pin: JsonObject) = Instant.parse(pin.str("expiresAt")).isAfter(Instant.now())

    private fun createPin(call: Call) {
        val client = call.header("X-Plex-Client-Identifier") ?: return call.json(400, mapOf("errors" to listOf(mapOf("code" to 1000, "message" to "X-Plex-Client-Identifier is missing"))))
        val strong = call.form["strong"] == "true"
        val alphabet = ('A'..'Z') + ('0'..'9')
        val seconds = account["pinSeconds"]?.asLong ?: 900
        val now = Instant.now()
        val pin = jsonOf(
            "id" to (pins.keys.maxOrNull() ?: Random.nextLong(100_000, 900_000)) + 1, "code" to (1..(if (strong) 25 else 4)).map { alphabet.random() }.joinToString(""),
            "product" to call.header("X-Plex-Product"), "trusted" to false, "clientIdentifier" to client, "expiresIn" to seconds,
            "createdAt" to now.toString(), "expiresAt" to now.plusSeconds(seconds).toString()
        )
        pins[pin["id"].asLong] = pin
        call.json(201, pin)
    }

    private fun checkPin(call: Call, id: Long?) {
        val pin = pins[id]?.takeIf { live(it) && it.str("clientIdentifier") == call.header("X-Plex-Client-Identifier") }
            ?: return call.json(404, mapOf("errors" to listOf(mapOf("code" to 1020, "message" to "Code not found or expired"))))
        call.json(200, pin.copy().apply { addProperty("expiresIn", Instant.now().until(Instant.parse(str("expiresAt")), java.time.temporal.ChronoUnit.SECONDS)) })
    }

    /** The link page: a code form; a code that names a live PIN gives it the account's token. */
    private fun link(call: Call) {
        val code = call.form["code"]?.trim().orEmpty()
        val form = "<form method=\"post\" action=\"/link\"><input name=\"code\" maxlength=\"4\"><button>Link</button></form>"
        if (code.isEmpty()) return call.text(200, "<html><body><h1>Link a device</h1>$form</body></html>", "text/html")
        val pin = pins.values.firstOrNull { it.str("code").equals(code, true) && live(it) }
            ?: return call.text(404, "<html><body><p>Code $code not found or expired.</p>$form</body></html>", "text/html")
        pin.addProperty("authToken", account.str("authToken"))
        call.text(200, "<html><body><p>Linked ${pin.str("product")} to ${account.str("username")}.</p></body></html>", "text/html")
    }

    private fun resources(call: Call) {
        if ((call.header("X-Plex-Token") ?: call.query["X-Plex-Token"]) != account.str("authToken")) return call.json(401, mapOf("errors" to listOf(mapOf("code" to 1001, "message" to "User could not be authenticated"))))
        val base = serverUrl.trimEnd('/')
        call.json(200, data.objects("resources").map { r ->
            r.copy().apply {
                addProperty("presence", true); addProperty("lastSeenAt", Instant.now().toString())
                add("connections", stubGson.toJsonTree(r.objects("connections").map { c ->
                    val uri = c.str("uri").replace("{server}", base)
                    c.copy().apply {
                        addProperty("uri", uri); addProperty("protocol", uri.substringBefore(':'))
                        addProperty("address", uri.substringAfter("://").substringBefore(':')); addProperty("port", uri.substringAfterLast(':').toIntOrNull() ?: 80)
                        addProperty("IPv6", false)
                    }
                }))
            }
        })
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) = PlexTvStubServer(args.getOrNull(1) ?: "http://127.0.0.1:32400")
            .runMain(args, 8090, "plex.tv stand-in (link page /link, account token plxacct-d1n0-roar)")
    }
}
