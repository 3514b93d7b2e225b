/*
 * Runs the whole connect path under Robolectric against a local far-side server. The home knob
 * starts LuchVpnService, runStartedService returns the started service, and Androidbind.fd turning
 * non-negative marks the moment tun2socks holds the tunnel descriptor. The tests cover connect and
 * disconnect, the VPN consent screen, reconnecting after the core process is killed, reacting only
 * to a change of default network, refreshing a subscription before connecting, and stopping from
 * the notification action.
 */
package ru.altavio.vpn.core

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkInfo
import android.os.Looper
import androidbind.Androidbind
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import bypass.whitelist.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class LuchConnectTest : LuchTestBase() {

    @Test
    fun connectsThroughTheCoreAndDisconnects() {
        val activity = launch().get()
        // The server sits on the local far port with security=none, so the core reaches it without
        // TLS.
        LuchPrefs.book = ServerBook().withPastedLinks(
            "vless://0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0@127.0.0.1:${far.port}?security=none#Local", 0,
        ).first

        activity.click(R.id.homeKnob)
        runStartedService()
        waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 }

        assertTrue(LuchVpnService.isActive())
        assertEquals("Подключено", activity.text(R.id.homeHeadline))
        // far counts the requests it gets, so a non-zero count means the probe reached it through
        // the core.
        assertTrue("the probe went through the core", far.requests.get() > 0)
        assertTrue(LuchLog.asText().contains("Туннель поднят: Local"))

        activity.click(R.id.homeKnob)
        waitFor("the tunnel is down") { !LuchVpnService.isActive() }
        // fd goes back to -1 once tun2socks has let go of the descriptor.
        assertEquals(-1L, Androidbind.fd)
        assertTrue(LuchLog.asText().contains("Ядро остановлено"))
        assertEquals("Отключено", activity.text(R.id.homeHeadline))
    }

    @Test
    fun asksForVpnConsentBeforeStarting() {
        val controller = launch()
        // A non-null prepare result means the system still needs consent, so the knob must open
        // the consent screen first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val activity = controller.get()
        activity.click(R.id.homeKnob)
        val consent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.CONSENT", consent.intent.action)
        // No service is started while consent is pending.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())

        // An OK result for the consent request lets the start go ahead with ACTION_START.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        assertEquals(LuchVpnService.ACTION_START, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.action)
    }

    @Test
    fun reconnectsWhenTheCoreDies() {
        val activity = launch().get()
        connectLocal(activity)

        // Killing every process whose command line names the core binary imitates a crash of the
        // core.
        ProcessHandle.allProcesses()
            .filter { it.info().commandLine().orElse("").contains(XrayController.LIB_NAME) }
            .forEach { it.destroyForcibly() }
        // Splitting on the phrase gives n+1 pieces for n matches, so size 3 means the tunnel was
        // raised twice: once at connect and once after the restart.
        waitFor("the tunnel is raised again") { LuchLog.asText().split("Туннель поднят").size == 3 }
        assertTrue(LuchLog.asText().contains("Переподключаюсь, попытка 1 из 3…"))
        waitFor("the tunnel is up") { Androidbind.fd >= 0 && LuchVpnService.isActive() }
    }

    @Test
    fun followsTheDefaultNetworkOnly() {
        val activity = launch().get()
        connectLocal(activity)

        // A second network comes up beside the default one: nothing changes for the tunnel.
        val cm = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        cm.setNetworkCallbacksEnabled(true)
        val wifi = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)
        val internet = NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).apply {
            // These capabilities make the Wi-Fi network look like a usable internet network that
            // is not itself a VPN.
            for (cap in listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN, NET_CAPABILITY_NOT_VCN_MANAGED)) addCapability(cap)
        }.build()
        cm.setNetworkCapabilities(wifi, internet)
        // Idling the main looper delivers the callbacks before the log is checked for a network
        // change.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(LuchLog.asText().contains("Сеть сменилась"))

        // Wi-Fi becomes the default network: the tunnel is raised again over it.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Sending the same capabilities again, now with Wi-Fi as the active network, is what
        // counts as a change of default network.
        cm.setNetworkCapabilities(wifi, internet)
        waitFor("the tunnel is raised again") { LuchLog.asText().split("Туннель поднят").size == 3 }
        assertTrue(LuchLog.asText().contains("Сеть сменилась, переподключаюсь…"))
    }

    @Test
    fun refreshesTheSubscriptionOnConnect() {
        // Port 0 lets the system pick a free port, which is read back through sub.address.
        val sub = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        sub.createContext("/sub") { ex ->
            val body = Base64.getEncoder().encode("vless://id@127.0.0.1:${far.port}#FromSub".toByteArray())
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        sub.start()
        try {
            val activity = launch().get()
            // The body fetched earlier names a server that is gone; the refresh at connect replaces it.
            LuchPrefs.book = ServerBook().withSource(
                ServerSource("s1", "http://127.0.0.1:${sub.address.port}/sub", "vless://id@127.0.0.1:1#Old"),
            )
            activity.click(R.id.homeKnob)
            runStartedService()
            waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 }
            // Both the running service and the saved book now name the server from the fresh body.
            assertEquals("FromSub", LuchVpnService.activeRemarks)
            assertEquals("FromSub", LuchPrefs.book.active()!!.name)
        } finally {
            // stop(0) closes the server at once, even when an assertion has failed.
            sub.stop(0)
        }
    }

    @Test
    fun theNotificationsActionStopsTheTunnel() {
        val activity = launch().get()
        val service = connectLocal(activity)

        val manager = activity.getSystemService(NotificationManager::class.java)
        // single() fails unless exactly one notification is posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("Отключить", notification.actions[0].title)
        // Sending the action's PendingIntent only queues a service start; the stop runs when
        // onStartCommand is called by hand with that intent.
        notification.actions[0].actionIntent.send()
        service.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService, 0, 2)
        waitFor("the tunnel is down") { !LuchVpnService.isActive() && Androidbind.fd == -1L }
        assertEquals("Отключено", activity.text(R.id.homeHeadline))
    }

    /** Connects from Home to the far side through the core and returns the started service. */
    private fun connectLocal(activity: Activity): LuchVpnService {
        LuchPrefs.book = ServerBook().withPastedLinks("vless://id@127.0.0.1:${far.port}?security=none#Local", 0).first
        activity.click(R.id.homeKnob)
        return runStartedService().also { waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 } }
    }
}
