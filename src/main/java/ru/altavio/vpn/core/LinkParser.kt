/*
 * Turns free text or a base64 subscription into Profile objects for vless, vmess, trojan,
 * shadowsocks and socks links. parseMany gets link tokens from extractTokens, rejects known but
 * unsupported schemes with a readable reason, and hands the rest to parseOne, which dispatches on
 * the scheme and then checks port and address. The URI-style parsers share splitUri and
 * splitHostPort for the link layout and applyStream for transport and security query parameters,
 * so stream settings are filled the same way for each of them. percentDecode and decodeBase64 are
 * hand-written helpers used throughout, and no state is kept between calls.
 */
package ru.altavio.vpn.core

import java.io.ByteArrayOutputStream

/**
 * Разбор строк vless:// vmess:// trojan:// ss:// socks://.
 * Всё парсится вручную, включая IPv6 в квадратных скобках.
 */
object LinkParser {

    /**
     * Scheme prefixes looked for in extractTokens; if none of them occurs anywhere in the text,
     * the whole text is tried as a base64 subscription.
     */
    private val SUPPORTED = listOf(
        "vless://", "vmess://", "trojan://", "ss://", "socks://", "socks5://"
    )

    /**
     * Matched before parsing so these links get an explanation instead of a parse error; the value
     * is the protocol name shown to the user.
     */
    private val UNSUPPORTED = linkedMapOf(
        "hysteria2://" to "Hysteria2",
        "hysteria://" to "Hysteria",
        "hy2://" to "Hysteria2",
        "tuic://" to "TUIC",
        "ssr://" to "ShadowsocksR",
        "juicity://" to "Juicity",
        "wireguard://" to "WireGuard-ссылка",
    )

    /**
     * \S+ runs to the next whitespace, so links glued together without whitespace become one
     * token. Unsupported schemes are matched too, so parseMany can report them.
     */
    private val LINK_REGEX = Regex(
        """(?:vless|vmess|trojan|ss|socks5?|hysteria2?|hy2|tuic|ssr|juicity|wireguard)://\S+""",
        RegexOption.IGNORE_CASE
    )

    /**
     * Never throws: each token becomes either a profile or one line in skipped, so one bad link
     * does not drop the rest of a subscription.
     */
    fun parseMany(blob: String?): ParseResult {
        val profiles = mutableListOf<Profile>()
        val skipped = mutableListOf<String>()
        for (token in extractTokens(blob)) {
            val lower = token.lowercase()
            // The token is lowercased because LINK_REGEX matches schemes in any case.
            val unsupported = UNSUPPORTED.entries.firstOrNull { lower.startsWith(it.key) }
            if (unsupported != null) {
                skipped += "${unsupported.value} не поддерживается: Xray-core не умеет этот протокол. " +
                    "Нужен другой сервер или другой клиент."
                continue
            }
            try {
                profiles += parseOne(token)
            } catch (e: Exception) {
                // The message comes from the exception thrown by parseOne or a helper, prefixed by
                // the token cut down by shorten.
                skipped += "${shorten(token)} — ${e.message}"
            }
        }
        return ParseResult(profiles, skipped)
    }

    /** Вытаскивает ссылки из текста. Понимает и голые ссылки, и base64-подписку целиком. */
    private fun extractTokens(blob: String?): List<String> {
        // The byte order mark is removed so it cannot stick to the first link.
        var text = (blob ?: "").replace("\uFEFF", "").trim()
        if (text.isEmpty()) return emptyList()

        // A text holding only unsupported links fails base64 decoding on ':' and is kept as it is,
        // because decodeBase64 then returns null.
        if (SUPPORTED.none { text.contains(it, ignoreCase = true) }) {
            decodeBase64(text)?.let { text = it }
        }
        // Trailing period, comma, bracket, guillemet or quote is trimmed, since links pasted into
        // prose often end with one of them.
        return LINK_REGEX.findAll(text)
            .map { it.value.trim().trimEnd('.', ',', ')', ']', '»', '"', '\'') }
            .filter { it.isNotEmpty() }
            .toList()
    }

