/*
 * Checks the quick-settings tile. With a server and consent, a click starts the service, and a
 * second click stops it and releases the tun descriptor. Without servers, or while consent is
 * still needed, a click opens the app instead and starts nothing.
 */
package ru.altavio.vpn.core

import android.content.Intent
import androidbind.Androidbind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class LuchTileTest : LuchTestBase() {

    @Test
    fun tileStartsAndStopsTheService() {
        LuchHost.prepare()
        // No activity is launched here, so LuchPrefs is bound to the application before the book
        // is written.
        LuchPrefs.init(RuntimeEnvironment.getApplication())
        LuchPrefs.book = ServerBook().withPastedLinks("vless://id@127.0.0.1:${far.port}?security=none#Tile", 0).first
        val tile = Robolectric.buildService(LuchTileService::class.java).create().get()

        tile.onClick()
        runStartedService()
        waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 }

        tile.onClick()
        waitFor("the tunnel is down") { !LuchVpnService.isActive() }
        assertEquals(-1L, Androidbind.fd)
    }

    @Test
    fun tileOpensTheAppWithoutConsentOrServers() {
        val app = LuchHost.prepare()
        val tile = Robolectric.buildService(LuchTileService::class.java).create().get()
        tile.onClick() // no servers yet
        // ShadowQsTile sends the tile's PendingIntent, so the opened activity shows up as started.
        assertEquals(LuchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        LuchPrefs.book = ServerBook().withPastedLinks("socks://127.0.0.1:1080", 0).first
        // A non-null prepare result means the user's consent is still missing.
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tile.onClick()
        assertEquals(LuchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(LuchVpnService.isStarting())
    }
}
