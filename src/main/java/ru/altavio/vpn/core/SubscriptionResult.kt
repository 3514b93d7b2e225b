package ru.altavio.vpn.core

/**
 * The outcome of fetch: on failure, body is empty and info is null.
 */
data class SubscriptionResult(
    val body: String,
    val info: SubInfo?,
    val error: String? = null, // null = успех
    /** Сбой произошёл из-за TLS (SSLException). */
    val certificateError: Boolean = false,
)
