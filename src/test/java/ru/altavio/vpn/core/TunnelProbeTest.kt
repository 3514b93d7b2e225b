/*
 * Checks TunnelProbe.latencyMs against a one-connection SOCKS5 server on a free local port, which
 * records the bytes the probe sends. A success must give a non-negative time, and a refused
 * greeting must give -1.
 */
package ru.altavio.vpn.core

import java.io.DataInputStream
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TunnelProbeTest {
    /** A SOCKS5 server on this machine that answers [greeting] and, after CONNECT, an HTTP status line. */
    private fun socks(greeting: ByteArray, seen: MutableList<ByteArray>): ServerSocket {
        val server = ServerSocket(0)
        Thread {
            server.accept().use { s ->
                val inp = DataInputStream(s.getInputStream())
                seen += ByteArray(3).also { inp.readFully(it) }
                s.getOutputStream().write(greeting)
                // A non-zero method byte refuses the greeting, so the server closes without
                // reading a CONNECT.
                if (greeting[1] != 0.toByte()) return@use
                seen += ByteArray(10).also { inp.readFully(it) }
                s.getOutputStream().write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                s.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".toByteArray())
            }
        }.apply { isDaemon = true }.start()
        return server
    }

    @Test
    fun probeSpeaksSocks5AndHttp() {
        val seen = mutableListOf<ByteArray>()
        socks(byteArrayOf(5, 0), seen).use { assertTrue(TunnelProbe.latencyMs(it.localPort) >= 0) }
        // Version 5, offering one method, 0 (no authentication).
        assertEquals(listOf(5, 1, 0), seen[0].map { it.toInt() })
        assertEquals(listOf(5, 1, 0, 1, 1, 1, 1, 1, 0, 80), seen[1].map { it.toInt() })
    }

    @Test
    fun probeFailsWhenTheProxyRefuses() {
        socks(byteArrayOf(5, 0xFF.toByte()), mutableListOf()).use { assertEquals(-1, TunnelProbe.latencyMs(it.localPort)) }
    }
}