    /**
     * Throws IllegalArgumentException with a user-facing message for no scheme, an unknown scheme,
     * a port outside 1..65535 or a blank address; a link without a port arrives here with 0 and
     * fails the port check.
     */
    fun parseOne(link: String): Profile {
        val source = link.trim()
        val scheme = source.indexOf("://").let {
            if (it < 0) throw IllegalArgumentException("это не ссылка")
            source.substring(0, it + 3).lowercase()
        }
        val profile = when (scheme) {
            "vless://" -> parseVless(source)
            "vmess://" -> parseVmess(source)
            "trojan://" -> parseTrojan(source)
            "ss://" -> parseShadowsocks(source)
            "socks://", "socks5://" -> parseSocks(source)
            else -> throw IllegalArgumentException("неизвестный протокол")
        }
        profile.rawLink = source
        // Runs before validation, so a profile without a name is labelled with its displayAddress.
        if (profile.remarks.isBlank()) profile.remarks = profile.displayAddress
        if (profile.port !in 1..65535) throw IllegalArgumentException("неверный порт")
        if (profile.address.isBlank()) throw IllegalArgumentException("не указан адрес сервера")
        return profile
    }

    // ------------------------------------------------------------------
    // Форматы
    // ------------------------------------------------------------------

    /** vless://<uuid>@<host>:<port>?<query>#<fragment> */
    private fun parseVless(link: String): Profile {
        val u = splitUri(link)
        // For vless the userInfo part is the UUID, stored in id.
        if (u.userInfo.isBlank()) throw IllegalArgumentException("не указан UUID")
        val p = Profile(
            protocol = ProfileProtocol.VLESS,
            address = u.host,
            port = u.port,
            id = u.userInfo,
            security = u.query.get("encryption", "none"),
            flow = u.query.get("flow"),
            remarks = u.fragment,
        )
        applyStream(p, u.query)
        return p
    }

    /**
     * Два вида vmess-ссылок:
     *  - vmess://<base64-json>;
     *  - vmess://<uuid>@<host>:<port>?<query>#<fragment> — вариант прямого URI.
     */
    private fun parseVmess(link: String): Profile {
        val body = link.substring("vmess://".length)
        val decoded = decodeBase64(body.trim())

        // A body that is not base64 or does not decode to a JSON object falls through to the URI
        // form below.
        if (decoded != null && decoded.trimStart().startsWith("{")) {
            // The JSON path reads its fields directly and does not call applyStream. path fills
            // both path and serviceName, so the value is there whichever transport net names.
            val j = FlatJson(decoded)
            return Profile(
                protocol = ProfileProtocol.VMESS,
                address = j.str("add"),
                port = j.num("port"),
                id = j.str("id"),
                alterId = j.num("aid"),
                security = j.str("scy").ifBlank { "auto" },
                network = Sanitize.network(j.str("net")),
                headerType = j.str("type"),
                requestHost = j.str("host"),
                path = j.str("path"),
                serviceName = j.str("path"),
                streamSecurity = j.str("tls"),
                sni = j.str("sni"),
                alpn = j.str("alpn"),
                fingerprint = j.str("fp"),
                remarks = j.str("ps"),
            )
        }

        val u = splitUri(link)
        val p = Profile(
            protocol = ProfileProtocol.VMESS,
            address = u.host,
            port = u.port,
            id = u.userInfo,
            security = u.query.get("encryption", "auto"),
            remarks = u.fragment,
        )
        applyStream(p, u.query)
        return p
    }

    /** trojan://<password>@<host>:<port>?<query>#<fragment> */
    private fun parseTrojan(link: String): Profile {
        val u = splitUri(link)
        if (u.userInfo.isBlank()) throw IllegalArgumentException("не указан пароль")
        val p = Profile(
            protocol = ProfileProtocol.TROJAN,
            address = u.host,
            port = u.port,
            id = u.userInfo,
            remarks = u.fragment,
        )
        // Must run before the TLS default below, because applyStream overwrites streamSecurity
        // with the security= value.
        applyStream(p, u.query)
        // Без явного security= trojan идёт через TLS.
        if (p.streamSecurity.isEmpty()) p.streamSecurity = "tls"
        return p
    }

