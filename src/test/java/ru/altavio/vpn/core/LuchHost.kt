/*
 * The host's part of a run, shared by the README's start (LuchStart) and the tests: what a device
 * gives the app and Robolectric does not. nativeLibraryDir gets the stand-in executables from
 * stubs/ under the names the code runs (libxray.so, librelay.so), the user's VPN consent is given,
 * servers that the run needs are started on this machine, and the JVM trusts their certificates.
 */
package ru.altavio.vpn.core

import android.app.Application
import java.io.File
import java.io.ByteArrayInputStream
import java.io.PushbackInputStream
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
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

    /**
     * A far side on this machine: answers every request with an HTTP 200 and counts them. With
     * [tls] set it also takes TLS on the same port, where a GET of /__down?bytes=N gets N bytes.
     */
    class FarSide : AutoCloseable {
        private val server = ServerSocket(0)
        val port: Int get() = server.localPort
        val requests = AtomicInteger()
        @Volatile var tls: SSLContext? = null

        init {
            Thread {
                while (!server.isClosed) {
                    val s = try { server.accept() } catch (_: Exception) { break }
                    Thread { try { serve(s) } catch (_: Exception) { s.close() } }.start()
                }
            }.apply { isDaemon = true }.start()
        }

        private fun serve(plain: Socket) {
            val peek = PushbackInputStream(plain.getInputStream(), 1)
            val first = peek.read().also { peek.unread(it) }
            // A TLS record starts with 0x16: the byte read here is handed back to the TLS socket.
            val s = tls?.takeIf { first == 0x16 }?.let {
                peek.read()
                it.socketFactory.createSocket(plain, ByteArrayInputStream(byteArrayOf(0x16)), true)
            } ?: plain
            s.use {
                val input = if (s === plain) peek else s.getInputStream()
                val reader = input.bufferedReader()
                val request = reader.readLine().orEmpty()
                while (reader.readLine()?.isNotEmpty() == true) Unit
                requests.incrementAndGet()
                val size = Regex("""/__down\?bytes=(\d+)""").find(request)?.groupValues?.get(1)?.toInt() ?: 0
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: $size\r\nConnection: close\r\n\r\n".toByteArray())
                it.getOutputStream().write(ByteArray(size))
            }
        }

        override fun close() = server.close()
    }

    /**
     * A TLS identity for [host], made here with keytool, that this JVM is told to trust: the
     * host's part for servers on this machine that the code reaches by name over HTTPS.
     */
    fun tls(host: String): SSLContext {
        val store = File(System.getProperty("java.io.tmpdir"), "$host-${System.nanoTime()}.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "h", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=$host", "-ext", "SAN=dns:$host", "-validity", "2",
            "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret")
            .redirectErrorStream(true).start().waitFor()
        check(made == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers
        // The JDK's own TLS (tests that use this turn Robolectric's Conscrypt off): it can take over
        // a socket whose first byte was read.
        return SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers, trust, null)
            HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
        }
    }
}
