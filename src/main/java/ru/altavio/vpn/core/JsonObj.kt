/*
 * Builds JSON text: JsonObj keeps fields in insertion order, JsonArr keeps items in order, and
 * toString writes them compactly in the form JsonRead reads back. Values may be strings, numbers,
 * booleans, null, JsonObj and JsonArr.
 */
package ru.altavio.vpn.core

class JsonObj {
    private val fields = LinkedHashMap<String, Any?>()

    /** Ставит поле и возвращает этот же объект, чтобы вызовы шли цепочкой; повтор ключа заменяет значение. */
    operator fun set(key: String, value: Any?): JsonObj {
        fields[key] = value
        return this
    }

    val size: Int get() = fields.size

    fun isEmpty(): Boolean = fields.isEmpty()

    override fun toString(): String = fields.entries.joinToString(",", "{", "}") { (k, v) ->
        Json.quote(k) + ":" + Json.write(v)
    }
}

class JsonArr(vararg items: Any?) {
    private val items = items.toMutableList()

    fun add(value: Any?): JsonArr {
        items.add(value)
        return this
    }

    val size: Int get() = items.size

    override fun toString(): String = items.joinToString(",", "[", "]") { Json.write(it) }
}

private object Json {
    fun write(v: Any?): String = when (v) {
        null -> "null"
        is String -> quote(v)
        is Boolean, is Int, is Long -> v.toString()
        // Нецелые числа JSON не допускает в виде NaN и бесконечностей.
        is Number -> v.toDouble().takeIf { it.isFinite() }?.toString() ?: "null"
        else -> v.toString() // JsonObj, JsonArr
    }

    fun quote(s: String): String = buildString(s.length + 2) {
        append('"')
        for (c in s) {
            when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\n' -> append("\\n")
                c == '\r' -> append("\\r")
                c == '\t' -> append("\\t")
                c.code < 0x20 -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
        }
        append('"')
    }
}
