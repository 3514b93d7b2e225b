/*
 * Normalises transport and security names by trimming and lowercasing, then mapping aliases onto
 * one canonical value; for example " WebSocket " becomes "ws".
 */
package ru.altavio.vpn.core

/**
 * Null or unrecognised input falls back to "raw" or "none" and never throws.
 */
object Sanitize {
    /** Maps any network value to the supported whitelist. */
    fun network(raw: String?): String = when (raw?.trim()?.lowercase()) {
        "ws", "websocket" -> "ws"
        "grpc", "gun" -> "grpc"
        "xhttp", "splithttp" -> "xhttp"
        "httpupgrade" -> "httpupgrade"
        "kcp", "mkcp" -> "kcp"
        "tcp", "raw", "" -> "raw"
        else -> "raw"
    }

    /** Maps any stream-security value to lowercase tls / reality / none. */
    fun streamSecurity(raw: String?): String =
        when ((raw ?: "").trim().lowercase()) {
            "tls", "xtls" -> "tls"
            "reality" -> "reality"
            else -> "none"
        }
}
