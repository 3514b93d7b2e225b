/*
 * Checks the log screen end to end: lines written before and during a failed start appear live,
 * errors are coloured, the bad-only filter hides ordinary lines, and copy and share carry exactly
 * the shown text. A second test checks how core lines get their level from a bracketed tag.
 */
package ru.altavio.vpn.core

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import bypass.whitelist.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LuchLogTest : LuchTestBase() {

    @Test
    fun logShowsLiveLinesFiltersCopiesSharesAndClears() {
        val activity = launch().get()
        activity.click(R.id.homeKnob) // no servers: the attempt ends with an error
        activity.click(R.id.navLog)
        // Nothing has been logged yet: the service start the knob asked for only runs at
        // runStartedService below.
        assertEquals("Журнал пуст", activity.text(R.id.logText))

        LuchLog.i("обычная строка")
        runStartedService()
        waitFor("the attempt's lines appear") { activity.text(R.id.logText).contains("Не задано ни одного сервера") }
        assertTrue(activity.text(R.id.logText).contains("обычная строка"))
        val shown = activity.findViewById<TextView>(R.id.logText)!!.text as Spanned
        val error = shown.indexOf("Не задано")
        assertEquals(activity.getColor(R.color.error_red), shown.getSpans(error, error + 1, ForegroundColorSpan::class.java)[0].foregroundColor)

        activity.click(R.id.logFilterBad)
        assertFalse(activity.text(R.id.logText).contains("обычная строка"))
        assertTrue(activity.text(R.id.logText).contains("Не задано ни одного сервера"))

        activity.click(R.id.logCopy)
        val clip = (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(activity.text(R.id.logText), clip.getItemAt(0).text.toString())

        activity.click(R.id.logShare)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(activity.text(R.id.logText), send.getStringExtra(Intent.EXTRA_TEXT))

        activity.click(R.id.logClear)
        // The bad-only filter is still on, so a cleared log shows its no-warnings text rather than
        // the empty-log text seen at the start.
        assertEquals("Предупреждений и ошибок нет", activity.text(R.id.logText))
    }

    @Test
    fun coreLinesAreLevelledByTheirTag() {
        LuchLog.core("2026/01/01 [Warning] slow")
        // With both tags in one line, the line comes out as ERROR, and the lower-case [error]
        // still counts.
        LuchLog.core("[Warning] then [error] failed")
        LuchLog.core("[Info] started")
        assertEquals(listOf(LogLevel.WARN, LogLevel.ERROR, LogLevel.INFO), LuchLog.snapshot().map { it.level })
        // The filter keeps WARN as well as ERROR: two of the three lines remain, not counting
        // blank lines.
        assertEquals(2, LuchLog.asText(onlyErrors = true).lines().count { it.isNotEmpty() })
    }
}
