/*
 * Holds the flat mixed list of headers, server lines and subscription lines for the Servers tab.
 */
package ru.altavio.vpn.core

/**
 * Строка плоского списка вкладки «Серверы». Здесь только данные.
 */
sealed class ServerRow {
    /** Заголовок раздела и, под ним, подпись. */
    data class Head(val title: String, val note: String = "") : ServerRow()
    /**
     * One server line, carrying the full ServerEntry.
     */
    data class Item(val entry: ServerEntry) : ServerRow()
    /** Строка источника-подписки с подписью. */
    data class Sub(val source: ServerSource, val caption: String) : ServerRow()
}
