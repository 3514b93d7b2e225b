/*
 * Parses JSON text into plain Kotlin values. Objects become insertion-ordered maps, arrays become
 * lists, and numbers become Long or Double; strings, booleans and null map directly. parse strips
 * one leading byte-order mark and hands the rest to a single-use Parser, whose cursor i moves
 * forward through recursive value/obj/arr calls. After the root value, only whitespace may remain.
 * parseObject then narrows the root to a map. Every failure, including duplicate keys, nesting
 * that is too deep and trailing text, is thrown as JsonError.
 */
package ru.altavio.vpn.core

import java.util.ArrayList
import java.util.LinkedHashMap

object JsonRead {

    private const val BOM = '\uFEFF'
    /**
     * Checked in value with depth 0 for the root, so a value nested 25 levels below it is rejected
     * before recursion goes further.
     */
    private const val MAX_DEPTH = 24

    fun parse(text: String): Any? {
        val body = if (text.startsWith(BOM)) text.substring(1) else text
        val parser = Parser(body)
        parser.skipSpace()
        val value = parser.value(depth = 0)
        parser.skipSpace()
        // Only space, tab, CR and LF are skipped, so any other leftover text fails the whole
        // parse; for example, the second value in "1 2".
        if (!parser.done) throw JsonError("после конца JSON остался мусор")
        return value
    }

    /**
     * Fails with a JsonError naming the root's kind when the text is valid JSON but not an object,
     * such as a top-level list.
     */
    fun parseObject(text: String): Map<String, Any?> {
        val root = parse(text)
        @Suppress("UNCHECKED_CAST")
        return root as? Map<String, Any?>
            ?: throw JsonError("ожидался объект JSON, а пришло ${describe(root)}")
    }

    /**
     * Only called when the map cast failed, so a map never reaches here and the else branch covers
     * Long and Double numbers.
     */
    private fun describe(v: Any?): String = when (v) {
        null -> "null"
        is List<*> -> "список"
        is String -> "строка"
        is Boolean -> "логическое значение"
        else -> "число"
    }

    private class Parser(private val s: String) {
        private var i = 0

        /**
         * Every s[i] read is guarded by this flag, so running past the end is reported as
         * JsonError rather than an index exception.
         */
        val done: Boolean get() = i >= s.length

        fun skipSpace() {
            while (i < s.length && (s[i] == ' ' || s[i] == '\t' || s[i] == '\n' || s[i] == '\r')) i++
        }

        fun value(depth: Int): Any? {
            if (depth > MAX_DEPTH) throw JsonError("слишком глубокая вложенность JSON")
            if (done) throw JsonError("JSON оборван")
            // Dispatches on the first character only; anything unrecognised goes to number, which
            // throws when no sign or digit is consumed, e.g. for "x".
            return when (s[i]) {
                '{' -> obj(depth)
                '[' -> arr(depth)
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        private fun obj(depth: Int): Map<String, Any?> {
            val result = LinkedHashMap<String, Any?>()
            i++ // {
            skipSpace()
            // The empty object is handled before the loop, so "{}" needs no key, while a trailing
            // comma as in {"a":1,} fails at the key check.
            if (!done && s[i] == '}') { i++; return result }
            while (true) {
                skipSpace()
                if (done || s[i] != '"') throw JsonError("в объекте JSON ожидалось имя поля")
                val key = string()
                skipSpace()
                if (done || s[i] != ':') throw JsonError("после имени «$key» ожидалось двоеточие")
                i++
                skipSpace()
                // The duplicate check runs before the value is parsed, so the error is raised at
                // the second occurrence of the key.
                if (key in result) throw JsonError("поле «$key» указано дважды")
                result[key] = value(depth + 1)
                skipSpace()
                if (done) throw JsonError("объект JSON не закрыт")
                when (s[i]) {
                    ',' -> i++
                    '}' -> { i++; return result }
                    else -> throw JsonError("в объекте JSON ожидалась запятая или «}»")
                }
            }
        }

        private fun arr(depth: Int): List<Any?> {
            val result = ArrayList<Any?>()
            i++ // [
            skipSpace()
            // After a comma the loop always parses another value, so [1,] reaches ']' in value,
            // falls to number and fails there.
            if (!done && s[i] == ']') { i++; return result }
            while (true) {
                skipSpace()
                result.add(value(depth + 1))
                skipSpace()
                if (done) throw JsonError("список JSON не закрыт")
                when (s[i]) {
                    ',' -> i++
                    ']' -> { i++; return result }
                    else -> throw JsonError("в списке JSON ожидалась запятая или «]»")
                }
            }
        }

        private fun string(): String {
            i++ // "
            val out = StringBuilder()
            while (!done) {
                val c = s[i]
                when {
                    c == '"' -> { i++; return out.toString() }
                    c == '\\' -> {
                        i++
                        if (done) throw JsonError("строка JSON обрывается на экранировании")
                        when (val e = s[i]) {
                            '"', '\\', '/' -> out.append(e)
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                // i sits on 'u', so the four hex digits occupy i+1..i+4 and must
                                // all lie inside the string.
                                if (i + 4 >= s.length) throw JsonError("оборванная \\u-последовательность")
                                val hex = s.substring(i + 1, i + 5)
                                // toIntOrNull alone would also take a sign, as in "+12a".
                                val code = hex.takeIf { h -> h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' } }?.toIntOrNull(16)
                                    ?: throw JsonError("испорченная \\u-последовательность «$hex»")
                                // Each escape becomes one char, so a surrogate pair written as two
                                // escapes is appended as two chars that together form the code
                                // point.
                                out.append(code.toChar())
                                // This leaves i on the last hex digit; the shared i++ after the
                                // when then steps past it.
                                i += 4
                            }
                            else -> throw JsonError("неизвестное экранирование «\\$e»")
                        }
                        i++
                    }
                    // Raw characters below 0x20, such as a literal newline, are rejected because
                    // they must appear escaped inside a JSON string.
                    c.code < 0x20 -> throw JsonError("управляющий символ внутри строки JSON")
                    else -> { out.append(c); i++ }
                }
            }
            throw JsonError("строка JSON не закрыта")
        }

        private fun literal(word: String, result: Any?): Any? {
            // value checked only the first letter, so "nul" fails here; "nullx" passes here and
            // fails later as a missing separator or trailing text.
            if (!s.startsWith(word, i)) throw JsonError("непонятное значение в JSON")
            i += word.length
            return result
        }

        private fun number(): Any? {
            val start = i
            if (!done && s[i] == '-') i++
            while (!done && s[i].isDigit()) i++
            var fractional = false
            if (!done && s[i] == '.') {
                fractional = true
                i++
                while (!done && s[i].isDigit()) i++
            }
            if (!done && (s[i] == 'e' || s[i] == 'E')) {
                fractional = true
                i++
                if (!done && (s[i] == '+' || s[i] == '-')) i++
                while (!done && s[i].isDigit()) i++
            }
            val raw = s.substring(start, i)
            if (raw.isEmpty() || raw == "-") throw JsonError("непонятное значение в JSON")
            // Plain integers become Long, but one too large for Long, e.g. 99999999999999999999,
            // falls back to Double; any '.' or exponent forces Double, so "1e3" gives 1000.0.
            // A form that is still no number, such as "-." or "1e", is a JsonError too.
            return (if (fractional) raw.toDoubleOrNull() else raw.toLongOrNull() ?: raw.toDoubleOrNull())
                ?: throw JsonError("непонятное значение в JSON")
        }
    }
}
