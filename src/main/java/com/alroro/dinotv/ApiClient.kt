/*
 * Builds one shared OkHttp client and a Retrofit XtreamApi bound to the configured server. The
 * client is created under a lock by initialize or by the first getHttpClient call. Only initialize
 * attaches a 16 MiB disk cache, so it must run before anything asks for the client if caching is
 * wanted. Clients from createClient share one dispatcher, connection pool, DNS resolver and
 * User-Agent interceptor. api rebuilds the Retrofit service whenever the Session server differs
 * from the cached base, and reset drops that service while keeping the HTTP client.
 */
package com.alroro.dinotv

import android.content.Context
import java.io.File
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    const val USER_AGENT = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    @Volatile private var client: OkHttpClient? = null
    @Volatile private var apiCache: XtreamApi? = null
    @Volatile private var apiBase: String = ""

    /**
     * Adds the browser-like User-Agent only when the request has none, so an explicitly set header
     * is kept.
     */
    private val userAgentInterceptor = Interceptor { chain ->
        val request = chain.request()
        if (request.header("User-Agent") == null) {
            chain.proceed(request.newBuilder().header("User-Agent", USER_AGENT).build())
        } else {
            chain.proceed(request)
        }
    }

    /**
     * Caps concurrent calls at 12 overall and 8 per host, across every client built by
     * createClient.
     */
    private val dispatcher = Dispatcher().apply {
        maxRequests = 12
        maxRequestsPerHost = 8
    }

    /**
     * Keeps up to 8 idle connections, each evicted after 5 idle minutes.
     */
    private val pool = ConnectionPool(8, 5, TimeUnit.MINUTES)

    // Set as a JVM property (the tests set 127.0.0.1), it replaces both bootstrap addresses below.
    private val dohBootstrap: String? = System.getProperty("dinotv.dohBootstrap")

    // System DNS first, DNS-over-HTTPS only when the system resolver cannot resolve the host.
    private val resilientDns: Dns by lazy {
        // DoH queries go through this separate plain client, and the DoH host itself is reached
        // through the fixed bootstrap addresses.
        val bootstrap = OkHttpClient.Builder().build()
        val doh = DnsOverHttps.Builder()
            .client(bootstrap)
            .url("https://cloudflare-dns.com/dns-query".toHttpUrl())
            .bootstrapDnsHosts(
                InetAddress.getByName(dohBootstrap ?: "1.1.1.1"),
                InetAddress.getByName(dohBootstrap ?: "1.0.0.1")
            )
            .build()

        object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                return try {
                    Dns.SYSTEM.lookup(hostname)
                } catch (_: UnknownHostException) {
                    // Only UnknownHostException falls through to DoH; any other failure from the
                    // system resolver propagates.
                    doh.lookup(hostname)
                }
            }
        }
    }

    @get:JvmName("httpClient")
    val httpClient: OkHttpClient get() = getHttpClient()

    fun getHttpClient(): OkHttpClient {
        // Double-checked locking: once the client exists, the volatile read returns it without
        // taking the lock.
        return client ?: synchronized(this) {
            client ?: createClient(null).also { client = it }
        }
    }

    fun initialize(context: Context) {
        if (client == null) {
            synchronized(this) {
                if (client == null) {
                    client = createClient(File(context.cacheDir, "http_cache"))
                }
            }
        }
    }

    private fun createClient(cacheDir: File?): OkHttpClient {
        // Timeouts are 12 s to connect, 90 s per read, 30 s per write and 120 s for the whole
        // call; the disk cache is added only when a directory is passed.
        return OkHttpClient.Builder()
            .dispatcher(dispatcher)
            .connectionPool(pool)
            .dns(resilientDns)
            .addInterceptor(userAgentInterceptor)
            .retryOnConnectionFailure(true)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .apply { cacheDir?.let { cache(Cache(it, 16L * 1024 * 1024)) } }
            .build()
    }

    fun api(context: Context): XtreamApi {
        val server = Session.server(context)
        // A blank server fails fast with IllegalArgumentException before Retrofit sees it.
        require(server.isNotBlank()) { "Xtream server is not configured" }
        // Reuses the cached service only while its base matches the current server, so changing
        // the server in Session makes the next call build a new one.
        return apiCache?.takeIf { apiBase == server } ?: synchronized(this) {
            Retrofit.Builder()
                .baseUrl(server)
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(XtreamApi::class.java)
                .also {
                    apiCache = it
                    apiBase = server
                }
        }
    }

    fun reset() {
        apiCache = null
        apiBase = ""
    }
}
