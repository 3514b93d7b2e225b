/*
 * Checks migration of old settings into a ServerBook: index 1 selects the second server, a single
 * "migrated" source keeps the URL, body, info and 99, the book survives a JSON round trip, and an
 * empty body with index 5 selects nothing.
 */
package ru.altavio.vpn.core

import org.junit.Assert.assertEquals
import org.junit.Test

class ServerBookTest {
    @Test
    fun oldSettingsMigrateIntoABookThatSavesAndLoads() {
        val body = "vless://a@a.example:443#A\nvless://b@b.example:443#B"
        val info = SubInfo(1, 2, 3, 4)
        val book = ServerBook.migrate("https://sub.example/x", body, 1, info, 99)
        assertEquals("B", book.active()!!.name)
        assertEquals(ServerSource("migrated", "https://sub.example/x", body, info, 99), book.sources.single())
        assertEquals(book, ServerBook.parse(book.toJson()))
        assertEquals("", ServerBook.migrate("vless://a@a.example:443#A", "", 5, info, 99).selected)
    }
}
