// Stand-in support: the HTTP base and helpers that the server stand-ins in stubs/server share.
package com.alroro.dinotv.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Shared helpers of the server stand-ins in stubs/server: a base class that binds the JDK's
 * HttpServer to 127.0.0.1 (start/stop), one request wrapper, the data-file loader and a PNG maker.
 * Requests are handled one at a time, so a stand-in's state needs no further locking.
 */
abstract class StubServer {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Binds 127.0.0.1:[port] (0 = a free port) and returns the port bound. */
    fun start(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        pool = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { ex ->
            val call = Call(ex)
            try {
                synchronized(this) { handle(call) }
            } catch (e: Exception) {
                runCatching { call.text(500, e.toString()) }
            } finally {
                ex.close()
            }
        }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0); pool?.shutdownNow()
        server = null; pool = null
    }

    protected abstract fun handle(call: Call)

    /** Starts the stand-in on the port in args[0] (default [defaultPort]) and keeps the process alive. */
    fun runMain(args: Array<String>, defaultPort: Int, what: String) {
        val port = start(args.firstOrNull()?.toIntOrNull() ?: defaultPort)
        println("$what on http://127.0.0.1:$port/")
        Thread.currentThread().join()
    }
}

/** One request: method, path (repeated slashes collapsed), query, headers, body and the answers. */
class Call(private val ex: HttpExchange) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.rawPath.replace(Regex("/{2,}"), "/").let { decode(it) }
    val query: Map<String, String> = parseForm(ex.requestURI.rawQuery)
    val body: String by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
    val form: Map<String, String> by lazy { query + parseForm(body) }
    /** This server's own base URL as the client addressed it. */
    val base: String get() = "http://" + (header("Host") ?: "127.0.0.1:${ex.localAddress.port}")
    val segments: List<String> get() = path.trim('/').split('/').filter { it.isNotEmpty() }

    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun jsonBody(): JsonObject = runCatching { JsonParser.parseString(body).asJsonObject }.getOrDefault(JsonObject())

    fun json(code: Int, value: Any?, vararg headers: Pair<String, String>) =
        send(code, "application/json; charset=utf-8", stubGson.toJson(value).toByteArray(), *headers)

    fun text(code: Int, value: String, type: String = "text/plain; charset=utf-8", vararg headers: Pair<String, String>) =
        send(code, type, value.toByteArray(), *headers)

    fun send(code: Int, type: String, bytes: ByteArray, vararg headers: Pair<String, String>) {
        ex.responseHeaders.set("Content-Type", type)
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        val empty = bytes.isEmpty() || method == "HEAD"
        ex.sendResponseHeaders(code, if (empty) -1 else bytes.size.toLong())
        if (!empty) ex.responseBody.write(bytes)
    }

    companion object {
        fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
        fun parseForm(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}

val stubGson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** A JSON object of [pairs] (null values left out). */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = stubGson.toJsonTree(mapOf(*pairs)).asJsonObject

/** Reads stubs/data/[name]: from the folder in -Ddinotv.stubs.data, else the nearest stubs/data up from here. */
fun loadStubData(name: String): JsonObject {
    val dir = System.getProperty("dinotv.stubs.data")?.let(::File)
        ?: generateSequence(File("").absoluteFile) { it.parentFile }.map { File(it, "stubs/data") }.firstOrNull { it.isDirectory }
        ?: error("stubs/data not found; set -Ddinotv.stubs.data")
    return JsonParser.parseString(File(dir, name).readText()).asJsonObject
}

/** Strings of a JSON array (empty when absent). */
fun JsonObject.strings(key: String): List<String> = getAsJsonArray(key)?.map { it.asString }.orEmpty()
fun JsonObject.str(key: String): String = get(key)?.takeIf { !it.isJsonNull }?.asString.orEmpty()
fun JsonObject.objects(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject }.orEmpty()
fun JsonElement.copy(): JsonObject = deepCopy().asJsonObject

/** A plain PNG of [width]×[height] (each capped at 2000) whose colour is derived from [seed]. */
fun stubPng(seed: String, width: Int = 120, height: Int = 180): ByteArray {
    val image = BufferedImage(width.coerceIn(1, 2000), height.coerceIn(1, 2000), BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = java.awt.Color(seed.hashCode() and 0xFFFFFF)
    g.fillRect(0, 0, image.width, image.height); g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

/** [packets] MPEG-TS null packets: a few bytes a player's probe accepts as a transport stream. */
fun stubTs(packets: Int = 64): ByteArray = ByteArray(188 * packets) { i ->
    when (i % 188) { 0 -> 0x47; 1 -> 0x1F; 3 -> 0x10; else -> -1 }.toByte()
}
