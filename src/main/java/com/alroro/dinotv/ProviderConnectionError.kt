/*
 * Turns any failure from connecting to a playlist or provider into a ProviderConnectionException.
 * Each result carries a user-facing message, technical details and a retry flag. The from function
 * picks a branch by exception type. HTTP errors go to fromHttp, which reads the status code,
 * response body and request URL. Known network exceptions get fixed texts. Anything else goes to
 * fromMessage, which scans the message text. A type of "m3u" switches the wording to playlist
 * terms, and any other type value is worded as a provider.
 */
package com.alroro.dinotv

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import retrofit2.HttpException

object ProviderConnectionError {
    fun from(type: String, throwable: Throwable): ProviderConnectionException {
        // Already-converted exceptions pass through unchanged, so calling from twice never wraps
        // one exception inside another.
        if (throwable is ProviderConnectionException) return throwable
        val subject = if (type == "m3u") "playlist" else "provider"
        // Branch order matters here. The timeout, unknown-host, connect and SSL exceptions are all
        // IOException subclasses, so the generic IOException case must stay after them or it would
        // catch them first.
        return when (throwable) {
            is HttpException -> fromHttp(type, throwable)
            is SocketTimeoutException -> ProviderConnectionException(
                "Connection timed out. Check your internet connection and try again.",
                "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
                canRetry = true,
                cause = throwable
            )
            is UnknownHostException -> ProviderConnectionException(
                "Unable to find the $subject server. Check the address and your internet connection.",
                "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
                canRetry = true,
                cause = throwable
            )
            is ConnectException -> ProviderConnectionException(
                "Unable to reach the $subject server. It may be offline or the address may be incorrect.",
                "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
                canRetry = true,
                cause = throwable
            )
            is SSLException -> ProviderConnectionException(
                "Secure connection failed. Verify the server address and certificate.",
                "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
                cause = throwable
            )
            is IllegalArgumentException -> ProviderConnectionException(
                if (type == "m3u") "The playlist URL is invalid. Check the full address and try again."
                else "The server address is invalid. Include http:// or https:// and the correct port.",
                "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
                cause = throwable
            )
            is IOException -> ProviderConnectionException(
                "A network error occurred while connecting to the $subject. Please try again.",
                "${throwable.javaClass.simpleName}: ${throwable.message.orEmpty()}",
                canRetry = true,
                cause = throwable
            )
            else -> fromMessage(type, throwable)
        }
    }

    /**
     * This handles throwables outside the known network types. The user sees the raw message
     * whenever no m3u pattern matches and the message is not blank.
     */
    private fun fromMessage(type: String, throwable: Throwable): ProviderConnectionException {
        val message = throwable.message.orEmpty()
        val normalized = message.lowercase()
        // Checks run from top to bottom. An m3u message containing both "returned 404" and
        // "invalid" gets the not-found text. Non-m3u types skip straight to the raw message.
        val friendly = when {
            type == "m3u" && (normalized.contains("returned 401") || normalized.contains("returned 403")) ->
                "The playlist requires authorization or the playlist credentials are incorrect."
            type == "m3u" && normalized.contains("returned 404") ->
                "The playlist could not be found. Check the playlist URL."
            type == "m3u" && normalized.contains("no channels") ->
                "The playlist was downloaded, but it does not contain any playable channels."
            type == "m3u" && (normalized.contains("invalid") || normalized.contains("malformed")) ->
                "The downloaded file is not a valid M3U playlist."
            message.isNotBlank() -> message
            else -> "Unable to connect to the provider."
        }
        // Retry is offered only when the lowercased message mentions temporar, timeout or
        // unavailable. For example, "Service Unavailable" is retryable.
        return ProviderConnectionException(
            friendly,
            "${throwable.javaClass.name}: $message",
            canRetry = normalized.contains("temporar") || normalized.contains("timeout") || normalized.contains("unavailable"),
            cause = throwable
        )
    }

    private fun fromHttp(type: String, error: HttpException): ProviderConnectionException {
        val code = error.code()
        // Reading the error body can throw. Any failure yields an empty body, so the original HTTP
        // error is still reported.
        val responseBody = runCatching { error.response()?.errorBody()?.string().orEmpty() }.getOrDefault("")
        // Credentials in the query string are masked before the URL goes into the details
        val requestUrl = error.response()?.raw()?.request?.url?.newBuilder()
            ?.setQueryParameter("username", error.response()?.raw()?.request?.url?.queryParameter("username")?.let { "***" })
            ?.setQueryParameter("password", error.response()?.raw()?.request?.url?.queryParameter("password")?.let { "***" })
            ?.build()
        // The details hold the status line, then the masked URL when it is known, then at most
        // 4,000 characters of the body.
        val details = buildString {
            append("HTTP ").append(code)
            requestUrl?.let { append('\n').append(it) }
            if (responseBody.isNotBlank()) append("\n\n").append(responseBody.take(4_000))
        }
        // Codes not listed here, such as 418, fall through to the generic message that quotes the
        // code.
        val friendly = when (code) {
            401, 403 -> if (type == "m3u") {
                "The playlist requires authorization or the playlist credentials are incorrect."
            } else {
                "Incorrect username or password. Please verify your Xtream Codes credentials."
            }
            404 -> if (type == "m3u") {
                "The playlist could not be found. Check the playlist URL."
            } else {
                "The Xtream Codes API was not found at this server address."
            }
            429 -> "Too many connection attempts. Wait a moment and try again."
            500, 502, 503 -> "The provider is temporarily unavailable. Please try again later."
            400 -> if (type == "m3u") {
                "The playlist address was rejected by the server."
            } else {
                "The provider rejected the login request. Check the server address and credentials."
            }
            408, 504 -> "The provider took too long to respond. Please try again."
            else -> "The provider returned an unexpected response (HTTP $code)."
        }
        // Only timeout, rate-limit and server-error codes are retryable. Authorization, not-found
        // and bad-request failures are not.
        return ProviderConnectionException(
            friendly,
            details,
            canRetry = listOf(408, 429, 500, 502, 503, 504).contains(code),
            cause = error
        )
    }
}