    /**
     * Виды shadowsocks-ссылок:
     *  - ss://<base64(method:password)>@host:port#name
     *  - ss://<base64(method:password@host:port)>#name
     *  - ss://<method:password>@host:port#name (percent-encoded userInfo)
     */
    private fun parseShadowsocks(link: String): Profile {
        // Parsed by hand instead of with splitUri, because the credentials may be base64 and must
        // be tried raw before any percent-decoding.
        var rest = link.substring("ss://".length)

        var fragment = ""
        val hashIndex = rest.indexOf('#')
        if (hashIndex >= 0) {
            fragment = percentDecode(rest.substring(hashIndex + 1))
            rest = rest.substring(0, hashIndex)
        }
        var query = ""
        val queryIndex = rest.indexOf('?')
        if (queryIndex >= 0) {
            query = rest.substring(queryIndex + 1)
            rest = rest.substring(0, queryIndex)
        }

        val method: String
        val password: String
        val hostPort: String

        // lastIndexOf leaves a literal '@' in the plain credentials on the credentials side;
        // base64 credentials never contain '@'.
        val atIndex = rest.lastIndexOf('@')
        if (atIndex >= 0) {
            val creds = rest.substring(0, atIndex)
            // A plain "method:password" fails base64 on ':' and is percent-decoded instead.
            val decoded = decodeBase64(creds) ?: percentDecode(creds)
            // Split at the first ':' so the password may itself contain ':'.
            val sep = decoded.indexOf(':')
            if (sep < 0) throw IllegalArgumentException("не удалось разобрать метод/пароль")
            method = decoded.substring(0, sep)
            password = decoded.substring(sep + 1)
            hostPort = rest.substring(atIndex + 1)
        } else {
            val decoded = decodeBase64(rest)
                ?: throw IllegalArgumentException("не удалось декодировать ссылку")
            val sep = decoded.lastIndexOf('@')
            if (sep < 0) throw IllegalArgumentException("неверный формат ss-ссылки")
            val creds = decoded.substring(0, sep)
            val s = creds.indexOf(':')
            if (s < 0) throw IllegalArgumentException("не удалось разобрать метод/пароль")
            method = creds.substring(0, s)
            password = creds.substring(s + 1)
            hostPort = decoded.substring(sep + 1)
        }

        val (host, port) = splitHostPort(hostPort)
        val p = Profile(
            protocol = ProfileProtocol.SHADOWSOCKS,
            address = host,
            port = port,
            id = password,
            security = method,
            remarks = fragment,
        )
        // Stream settings are touched only when a query is present; otherwise the values Profile
        // sets by default stay.
        if (query.isNotEmpty()) applyStream(p, Query(query))
        return p
    }

    /** socks://<user>:<pass>@host:port или socks://<base64(user:pass)>@host:port */
    private fun parseSocks(link: String): Profile {
        val u = splitUri(link)
        var user = u.userInfo
        var pass = ""
        // userInfo is already percent-decoded by splitUri; it is split at the first ':' so the
        // password may contain ':'.
        val sep = u.userInfo.indexOf(':')
        if (sep >= 0) {
            user = u.userInfo.substring(0, sep)
            pass = u.userInfo.substring(sep + 1)
        } else if (u.userInfo.isNotEmpty()) {
            // If the decoded text has no ':', user stays the raw userInfo and the password stays
            // empty.
            decodeBase64(u.userInfo)?.let {
                if (it.contains(':')) {
                    val s = it.indexOf(':')
                    user = it.substring(0, s)
                    pass = it.substring(s + 1)
                }
            }
        }
        return Profile(
            ProfileProtocol.SOCKS,
            u.host,
            u.port,
            user,
            pass,
            remarks = u.fragment,
        )
    }

    // ------------------------------------------------------------------
    // Общая разборка
    // ------------------------------------------------------------------

