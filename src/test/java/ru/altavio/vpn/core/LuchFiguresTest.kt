/*
 * Drives one connection from the home screen and checks its figures. While connected it checks
 * traffic, uptime and ping. It then runs a speed test whose requests must reach the far side, and
 * finally checks that a disconnect hides the stats card and resets the labels. The far side
 * answers TLS with a certificate this JVM trusts, so Conscrypt is off.
 */
package ru.altavio.vpn.core

import android.view.View
import androidbind.Androidbind
import bypass.whitelist.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LuchFiguresTest : LuchTestBase() {

    @Test
    fun connectedHomeShowsTrafficUptimePingAndSpeed() {
        far.tls = LuchHost.tls("speed.cloudflare.com")
        // The counters are set before the connect. After it, tx rises by 2048 to 2548, yet the
        // screen shows "2,0 КБ" and not "2,5 КБ", so the figures count from the values seen at
        // connect.
        ShadowUidTraffic.rx = 1000
        ShadowUidTraffic.tx = 500
        val activity = launch().get()
        LuchPrefs.book = ServerBook().withPastedLinks("vless://id@127.0.0.1:${far.port}?security=none#Local", 0).first
        activity.click(R.id.homeKnob)
        runStartedService()
        waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 }

        ShadowUidTraffic.rx += 3 * 1024 * 1024
        ShadowUidTraffic.tx += 2048
        waitFor("the ping") { activity.text(R.id.homeStatPing).endsWith(" мс") }
        waitFor("the traffic") { activity.text(R.id.homeStatDown) == "3,0 МБ" }
        assertEquals("2,0 КБ", activity.text(R.id.homeStatUp))
        assertTrue(activity.text(R.id.homeStatTotals).startsWith("В сети 0:00:"))

        val before = far.requests.get()
        activity.click(R.id.homeSpeedTest)
        waitFor("the speed", 40) { activity.text(R.id.homeSpeedTest).startsWith("Скорость: ") }
        assertTrue(activity.text(R.id.homeSpeedTest).endsWith("/с"))
        assertTrue(far.requests.get() > before)

        activity.click(R.id.homeKnob)
        waitFor("the figures are cleared") { activity.findViewById<View>(R.id.statsCard)!!.visibility == View.GONE }
        assertEquals("—", activity.text(R.id.homeStatPing))
        assertEquals("Проверить скорость", activity.text(R.id.homeSpeedTest))
    }
}
