/*
 * Formats sizes and day counts for the UI in Russian: binary units with one decimal below ten
 * ("1,5 МБ"), and days with the plural form the number asks for ("1 день", "3 дня", "11 дней").
 */
package ru.altavio.vpn.core

import java.util.Locale

object Fmt {
    private val UNITS = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")

    fun bytes(n: Long): String {
        var value = n.coerceAtLeast(0).toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        val number = if (unit == 0 || value >= 10) "%.0f".format(Locale.ROOT, value)
        else "%.1f".format(Locale.ROOT, value).replace('.', ',')
        return "$number ${UNITS[unit]}"
    }

    fun days(n: Long): String = "$n " + plural(n, "день", "дня", "дней")

    /** Русская форма слова для числа: 1, 21 — one; 2–4, 22–24 — few; прочие — many. */
    private fun plural(n: Long, one: String, few: String, many: String): String {
        val abs = kotlin.math.abs(n)
        val lastTwo = abs % 100
        val last = abs % 10
        return when {
            lastTwo in 11..14 -> many
            last == 1L -> one
            last in 2..4 -> few
            else -> many
        }
    }
}
