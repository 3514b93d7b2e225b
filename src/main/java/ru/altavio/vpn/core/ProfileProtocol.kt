/*
 * Lists the six proxy protocols a profile can name.
 */
package ru.altavio.vpn.core

enum class ProfileProtocol {
    VLESS,
    VMESS,
    TROJAN,
    SHADOWSOCKS,
    SOCKS,
    HTTP
}
