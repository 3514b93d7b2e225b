/*
 * Turns a user Profile into one Xray outbound JSON object tagged "proxy". build first lets a
 * protocol-specific extension fill in the protocol and its settings, then adds the transport and
 * TLS or REALITY block from buildStream. Network and security values pass through Sanitize, and
 * that one result decides both what is emitted and which checks apply. Settings that cannot be
 * expressed are reported as readable strings appended to the caller's warnings list, never thrown.
 * Profile fields are shared across protocols: id is a UUID, a password or a login, and security is
 * the VLESS encryption, the VMess cipher or the Shadowsocks method.
 */
package ru.altavio.vpn.core

/**
 * Сборка outbound-объекта Xray из профиля пользователя.
 *
 * На выходе — один туннельный outbound с тегом [TAG_PROXY].
 */
object OutboundFactory {
    /**
     * build always sets this tag on the object it returns.
     */
    const val TAG_PROXY = "proxy"
    const val TAG_DIRECT = "direct"
    const val TAG_BLOCK = "block"

    /** Возвращает outbound-объект прокси. В [warnings] добавляются предупреждения. */
    fun build(p: Profile, warnings: MutableList<String>): JsonObj {
        // The tag is set first; the protocol extension functions then add "protocol" and
        // "settings" to the same object.
        val out = JsonObj().set("tag", TAG_PROXY)
        when (p.protocol) {
            ProfileProtocol.VLESS -> out.buildVless(p, warnings)
            ProfileProtocol.VMESS -> out.buildVmess(p)
            ProfileProtocol.TROJAN -> out.buildTrojan(p)
            ProfileProtocol.SHADOWSOCKS -> out.buildShadowsocks(p)
            ProfileProtocol.SOCKS -> out.buildSocksLike(p, "socks")
            ProfileProtocol.HTTP -> out.buildSocksLike(p, "http")
        }
        val stream = buildStream(p, warnings)
        if (stream.size > 0) out["streamSettings"] = stream
        return out
    }

    // ── протоколы ─────────────────────────────────────────────────────────

    private fun JsonObj.buildVless(p: Profile, warnings: MutableList<String>) {
        // Encryption defaults to "none" when security is blank.
        val user = JsonObj()
            .set("id", p.id)
            .set("encryption", p.security.ifBlank { "none" })
        // flow is kept only for the raw network with security other than "none"; for example, a
        // flow on ws with tls is dropped and a warning names it.
        val flow = p.flow.trim()
        if (flow.isNotEmpty()) {
            // flow допустим только на raw с TLS/REALITY.
            val net = Sanitize.network(p.network)
            val sec = Sanitize.streamSecurity(p.streamSecurity)
            if (net == "raw" && sec != "none") user["flow"] = flow
            else warnings += "flow «$flow» не применим к $net/$sec — отключён."
        }
        set("protocol", "vless")
        set(
            "settings",
            JsonObj().set(
                "vnext",
                JsonArr(JsonObj().set("address", p.address).set("port", p.port).set("users", JsonArr(user))),
            ),
        )
    }

    private fun JsonObj.buildVmess(p: Profile) {
        set("protocol", "vmess")
        // The cipher defaults to "auto" when security is blank; alterId is copied as stored.
        val user = JsonObj()
            .set("id", p.id)
            .set("alterId", p.alterId)
            .set("security", p.security.ifBlank { "auto" })
        set(
            "settings",
            JsonObj().set(
                "vnext",
                JsonArr(JsonObj().set("address", p.address).set("port", p.port).set("users", JsonArr(user))),
            ),
        )
    }

    private fun JsonObj.buildTrojan(p: Profile) {
        set("protocol", "trojan")
        set(
            "settings",
            JsonObj().set(
                "servers",
                JsonArr(JsonObj().set("address", p.address).set("port", p.port).set("password", p.id)),
            ),
        )
    }

    /**
     * The method is taken verbatim from security with no default, and UDP-over-TCP is always on.
     */
    private fun JsonObj.buildShadowsocks(p: Profile) {
        set("protocol", "shadowsocks")
        set(
            "settings",
            JsonObj().set(
                "servers",
                JsonArr(
                    JsonObj()
                        .set("address", p.address)
                        .set("port", p.port)
                        .set("method", p.security)
                        .set("password", p.id)
                        .set("uot", true), // UDP поверх TCP
                ),
            ),
        )
    }

    private fun JsonObj.buildSocksLike(p: Profile, kind: String) {
        val server = JsonObj().set("address", p.address).set("port", p.port)
        // With a blank login, no users array is written and the password is ignored even if it is
        // set.
        if (p.id.isNotBlank()) {
            // Учётные данные — только если задан логин.
            server["users"] = JsonArr(JsonObj().set("user", p.id).set("pass", p.password))
        }
        set("protocol", kind)
        set("settings", JsonObj().set("servers", JsonArr(server)))
    }

    // ── транспорт ─────────────────────────────────────────────────────────

