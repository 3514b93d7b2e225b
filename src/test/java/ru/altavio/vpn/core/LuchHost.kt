/*
 * The host's part of a run, shared by the README's start (LuchStart) and the tests: what a device
 * gives the app and Robolectric does not. nativeLibraryDir gets the stand-in executables from
 * stubs/ under the names the code runs (libxray.so, librelay.so), the user's VPN consent is given,
 * and servers that the run needs are started on this machine.
 */
package ru.altavio.vpn.core

import android.app.Application
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowVpnService

object LuchHost {
    fun prepare(relaySettings: String = ""): Application {
        val app = RuntimeEnvironment.getApplication()
        val lib = File(app.dataDir, "lib").apply { mkdirs() }
        app.applicationInfo.nativeLibraryDir = lib.absolutePath
        for ((from, to) in listOf("xray_core.py" to XrayController.LIB_NAME, "call_relay.py" to LuchRelay.LIB_NAME, "socks5.py" to "socks5.py")) {
            File("stubs", from).copyTo(File(lib, to), overwrite = true).setExecutable(true)
        }
        File(lib, "relay.properties").writeText(relaySettings)
        ShadowVpnService.setPrepareResult(null)
        ShadowVpnBuilder.allowed.clear()
        ShadowVpnBuilder.disallowed.clear()
        return app
    }

    /** A far side on this machine: answers every request with an HTTP 200 and counts them. */
    class FarSide : AutoCloseable {
        private val server = ServerSocket(0)
        val port: Int get() = server.localPort
        val requests = AtomicInteger()

        init {
            Thread {
                while (!server.isClosed) {
                    val s = try { server.accept() } catch (_: Exception) { break }
                    Thread {
                        s.use {
                            val reader = it.getInputStream().bufferedReader()
                            while (reader.readLine()?.isNotEmpty() == true) Unit
                            requests.incrementAndGet()
                            it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                        }
                    }.start()
                }
            }.apply { isDaemon = true }.start()
        }

        override fun close() = server.close()
    }
}
