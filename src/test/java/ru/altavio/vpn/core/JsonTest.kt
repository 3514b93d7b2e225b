/*
 * Checks that text built with JsonObj and JsonArr parses back through JsonRead.parseObject to the
 * same values, and that malformed input raises JsonError with a user-facing message.
 */
package ru.altavio.vpn.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test
    fun writtenJsonReadsBack() {
        val text = JsonObj()
            .set("s", "кавычка \" слэш \\ строка\nтаб\t\u0001")
            .set("n", 42L).set("b", true).set("nil", null)
            .set("a", JsonArr(1, "x", JsonObj().set("k", 2.5)))
            .toString()
        // Integers come back as Long, so the Int 1 in the array reads as 1L; arrays come back as
        // lists and objects as maps.
        assertEquals(
            mapOf("s" to "кавычка \" слэш \\ строка\nтаб\t\u0001", "n" to 42L, "b" to true, "nil" to null,
                "a" to listOf(1L, "x", mapOf("k" to 2.5))),
            JsonRead.parseObject(text),
        )
    }

    @Test
    fun brokenJsonIsAJsonError() {
        // Thirty nested brackets already count as too deep.
        for ((text, message) in listOf(
            """{"a":1,"a":2}""" to "поле «a» указано дважды",
            "1 2" to "после конца JSON остался мусор",
            "[1,]" to "непонятное значение в JSON",
            "[-.]" to "непонятное значение в JSON",
            "[" .repeat(30) to "слишком глубокая вложенность JSON",
            "[1]" to "ожидался объект JSON, а пришло список",
        )) {
            assertEquals(message, assertThrows(JsonError::class.java) { JsonRead.parseObject(text) }.message)
        }
    }
}
