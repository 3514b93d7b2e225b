/*
 * Checks the settings screen. Three switches survive a recreate and take effect on the next
 * connection, and the theme cycle recolours the window. It also runs the update check against a
 * local HTTPS server and checks the log lines that the installer's result produces. The update
 * server and the far side use certificates made by LuchHost.tls, which needs the JDK's TLS, so
 * Conscrypt is off.
 */
package ru.altavio.vpn.core

import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.drawable.ColorDrawable
import android.widget.Switch
import androidbind.Androidbind
import bypass.whitelist.R
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class LuchSettingsTest : LuchTestBase() {

    @Test
    fun switchesSurviveARestartAndAreRead() {
        val controller = launch()
        controller.get().click(R.id.navSettings)
        // Each switch is flipped once, so the expected false, true, true below means they start as
        // true, false, false.
        for (id in listOf(R.id.setReconnectSwitch, R.id.setQuicSwitch, R.id.setLogFileSwitch)) {
            controller.get().findViewById<Switch>(id)!!.performClick()
        }

        controller.recreate()
        val activity = controller.get()
        activity.click(R.id.navSettings)
        assertEquals(listOf(false, true, true),
            listOf(R.id.setReconnectSwitch, R.id.setQuicSwitch, R.id.setLogFileSwitch).map { activity.findViewById<Switch>(it)!!.isChecked })

        LuchPrefs.book = ServerBook().withPastedLinks("vless://id@127.0.0.1:${far.port}?security=none#Local", 0).first
        activity.click(R.id.navHome)
        activity.click(R.id.homeKnob)
        runStartedService()
        waitFor("tun2socks holds the descriptor") { Androidbind.fd >= 0 }
        // The core config written for this connection must hold a rule that sends UDP to port 443
        // to the block outbound.
        assertTrue(File(activity.filesDir, "xray.json").readText().contains("\"network\":\"udp\",\"port\":443,\"outboundTag\":\"block\""))
        // With the log-file switch on, the tunnel-up line for Local also reaches the file.
        waitFor("the log file is written") { LuchLog.fileOrNull()?.readText()?.contains("Туннель поднят: Local") == true }
    }

    @Test
    fun themeChangesTheScreensColours() {
        val controller = launch()
        controller.get().click(R.id.navSettings)
        controller.get().click(R.id.setRowTheme) // System -> Light
        // A theme change recreates the screen, which comes back on home. Waiting for homeHeadline
        // waits for that, and is why navSettings is clicked again.
        waitFor("the light theme") { controller.get().findViewById<android.widget.TextView>(R.id.homeHeadline) != null }
        val light = (controller.get().window.decorView.background as ColorDrawable).color
        controller.get().click(R.id.navSettings)
        assertEquals("Светлая", controller.get().text(R.id.setThemeCap))
        controller.get().click(R.id.setRowTheme) // Light -> Dark
        waitFor("the dark theme") { controller.get().findViewById<android.widget.TextView>(R.id.homeHeadline) != null }
        val dark = (controller.get().window.decorView.background as ColorDrawable).color
        // The window background colours of the light and dark themes are compared exactly.
        assertEquals(0xFFF4F5F8.toInt(), light)
        assertEquals(0xFF12141A.toInt(), dark)
    }

    @Test
    fun updateCheckReportsAndARefusedDownloadIsDeleted() {
        // These are 64 hex digits, shaped like a SHA-256 but not matching the served file, so the
        // download must fail its check.
        val sha = "b".repeat(64)
        var manifest = """{"version":"1.3","versionCode":2,"url":"https://updates.example/luch.apk","sha256":"$sha","size":1048576}"""
        // Any path but the manifest gets 1048576 zero bytes as the download. manifest is a var, so
        // each edit below is what the next check reads.
        serveUpdates { path -> if (path == "/app/update.json") manifest.toByteArray() else ByteArray(1048576) }.use {
            val activity = launch().get()
            activity.click(R.id.navSettings)
            activity.click(R.id.setRowUpdate)
            waitFor("the check") { activity.text(R.id.setUpdateCap) == "Доступна версия 1.3. Установлена 1.0." }
            // The size 1048576 is shown as "1,0 МБ"; the installed version reads 1.0.
            assertEquals("Скачать версию 1.3 (1,0 МБ)", activity.text(R.id.setUpdateTitle))

            activity.click(R.id.setRowUpdate)
            waitFor("the download") { activity.text(R.id.setUpdateCap).startsWith("Контрольная сумма скачанного файла не совпала") }
            // A download whose checksum differs is deleted, and the row goes back to a plain
            // check.
            assertFalse(File(activity.filesDir, "update/$sha.apk").exists())
            assertEquals("Проверить обновления", activity.text(R.id.setUpdateTitle))

            manifest = manifest.replace("\"1.3\",\"versionCode\":2", "\"1.0\",\"versionCode\":1")
            activity.click(R.id.setRowUpdate)
            // A manifest at version 1.0, versionCode 1, is reported as the latest version
            // installed.
            waitFor("the check") { activity.text(R.id.setUpdateCap) == "Установлена последняя версия (1.0)." }

            // "zz" is not a SHA-256, so the update is refused with that reason.
            manifest = manifest.replace(sha, "zz")
            activity.click(R.id.setRowUpdate)
            waitFor("the check") {
                activity.text(R.id.setUpdateCap) == "В описании обновления нет контрольной суммы SHA-256 — установка отменена."
            }
        }
    }

    @Test
    fun installerOutcomeIsLogged() {
        val app = RuntimeEnvironment.getApplication()
        // The receiver is called directly with the installer's status extras. Each outcome becomes
        // one log line, and the failure carries the status message in parentheses.
        UpdateReceiver().onReceive(app, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        UpdateReceiver().onReceive(app, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "нет места"))
        assertEquals(
            listOf("Обновление установлено", "Установка не удалась: не хватило места на устройстве (нет места)"),
            LuchLog.snapshot().map { it.text },
        )
    }

    /** The update server on this machine: updates.example (mapped to 127.0.0.1 by src/test/hosts) over HTTPS on 443. */
    private fun serveUpdates(body: (String) -> ByteArray): AutoCloseable {
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(LuchHost.tls("updates.example"))
        // Every path is answered with 200 and whatever body returns for it.
        server.createContext("/") { ex ->
            val bytes = body(ex.requestURI.path)
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return AutoCloseable { server.stop(0) }
    }
}
