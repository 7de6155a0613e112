package com.alroro.dinotv

import android.content.Context

suspend fun GuideActivity.refreshEpgOnly(url: String) {
    var refreshed = true
    if (url.isNotBlank()) {
        // A refresh failure is swallowed; caches are still cleared, but the timestamp is saved only on success.
        refreshed = runCatching { XmlTvRepository.refreshAndLoad(this@refreshEpgOnly, url, true) }.isSuccess
    }
    epgCache.clear()
    epgInFlight.clear()
    refreshRowsFromEpgCache()
    loadEpgForVisibleWindow()
    if (refreshed) getSharedPreferences("dino_tv_refresh", Context.MODE_PRIVATE)
        .edit().putLong("last_refresh", System.currentTimeMillis()).apply()
}
