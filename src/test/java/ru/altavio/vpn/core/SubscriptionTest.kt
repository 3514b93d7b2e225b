/*
 * Runs Subscription.fetch against a loopback HTTP server and checks the parsed links, the usage
 * header and the error texts. The server starts with each test instance and stop() shuts it after
 * each test; /old and /loop answer 302, /sub answers 200, and any other path 404.
 */
package ru.altavio.vpn.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SubscriptionTest {
    /**
     * Port 0 takes any free port, which base reads back once the server is bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            when (ex.requestURI.path) {
                "/old" -> ex.responseHeaders.add("Location", "/sub")
                "/loop" -> ex.responseHeaders.add("Location", "/loop")
                "/sub" -> ex.responseHeaders.add("subscription-userinfo", "upload=512; download=1073741312; total=10737418240; expire=1800000000")
            }
            // Only /sub has a body: a single link, Base64-encoded, so parseMany must accept the
            // encoded form.
            val body = if (ex.requestURI.path == "/sub") Base64.getEncoder().encode("vless://id@a.example:443#A".toByteArray()) else ByteArray(0)
            val code = mapOf("/old" to 302, "/loop" to 302, "/sub" to 200)[ex.requestURI.path] ?: 404
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun fetchFollowsRedirectsAndReadsUsage() {
        val result = Subscription.fetch("$base/old")
        assertNull(result.error)
        assertEquals(listOf("A"), LinkParser.parseMany(result.body).profiles.map { it.remarks })
        assertEquals(SubInfo(512, 1073741312, 10737418240, 1800000000), result.info)
        // Upload plus download is 1073741824 bytes, exactly 1 GiB, shown as 1,0 ГБ, and the total
        // is 10 GiB; at 2 days and 5 s before expiry the text must say 2 days remain.
        assertEquals("трафик: 1,0 ГБ из 10 ГБ · осталось 2 дня", result.info!!.describe(1800000000 - 2 * 86400 - 5))
    }

    @Test
    fun fetchFailuresAreMessages() {
        assertEquals("сервер ответил 404", Subscription.fetch("$base/none").error)
        assertEquals("слишком много перенаправлений", Subscription.fetch("$base/loop").error)
    }
}
