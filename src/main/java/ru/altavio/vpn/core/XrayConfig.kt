/*
 * Builds the Xray JSON configuration as a string. build and buildSelfTest both assemble the same
 * five sections (log, DNS, a local SOCKS inbound, outbounds, routing), and the routing rules refer
 * to outbounds only by tag. build gets its first outbound from OutboundFactory, which may add
 * warnings to a shared list that is returned with the JSON. buildSelfTest puts a direct freedom
 * outbound under the proxy tag instead, so the same routing rules apply to it unchanged.
 */
package ru.altavio.vpn.core

/**
 * Сборка конфигурации Xray из [Profile].
 *
 * Выход — JSON-строка. Предупреждения, собранные при сборке исходящего,
 * попадают в [BuiltConfig.warnings].
 */
object XrayConfig {
    /**
     * Tag of the dns-protocol outbound that port-53 traffic is routed to.
     */
    private const val TAG_DNS = "dns-out"
    /**
     * Tag of the built-in DNS module; the routing rule matches it as an inboundTag so the module's
     * own queries go out through the proxy.
     */
    private const val TAG_DNS_QUERY = "dns-query"

    // Адреса, которые идут напрямую, мимо прокси.
    private val PRIVATE_CIDRS = listOf(
        "0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24",
        "192.168.0.0/16", "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4",
        "::1/128", "fc00::/7", "fe80::/10",
    )

    fun build(
        p: Profile,
        socksPort: Int,
        logLevel: String = "warning",
        blockQuic: Boolean = false,
        accessLog: String? = null,
    ): BuiltConfig {
        // OutboundFactory.build fills this list while buildOutbounds runs, so it is complete by
        // the time BuiltConfig is created.
        val warnings = mutableListOf<String>()
        val config = JsonObj()
            .set("log", buildLog(logLevel, accessLog))
            .set("dns", buildDns())
            .set("inbounds", JsonArr(buildSocksInbound(socksPort)))
            .set("outbounds", buildOutbounds(p, warnings))
            .set("routing", buildRouting(blockQuic))
        return BuiltConfig(config.toString(), warnings)
    }

    // Конфигурация самопроверки: вместо прокси — прямой выход с тегом "proxy".
    fun buildSelfTest(socksPort: Int, blockQuic: Boolean = true): BuiltConfig {
        // Taking TAG_PROXY lets every rule that points at the proxy reach this direct outbound
        // during the self-test.
        val probe = JsonObj()
            .set("tag", OutboundFactory.TAG_PROXY)
            .set("protocol", "freedom")
            .set("settings", JsonObj().set("domainStrategy", "UseIP"))
        val config = JsonObj()
            .set("log", buildLog("warning"))
            .set("dns", buildDns())
            .set("inbounds", JsonArr(buildSocksInbound(socksPort)))
            .set("outbounds", JsonArr(probe, directOutbound(), blockOutbound(), dnsOutbound()))
            .set("routing", buildRouting(blockQuic))
        return BuiltConfig(config.toString(), emptyList())
    }

    /**
     * A null accessLog becomes the string "none", so the access key is always present.
     */
    private fun buildLog(level: String, accessLog: String? = null): JsonObj = JsonObj()
        .set("loglevel", level)
        .set("access", accessLog ?: "none")

    private fun buildDns(): JsonObj = JsonObj()
        .set("tag", TAG_DNS_QUERY)
        .set(
            "servers",
            JsonArr(
                // DoH — основной сервер, TCP — запасной.
                "https://1.1.1.1/dns-query",
                "tcp://8.8.8.8",
            ),
        )
        .set("disableCache", false)
        .set("queryStrategy", "")

    // Локальный SOCKS-вход без авторизации, с поддержкой UDP.
    private fun buildSocksInbound(port: Int): JsonObj = JsonObj()
        .set("tag", "socks-in")
        .set("protocol", "socks")
        .set("listen", "127.0.0.1")
        .set("port", port)
        .set(
            "settings",
            JsonObj().set("auth", "noauth").set("udp", true),
        )

    private fun directOutbound(): JsonObj = JsonObj()
        .set("tag", OutboundFactory.TAG_DIRECT)
        .set("protocol", "freedom")
        .set("settings", JsonObj().set("domainStrategy", "UseIP"))

    private fun blockOutbound(): JsonObj = JsonObj()
        .set("tag", OutboundFactory.TAG_BLOCK)
        .set("protocol", "blackhole")

    private fun dnsOutbound(): JsonObj = JsonObj()
        .set("tag", TAG_DNS)
        .set("protocol", "dns")

    /**
     * The proxy outbound must stay first: Xray sends traffic that matches no rule to the first
     * outbound in the list.
     */
    private fun buildOutbounds(p: Profile, warnings: MutableList<String>): JsonArr =
        JsonArr(
            OutboundFactory.build(p, warnings),
            directOutbound(),
            blockOutbound(),
            dnsOutbound(),
        )

    private fun buildRouting(blockQuic: Boolean): JsonObj {
        val rules = JsonArr()

        // Запросы встроенного DNS уходят через прокси, прочий трафик на порт 53 —
        // в DNS-исходящий.
        rules.add(
            JsonObj()
                .set("type", "field")
                .set("inboundTag", JsonArr(TAG_DNS_QUERY))
                .set("outboundTag", OutboundFactory.TAG_PROXY),
        )
        // Xray checks rules in order, so queries from the built-in DNS match the inboundTag rule
        // above before this one, and only other port-53 traffic reaches the dns outbound.
        rules.add(
            JsonObj()
                .set("type", "field")
                .set("port", 53)
                .set("outboundTag", TAG_DNS),
        )

        // With blockQuic, UDP to port 443 goes to the blackhole. This rule sits before the
        // private-range rule, so it also applies to private addresses.
        if (blockQuic) {
            rules.add(
                JsonObj()
                    .set("type", "field")
                    .set("network", "udp")
                    .set("port", 443)
                    .set("outboundTag", OutboundFactory.TAG_BLOCK),
            )
        }
        // Only addresses in PRIVATE_CIDRS go direct. Public traffic matches no rule and falls
        // through to the first outbound, which is the proxy.
        rules.add(
            JsonObj()
                .set("type", "field")
                .set("outboundTag", OutboundFactory.TAG_DIRECT)
                .set("ip", JsonArr(*PRIVATE_CIDRS.toTypedArray())),
        )
        return JsonObj()
            .set("domainStrategy", "")
            .set("rules", rules)
    }
}
