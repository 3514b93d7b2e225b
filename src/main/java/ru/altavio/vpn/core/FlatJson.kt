package ru.altavio.vpn.core

/**
 * Плоский JSON-объект (vmess-ссылка): поля верхнего уровня как строки и числа. Числа в таких
 * ссылках часто приходят строками ("443"), поэтому [num] понимает и их.
 */
class FlatJson(text: String) {
    private val map = JsonRead.parseObject(text)

    /** Строка или число в виде текста; пусто, если поля нет. */
    fun str(key: String): String = when (val v = map[key]) {
        is String -> v.trim()
        is Long -> v.toString()
        is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        is Boolean -> v.toString()
        else -> ""
    }

    /** Целое из числа или строки; 0, если поля нет или оно не число. */
    fun num(key: String): Int = when (val v = map[key]) {
        is Long -> v.toInt()
        is Double -> v.toInt()
        is String -> v.trim().toIntOrNull() ?: 0
        else -> 0
    }
}
