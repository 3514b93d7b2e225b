/*
 * Splits a query on '&' and '=' into percent-decoded pairs kept in insertion order; get returns
 * trimmed values, treating blank as missing.
 */
package ru.altavio.vpn.core

/** Parses a URL query string into a map of percent-decoded keys and values. */
class Query(raw: String) {
    private val map = LinkedHashMap<String, String>()

    init {
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            val key = if (eq < 0) pair else pair.substring(0, eq)
            val value = if (eq < 0) "" else pair.substring(eq + 1)
            // A repeated key keeps its last value; a bare "flag" stores "", which get replaces
            // with fallback.
            map[LinkParser.percentDecodeQuery(key)] = LinkParser.percentDecodeQuery(value)
        }
    }

    /** Trimmed value for [key], or [fallback] when it is absent or blank. */
    operator fun get(key: String, fallback: String = ""): String =
        map[key]?.takeIf { it.isNotBlank() }?.trim().orEmpty().ifEmpty { fallback }
}
