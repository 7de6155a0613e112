/*
 * Reloads the XMLTV guide for a non-blank URL, ignoring failures, then requests guide data for
 * visible channels again.
 */
package com.alroro.dinotv

@JvmName("MobileGuideActivityRefreshEpgOnly")
internal suspend fun refreshEpgOnly(activity: MobileGuideActivity, url: String) {
    if (url.isNotBlank()) runCatching { XmlTvRepository.refreshAndLoad(activity, url, true) }
    activity.epgRequested.clear()
    activity.epgPending.clear()
    activity.requestEpgForVisible(true)
}
