// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here serves.
// Nothing is collected or sent; it only keeps the collection switch.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    private var collectionEnabled = false

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        private val instance = FirebaseAnalytics()
        fun getInstance(context: Context) = instance
    }
}
