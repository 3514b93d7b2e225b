/*
 * Describes where servers come from, either a subscription URL or the user's own links, and parses
 * its body text into profiles when they are first requested.
 */
package ru.altavio.vpn.core

import java.net.URL

data class ServerSource(
    val id: String,
    /** URL подписки; пусто значит источник «Свои ссылки». */
    val url: String = "",
    /** Тело источника: текст со ссылками. */
    val body: String = "",
    val info: SubInfo? = null,
    val fetchedAt: Long = 0L,
) {
    fun isSubscription(): Boolean = url.isNotBlank()
    val name: String get() = if (isSubscription()) hostOf(url) else "Свои ссылки"
    fun profiles(): List<Profile> = parsed

    /** Parsed lazily, once per instance. */
    private val parsed: List<Profile> by lazy(LazyThreadSafetyMode.PUBLICATION) {
        LinkParser.parseMany(body).profiles
    }
    companion object {
        /**
         * Falls back to the whole URL when it is malformed or its host is blank.
         */
        fun hostOf(url: String): String =
            try { URL(url).host.ifBlank { url } } catch (e: Exception) { url }
    }
}
