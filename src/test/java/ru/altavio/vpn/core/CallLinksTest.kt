/*
 * Checks call-link detection in pasted text, and Fmt's Russian wording for day counts and sizes.
 */
package ru.altavio.vpn.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallLinksTest {
    @Test
    fun findsTheFirstCallLinkInText() {
        assertNull(CallLinks.parse("  "))
        assertNull(CallLinks.parse("https://example.com/call/join/x"))
        assertEquals(
            CallLink(CallPlatform.TELEMOST, "https://telemost.yandex.ru/j/123456"),
            CallLinks.parse("Встреча: https://telemost.yandex.ru/j/123456, до связи"),
        )
        // VK sits at index 0 and Telemost comes later, so sorting by match start picks VK, and the
        // second match adds the warning.
        val two = CallLinks.parse("https://vk.com/call/join/AbC https://telemost.yandex.ru/j/1")!!
        assertEquals(CallPlatform.VK, two.platform)
        assertEquals("В тексте несколько ссылок на звонок — беру первую", two.warning)
    }

    @Test
    fun russianUnitsAndPlurals() {
        assertEquals(listOf("1 день", "3 дня", "11 дней", "21 день", "25 дней"), listOf(1L, 3, 11, 21, 25).map(Fmt::days))
        // 1536 bytes is 1.5 KB and is printed with a comma; 20 shl 20 is exactly 20 MB and is
        // printed whole because it is ten or more.
        assertEquals(listOf("512 Б", "1,5 КБ", "20 МБ"), listOf(512L, 1536, 20L shl 20).map(Fmt::bytes))
    }
}