    private fun applyStream(p: Profile, q: Query) {
        // Each nested get offers an alternative parameter name, for example network= when type= is
        // absent.
        p.network = Sanitize.network(q.get("type", q.get("network")))
        p.streamSecurity = q.get("security")
        p.sni = q.get("sni", q.get("peer"))
        p.fingerprint = q.get("fp")
        p.alpn = q.get("alpn")
        p.publicKey = q.get("pbk")
        p.shortId = q.get("sid")
        p.spiderX = q.get("spx")
        p.mldsaVerify = q.get("pqv", q.get("mldsa65Verify"))
        p.requestHost = q.get("host")
        p.path = q.get("path")
        p.serviceName = q.get("serviceName")
        p.mode = q.get("mode")
        p.headerType = q.get("headerType")
        val insecure = q.get("allowInsecure", q.get("insecure"))
        // Only "1" or "true" in any case enable it; any other value or absence leaves it false.
        p.allowInsecure = insecure == "1" || insecure.equals("true", true)

        // pbk без явного security= означает REALITY.
        if (p.streamSecurity.isEmpty() && p.publicKey.isNotEmpty()) p.streamSecurity = "reality"
        // Для kcp seed хранится в requestHost.
        if (p.network == "kcp" && p.requestHost.isEmpty()) p.requestHost = q.get("seed")
        // Для grpc имя сервиса может прийти в path= вместо serviceName=.
        if (p.network == "grpc" && p.serviceName.isEmpty()) p.serviceName = q.get("path")
    }

    /**
     * Parts produced by splitUri: userInfo and fragment are percent-decoded, the query is handed
     * to Query undecoded.
     */
    private data class Uri(
        val userInfo: String,
        val host: String,
        val port: Int,
        val query: Query,
        val fragment: String,
    )

    private fun splitUri(link: String): Uri {
        var rest = link.substring(link.indexOf("://") + 3)

        // Фрагмент (#name) отрезаем первым: в нём может встретиться "?" или "@".
        var fragment = ""
        val hashIndex = rest.indexOf('#')
        if (hashIndex >= 0) {
            fragment = percentDecode(rest.substring(hashIndex + 1))
            rest = rest.substring(0, hashIndex)
        }
        var query = Query("")
        val queryIndex = rest.indexOf('?')
        if (queryIndex >= 0) {
            query = Query(rest.substring(queryIndex + 1))
            rest = rest.substring(0, queryIndex)
        }
        var userInfo = ""
        /**
         * The last '@' is used, so userInfo may contain '@' and the host part never does.
         */
        val atIndex = rest.lastIndexOf('@')
        if (atIndex >= 0) {
            userInfo = percentDecode(rest.substring(0, atIndex))
            rest = rest.substring(atIndex + 1)
        }
        val (host, port) = splitHostPort(rest)
        return Uri(userInfo, host, port, query, fragment)
    }

    /**
     * Раскладывает "host:port" на части. Поддерживает IPv6: [::1]:443.
     * Возвращает host без квадратных скобок и порт (0, если не задан).
     */
    private fun splitHostPort(raw: String): Pair<String, Int> {
        // A trailing slash, as in "host:443/", is tolerated.
        val s = raw.trim().trimEnd('/')
        if (s.startsWith("[")) {
            val end = s.indexOf(']')
            if (end < 0) throw IllegalArgumentException("незакрытая скобка в IPv6-адресе")
            val host = s.substring(1, end)
            val rest = s.substring(end + 1)
            // A bracketed address without ":port", such as "[::1]", gets port 0.
            return host to (if (rest.startsWith(":")) rest.substring(1).toIntOrNull() ?: 0 else 0)
        }
        // The last ':' separates the port; a non-numeric port becomes 0, which parseOne then
        // rejects.
        val colon = s.lastIndexOf(':')
        if (colon < 0) return s to 0
        val host = s.substring(0, colon)
        val port = s.substring(colon + 1)
        return host to (port.toIntOrNull() ?: 0)
    }

