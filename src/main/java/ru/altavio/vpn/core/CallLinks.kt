/*
 * Finds a call link in pasted text: the platforms the call tunnel can join are VK calls
 * (vk.com / vk.ru /call/join/…) and Yandex Telemost (telemost.yandex.ru /j/…). The first link
 * found wins; more than one link comes back with a warning.
 */
package ru.altavio.vpn.core

/** Платформа звонка; [title] показывается пользователю. */
enum class CallPlatform(val title: String, internal val pattern: Regex) {
    VK("VK Звонки", Regex("""https?://(?:[\w-]+\.)?vk\.(?:com|ru)/call/join/[\w-]+""", RegexOption.IGNORE_CASE)),
    TELEMOST("Телемост", Regex("""https?://telemost\.yandex\.(?:ru|com)/j/\d+""", RegexOption.IGNORE_CASE)),
}

/** Найденная ссылка на звонок; [warning] — что стоит знать пользователю, или null. */
data class CallLink(val platform: CallPlatform, val url: String, val warning: String? = null)

object CallLinks {
    /** Ссылка на звонок из текста; null для пустого текста и текста без ссылки. */
    fun parse(text: String?): CallLink? {
        if (text.isNullOrBlank()) return null
        val found = CallPlatform.values()
            .flatMap { platform -> platform.pattern.findAll(text).map { platform to it } }
            .sortedBy { it.second.range.first }
        val (platform, match) = found.firstOrNull() ?: return null
        val warning = if (found.size > 1) "В тексте несколько ссылок на звонок — беру первую" else null
        return CallLink(platform, match.value, warning)
    }
}
