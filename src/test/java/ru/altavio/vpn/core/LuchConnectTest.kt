package ru.altavio.vpn.core

import androidbind.Androidbind
import bypass.whitelist.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LuchConnectTest : LuchTestBase() {

    @Test
    fun connectsThroughTheCoreAndDisconnects() {
        val activity = launch().get()
        LuchPrefs.book = ServerBook().withPastedLinks(
            "vless://0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0@127.0.0.1:${far.port}?security=none#Local", 0,
        ).first

        activity.click(R.id.homeKnob)
        runStartedService()
        waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 }

        assertTrue(LuchVpnService.isActive())
        assertEquals("Подключено", activity.text(R.id.homeHeadline))
        assertTrue("the probe went through the core", far.requests.get() > 0)
        assertTrue(LuchLog.asText().contains("Туннель поднят: Local"))

        activity.click(R.id.homeKnob)
        waitFor("the tunnel is down") { !LuchVpnService.isActive() }
        assertEquals(-1L, Androidbind.fd)
        assertTrue(LuchLog.asText().contains("Ядро остановлено"))
        assertEquals("Отключено", activity.text(R.id.homeHeadline))
    }
}
