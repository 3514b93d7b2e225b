package ru.altavio.vpn.core

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidbind.Androidbind
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the tests of the app's jobs share: the app's start, and running what it starts. */
abstract class LuchTestBase {
    val far = LuchHost.FarSide()

    /** Each test starts as a fresh install: LuchPrefs binds to this test's settings, the log is empty. */
    @Before
    fun freshInstall() {
        LuchPrefs::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(LuchPrefs, null)
        LuchPrefs::class.java.getDeclaredField("cachedBook").apply { isAccessible = true }.set(LuchPrefs, null)
        LuchLog.clear()
    }

    @After
    fun stopAll() {
        LuchVpnService.stopNow()
        waitFor("the tunnel is down") { !LuchVpnService.isActive() && !LuchVpnService.isStarting() }
        // The tunnel's threads end before the next test: a tun2socks thread that began after the
        // stop would hold its descriptor into it, and the core's last lines would land in its log.
        waitFor("the tunnel's threads have ended") {
            val left = Thread.getAllStackTraces().keys.map { it.name }.filter { it in TUNNEL_THREADS }
            if ("luch-tun2socks" in left) Androidbind.stopTun2Socks()
            left.isEmpty()
        }
        far.close()
    }

    /** The app's start through the manifest's launcher intent. */
    fun launch(relaySettings: String = ""): ActivityController<Activity> {
        val app = LuchHost.prepare(relaySettings)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup()
    }

    /** Runs the service start that the app asked for, as the system would. */
    fun runStartedService(): LuchVpnService {
        val intent: Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            ?: throw AssertionError("nothing started the service")
        return Robolectric.buildService(LuchVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    fun waitFor(what: String, seconds: Int = 20, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            // The main looper's clock moves with the wait, so delayed restarts come due too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            assertTrue("timed out: $what\n" + LuchLog.asText(), System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private companion object {
        val TUNNEL_THREADS = setOf("luch-start", "luch-tun2socks", "luch-relay", "xray-log-read", "xray-log-flush", "xray-watch")
    }

    fun Activity.click(id: Int) = assertTrue(findViewById<View>(id)!!.performClick())
    fun Activity.text(id: Int): String = findViewById<TextView>(id)!!.text.toString()
}
