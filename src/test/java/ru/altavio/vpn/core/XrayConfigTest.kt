/*
 * Parses the JSON that XrayConfig builds and checks the local SOCKS inbound, the routing rules and
 * the self-test outbound; JsonRead yields integers as Long, hence 10808L and 443L.
 */
package ru.altavio.vpn.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class XrayConfigTest {
    @Suppress("UNCHECKED_CAST")
    private fun rules(config: Map<String, Any?>) = (config["routing"] as Map<String, Any?>)["rules"] as List<Map<String, Any?>>

    @Test
    fun configListensLocallyAndRoutesPrivateRangesDirect() {
        val built = XrayConfig.build(LinkParser.parseOne("socks://127.0.0.1:1080"), 10808, blockQuic = true)
        val config = JsonRead.parseObject(built.json)
        assertEquals(mapOf("tag" to "socks-in", "protocol" to "socks", "listen" to "127.0.0.1", "port" to 10808L,
            "settings" to mapOf("auth" to "noauth", "udp" to true)), (config["inbounds"] as List<*>)[0])
        // The direct rule for private and loopback ranges, IPv4 and IPv6, is expected last in the
        // rule list.
        val direct = rules(config).last()
        assertEquals("direct", direct["outboundTag"])
        val ranges = direct["ip"] as List<*>
        assertTrue(ranges.containsAll(listOf("10.0.0.0/8", "127.0.0.0/8", "192.168.0.0/16", "::1/128", "fc00::/7")))
        assertTrue(ranges.none { (it as String).isBlank() })
        // blockQuic = true must add a rule that sends UDP to port 443 to the block outbound.
        assertTrue(rules(config).any { it["network"] == "udp" && it["port"] == 443L && it["outboundTag"] == "block" })
    }

    @Test
    fun selfTestGoesOutDirectlyAsProxy() {
        val config = JsonRead.parseObject(XrayConfig.buildSelfTest(10808).json)
        // The outbound tagged proxy is freedom, a direct exit, so self-test traffic sent through
        // the proxy tag leaves directly.
        assertEquals(mapOf("tag" to "proxy", "protocol" to "freedom", "settings" to mapOf("domainStrategy" to "UseIP")),
            (config["outbounds"] as List<*>)[0])
    }
}
