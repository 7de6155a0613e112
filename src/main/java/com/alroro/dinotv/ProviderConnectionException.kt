/*
 * Carries user-facing text as its message, plus technical details and a retry flag.
 */
package com.alroro.dinotv

class ProviderConnectionException(
    val friendlyMessage: String,
    val technicalDetails: String = "",
    val canRetry: Boolean = false,
    cause: Throwable? = null
) : Exception(friendlyMessage, cause)