    /** Декодирование percent-encoding. '+' НЕ превращается в пробел (это нужно только в query-строке). */
    internal fun percentDecode(s: String): String = percentDecode(s, false)

    /** Percent-decode для query-значений, где '+' по-прежнему означает пробел (form-style). */
    internal fun percentDecodeQuery(s: String): String = percentDecode(s, true)

    private fun percentDecode(s: String, plusIsSpace: Boolean): String {
        // Fast path: the input is returned unchanged when it has nothing to decode.
        if ('%' !in s && (!plusIsSpace || '+' !in s)) return s
        val out = ByteArrayOutputStream(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            // Needs two characters after '%'; otherwise, or when they are not hex, the '%' is
            // copied literally, so "100%" stays "100%".
            if (c == '%' && i + 2 < s.length) {
                // Plain hex digits only: toIntOrNull would also read a sign, as in "50%+1".
                val code = s.substring(i + 1, i + 3).takeIf { h -> h.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' } }?.toIntOrNull(16)
                if (code != null) {
                    // Bytes are collected and decoded as UTF-8 only at the end, so "%D0%9F"
                    // becomes the single character П.
                    out.write(code)
                    i += 3
                    continue
                }
            }
            // A surrogate pair is encoded as one code point, so an emoji keeps its UTF-8 bytes.
            val n = if (c.isHighSurrogate() && i + 1 < s.length) 2 else 1
            if (plusIsSpace && c == '+') out.write(' '.code)
            else out.write(s.substring(i, i + n).toByteArray())
            i += n
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * Декодирует base64 (в том числе URL-safe и без padding).
     * Возвращает null, если это не base64 или результат не похож на текст.
     */
    fun decodeBase64(input: String?): String? {
        // Line breaks and spaces are removed, since subscription bodies are often wrapped.
        var s = (input ?: "").trim()
            .replace("\r", "").replace("\n", "").replace(" ", "")
        if (s.isEmpty()) return null
        // URL-safe characters are mapped to the standard alphabet before decoding.
        s = s.replace('-', '+').replace('_', '/')
        // A length of 4n+1 cannot be valid base64; missing padding is restored, for example "YQ"
        // becomes "YQ==".
        when (s.length % 4) {
            1 -> return null
            2 -> s += "=="
            3 -> s += "="
        }
        val text = String(base64Bytes(s) ?: return null, Charsets.UTF_8)
        // Decoded text with control characters other than newline, carriage return or tab is
        // treated as not text, which makes plain links fall back to their raw form in the callers.
        return if (text.any { it.isISOControl() && it != '\n' && it != '\r' && it != '\t' }) null else text
    }

    /**
     * Ручной декодер base64: останавливается на первом '=',
     * возвращает null при недопустимом символе.
     */
    private fun base64Bytes(s: String): ByteArray? {
        // Each character adds 6 bits to buffer, and once 8 or more are held the top byte is
        // written. For "YQ==": Y=24 gives 6 bits, Q=16 makes buffer 1552 with 12 bits, bits drop
        // to 4 and 1552 ushr 4 = 97 ('a') is written; '=' then ends the loop.
        val out = ByteArrayOutputStream(s.length * 3 / 4)
        var buffer = 0
        var bits = 0
        for (c in s) {
            val v = when (c) {
                '=' -> break
                in 'A'..'Z' -> c - 'A'
                in 'a'..'z' -> c - 'a' + 26
                in '0'..'9' -> c - '0' + 52
                '+' -> 62
                '/' -> 63
                else -> return null
            }
            // Bits shifted out of the Int do not matter, because at most 13 bits are pending and
            // output is masked with 0xFF.
            buffer = (buffer shl 6) or v
            bits += 6
            if (bits >= 8) {
                bits -= 8
                out.write((buffer ushr bits) and 0xFF)
            }
        }
        return out.toByteArray()
    }

    /**
     * Longer tokens are cut to 45 characters plus an ellipsis to keep skip messages short.
     */
    private fun shorten(s: String): String = if (s.length <= 48) s else s.substring(0, 45) + "…"
}
