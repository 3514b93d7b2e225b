/*
 * Checks how Updates validates and compares versions, decides whether to install, and parses the
 * manifest. info() builds the manifest each case varies, with a 64-character hex string standing
 * for a well-formed SHA-256.
 */
package ru.altavio.vpn.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatesTest {
    private val sha = "a".repeat(64)
    private fun info(version: String, code: Long = 20, minVersion: String? = null, sha256: String = sha) =
        UpdateInfo(version, code, "https://u.example/luch.apk", sha256, 5_000_000, minVersion = minVersion)

    @Test
    fun dottedVersionsValidateAndCompareAsNumbers() {
        assertTrue(Updates.isValidVersion("1.2.30"))
        assertFalse(Updates.isValidVersion("1..2"))
        assertFalse(Updates.isValidVersion("1.2.3.4.5"))
        // Parts compare as numbers, so 10 beats 9, and a missing trailing part equals 0.
        assertEquals(1, Updates.compare("1.10", "1.9"))
        assertEquals(0, Updates.compare("1.2", "1.2.0"))
    }

    @Test
    fun decideTellsWhatToDo() {
        assertEquals(UpdateState.AVAILABLE, Updates.decide(info("1.3"), "1.2", 10).state)
        assertEquals("Установлена последняя версия (1.3).", Updates.decide(info("1.3"), "1.3", 20).message)
        // A newer version whose versionCode 10 isn't above the installed 10 must fail.
        assertEquals(UpdateState.FAILED, Updates.decide(info("1.3", code = 10), "1.2", 10).state)
        // minVersion 1.5 is above the installed 1.2, so the message refuses to install 2.0 over
        // it.
        assertTrue(Updates.decide(info("2.0", minVersion = "1.5"), "1.2", 10).message.startsWith("Версия 2.0 не ставится поверх 1.2"))
        // "zz" is not accepted as a digest, and the install is cancelled.
        assertEquals(
            "В описании обновления нет контрольной суммы SHA-256 — установка отменена.",
            Updates.decide(info("1.3", sha256 = "zz"), "1.2", 10).message,
        )
    }

    @Test
    fun manifestIsParsed() {
        val parsed = Updates.parse(
            """{"version":"1.3","versionCode":20,"url":"https://u.example/a.apk","sha256":"$sha","size":5000000,"notes":["x"]}""",
        )
        assertEquals(info("1.3").copy(url = "https://u.example/a.apk", notes = listOf("x")), parsed)
    }
}