    private fun buildStream(p: Profile, warnings: MutableList<String>): JsonObj {
        // The sanitized values are written as they are; tls and reality get their own settings
        // blocks, and any other security value adds nothing more.
        val network = Sanitize.network(p.network)
        val security = Sanitize.streamSecurity(p.streamSecurity)
        val s = JsonObj()
        s["network"] = network
        s["security"] = security

        when (security) {
            "tls" -> s["tlsSettings"] = buildTls(p, warnings)
            "reality" -> s["realitySettings"] = buildReality(p, warnings)
        }

        // ws and httpupgrade produce the same path and host shape; grpc multiMode is true only
        // when mode equals "multi" ignoring case, so "Multi" gives true and any other mode gives
        // false.
        when (network) {
            "ws" -> s["wsSettings"] = JsonObj()
                .set("path", p.path.ifBlank { "/" })
                .apply { if (p.requestHost.isNotBlank()) set("host", p.requestHost.trim()) }
            "grpc" -> s["grpcSettings"] = JsonObj()
                .set("serviceName", p.serviceName)
                .set("multiMode", p.mode.equals("multi", true))
            "httpupgrade" -> s["httpupgradeSettings"] = JsonObj()
                .set("path", p.path.ifBlank { "/" })
                .apply { if (p.requestHost.isNotBlank()) set("host", p.requestHost.trim()) }
            "raw" -> {
                // HTTP-маскировка заголовка для raw.
                if (p.headerType.equals("http", true)) {
                    // The path is wrapped in a one-element array, with a blank path becoming "/".
                    val request = JsonObj()
                        .set("version", "1.1")
                        .set("method", "GET")
                        .set("path", JsonArr(p.path.ifBlank { "/" }))
                    if (p.requestHost.isNotBlank()) {
                        // requestHost is split on commas and trimmed, so "a, b" gives a Host array
                        // of "a" and "b".
                        request["headers"] = JsonObj().set("Host", JsonArr(*split(p.requestHost).toTypedArray()))
                    }
                    s["rawSettings"] = JsonObj().set(
                        "header",
                        JsonObj().set("type", "http").set("request", request),
                    )
                }
            }
            "kcp" -> {
                // These mKCP values are fixed and do not depend on the profile.
                s["kcpSettings"] = JsonObj()
                    .set("mtu", 1350)
                    .set("tti", 50)
                    .set("uplinkCapacity", 12)
                    .set("downlinkCapacity", 100)
                    .set("congestion", false)
                    .set("readBufferSize", 2)
                    .set("writeBufferSize", 2)
                // Тип заголовка mKCP в конфиг не переносится — только предупреждаем.
                if (p.headerType.isNotBlank() && !p.headerType.equals("none", true)) {
                    warnings += "mKCP-обфускация «${p.headerType}» удалена в Xray 26 и проигнорирована."
                }
            }
            "xhttp" -> {
                // mode is written trimmed, and only when it is not blank.
                s["xhttpSettings"] = JsonObj()
                    .set("path", p.path.ifBlank { "/" })
                    .apply {
                        if (p.requestHost.isNotBlank()) set("host", p.requestHost.trim())
                        if (p.mode.isNotBlank()) set("mode", p.mode.trim())
                    }
            }
            // Прочие сети — без дополнительных настроек.
        }
        return s
    }

    private fun buildTls(p: Profile, warnings: MutableList<String>): JsonObj {
        // serverName falls back from sni to requestHost to address, using the first non-blank
        // value, trimmed; with a blank sni and " h " as requestHost, the result is "h".
        val tls = JsonObj()
            .set("serverName", p.sni.nz(p.requestHost, p.address))
        if (p.allowInsecure) {
            // Параметр не передаётся ядру — пользователя только предупреждаем.
            warnings += "Ссылка требует отключить проверку сертификата (allowInsecure) — в Xray 26 это удалено, параметр проигнорирован. Если сервер использует самоподписанный сертификат, подключение не пройдёт."
        }
        if (p.fingerprint.isNotBlank()) tls["fingerprint"] = p.fingerprint.trim()
        // "h2, http/1.1" becomes two entries; an input of only commas yields an empty array, so
        // the key is left out.
        if (p.alpn.isNotBlank()) {
            val alpn = JsonArr()
            split(p.alpn).forEach(alpn::add)
            if (alpn.size > 0) tls["alpn"] = alpn
        }
        return tls
    }

    private fun buildReality(p: Profile, warnings: MutableList<String>): JsonObj {
        // REALITY falls back only to the address for serverName and to "firefox" for the
        // fingerprint; publicKey, shortId and spiderX are written untrimmed.
        val r = JsonObj()
            .set("serverName", p.sni.nz(p.address))
            .set("fingerprint", p.fingerprint.nz("firefox"))
            .set("publicKey", p.publicKey)
            .set("shortId", p.shortId)
            .set("spiderX", p.spiderX)
            .set("show", false)
        if (p.mldsaVerify.isNotBlank()) {
            // Постквантовая проверка REALITY (mldsa65).
            r["mldsa65Verify"] = p.mldsaVerify.trim()
            warnings += "Включена постквантовая проверка REALITY (mldsa65): версия ядра на клиенте и сервере должна совпадать точно."
        }
        // The key is still written when blank; the only effect here is the warning.
        if (p.publicKey.isBlank()) warnings += "У REALITY-профиля пустой publicKey (pbk) — подключение не заработает."
        return r
    }

    // ── утилиты ───────────────────────────────────────────────────────────

    private fun split(v: String): List<String> =
        v.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Returns the receiver trimmed if it is not blank, else the first non-blank fallback trimmed,
     * else an empty string; for example, "  " with fallbacks "" and " x " gives "x".
     */
    private fun String.nz(vararg fallbacks: String): String =
        takeIf { it.isNotBlank() }?.trim() ?: fallbacks.firstOrNull { it.isNotBlank() }?.trim() ?: ""
}
