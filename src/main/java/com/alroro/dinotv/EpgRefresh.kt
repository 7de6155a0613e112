package com.alroro.dinotv

import android.content.Context

suspend fun GuideActivity.refreshEpgOnly(url: String) {
    if (url.isNotBlank()) {
        // A refresh failure is swallowed; caches are still cleared and the timestamp still saved.
        runCatching { XmlTvRepository.refreshAndLoad(this@refreshEpgOnly, url, true) }
    }
    epgCache.clear()
    epgInFlight.clear()
    refreshRowsFromEpgCache()
    loadEpgForVisibleWindow()
    getSharedPreferences("dino_tv_refresh", Context.MODE_PRIVATE)
        .edit().putLong("last_refresh", System.currentTimeMillis()).apply()
}
