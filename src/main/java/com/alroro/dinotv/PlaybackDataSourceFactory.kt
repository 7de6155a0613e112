/*
 * Builds the Media3 data source factory used for playback, whose HTTP requests use a fixed user
 * agent, give up after 15 s to connect or 20 s without data, and may follow redirects between http
 * and https.
 */
package com.alroro.dinotv

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource

object PlaybackDataSourceFactory {
    private const val USER_AGENT = "DinoIPTVPlayer/3.0"
    private const val CONNECT_TIMEOUT_MS = 15_000
    private const val READ_TIMEOUT_MS = 20_000

    fun create(context: Context): DataSource.Factory {
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setConnectTimeoutMs(CONNECT_TIMEOUT_MS)
            .setReadTimeoutMs(READ_TIMEOUT_MS)
            .setAllowCrossProtocolRedirects(true)

        // DefaultDataSource sends http and https URIs to httpFactory.
        return DefaultDataSource.Factory(context.applicationContext, httpFactory)
    }
}
