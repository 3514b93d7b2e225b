/*
 * STAND-IN for the tun2socks library (androidbind.Androidbind) that LuchVpnService calls. The real
 * one is a device-side engine that reads packets from the VPN interface and sends them through a
 * SOCKS server; no registry serves it. This stand-in only takes the interface's descriptor and
 * holds it: startTun2Socks blocks until stopTun2Socks is called, as the real call does.
 */
package androidbind

import java.util.concurrent.CountDownLatch

object Androidbind {
    /** The descriptor handed over by the last start; -1 while nothing runs. */
    @Volatile var fd: Long = -1
        private set
    @Volatile private var stopped = CountDownLatch(0)

    @JvmStatic
    fun startTun2Socks(fd: Long, mtu: Long, socksPort: Long, user: String, pass: String) {
        val gate = CountDownLatch(1)
        synchronized(this) {
            this.fd = fd
            stopped = gate
        }
        gate.await()
    }

    @JvmStatic
    fun stopTun2Socks() {
        synchronized(this) {
            fd = -1
            stopped.countDown()
        }
    }
}
