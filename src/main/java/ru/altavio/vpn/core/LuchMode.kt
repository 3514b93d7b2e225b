package ru.altavio.vpn.core

/**
 * Режим маршрутизации.
 */
enum class LuchMode { VPN, WHITELIST }
