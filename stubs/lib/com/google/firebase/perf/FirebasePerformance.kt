// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which no registry here serves.
// Nothing is measured or sent; it only keeps the collection switch.
package com.google.firebase.perf

class FirebasePerformance private constructor() {
    var isPerformanceCollectionEnabled = false

    companion object {
        private val instance = FirebasePerformance()
        fun getInstance() = instance
    }
}
