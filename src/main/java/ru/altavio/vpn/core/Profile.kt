/*
 * Holds one connection profile's settings as mutable fields, each defaulting to an empty string,
 * zero or false, with VLESS as the default protocol.
 */
package ru.altavio.vpn.core

/**
 * displayAddress is computed from address and port on every read. For example, 2001:db8::1 with
 * port 443 yields [2001:db8::1]:443, and example.com yields example.com:443. Data-class equality
 * compares every field, rawLink and remarks included.
 */
data class Profile(
    var protocol: ProfileProtocol = ProfileProtocol.VLESS,
    var address: String = "",
    var port: Int = 0,
    var id: String = "",
    var password: String = "",
    var alterId: Int = 0,
    var security: String = "",
    var flow: String = "",
    var network: String = "",
    var headerType: String = "",
    var requestHost: String = "",
    var path: String = "",
    var serviceName: String = "",
    var mode: String = "",
    var streamSecurity: String = "",
    var sni: String = "",
    var alpn: String = "",
    var fingerprint: String = "",
    var publicKey: String = "",
    var shortId: String = "",
    var spiderX: String = "",
    var mldsaVerify: String = "",
    var allowInsecure: Boolean = false,
    var remarks: String = "",
    var rawLink: String = "",
) {
    // Addresses containing ':' (IPv6 literals) are wrapped in brackets before the port.
    val displayAddress: String
        get() = if (address.contains(':')) "[$address]:$port" else "$address:$port"
}
