/*
 * Pairs a Profile with its source and favorite and active flags; keys come from ServerId, and the
 * name falls back to the address.
 */
package ru.altavio.vpn.core

/** Одна строка во вкладке. [source] — откуда сервер (свои ссылки или конкретная подписка). */
data class ServerEntry(
    val profile: Profile,
    val source: ServerSource,
    val favorite: Boolean,
    val active: Boolean,
) {
    val identity: String get() = ServerId.identity(profile)
    val endpoint: String get() = ServerId.endpoint(profile)
    val name: String get() = profile.remarks.ifBlank { profile.displayAddress }
}
