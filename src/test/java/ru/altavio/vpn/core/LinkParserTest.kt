/*
 * Checks three things: share links become core outbound JSON through LinkParser and
 * OutboundFactory, a base64 list gives a reason for each link it skips, and ServerBook keeps two
 * servers on one address apart by their id.
 */
package ru.altavio.vpn.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LinkParserTest {
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
    private fun outbound(link: String) = OutboundFactory.build(LinkParser.parseOne(link), mutableListOf()).toString()

    @Test
    fun linksBecomeOutboundsWithTheirCredentials() {
        // With reality security and no network given, the outbound uses raw and copies pbk, sid,
        // sni and fp into realitySettings; the #R remark does not appear in the outbound.
        assertEquals(
            """{"tag":"proxy","protocol":"vless","settings":{"vnext":[{"address":"example.com","port":443,""" +
                """"users":[{"id":"11111111-2222-3333-4444-555555555555","encryption":"none","flow":"xtls-rprx-vision"}]}]},""" +
                """"streamSettings":{"network":"raw","security":"reality","realitySettings":{"serverName":"sni.example",""" +
                """"fingerprint":"chrome","publicKey":"PBK","shortId":"ab","spiderX":"","show":false}}}""",
            outbound("vless://11111111-2222-3333-4444-555555555555@example.com:443?flow=xtls-rprx-vision&pbk=PBK&sid=ab&sni=sni.example&fp=chrome#R"),
        )
        // vmess JSON with numbers given as strings.
        val vmess = "vmess://" + b64("""{"add":"v.example","port":"8443","id":"vm-id","aid":"0","net":"ws","path":"/p","ps":"VM"}""")
        // The string values "8443" and "0" come out as JSON numbers.
        assertTrue(outbound(vmess).contains(""""vnext":[{"address":"v.example","port":8443,"users":[{"id":"vm-id","alterId":0,"security":"auto"}]}]"""))
        assertTrue(outbound(vmess).contains(""""wsSettings":{"path":"/p"}"""))
        assertTrue(outbound("trojan://secret@t.example:443#T").contains(""""servers":[{"address":"t.example","port":443,"password":"secret"}]},"streamSettings":{"network":"raw","security":"tls""""))
        // The decoded user part is split at its first colon, so the password keeps its own colon.
        assertTrue(outbound("ss://" + b64("aes-256-gcm:pa:ss") + "@s.example:8388#S").contains(""""method":"aes-256-gcm","password":"pa:ss""""))
        assertTrue(outbound("socks://user:pw@127.0.0.1:1080").contains(""""users":[{"user":"user","pass":"pw"}]"""))
    }

    @Test
    fun skippedLinksComeWithReasons() {
        // One base64 blob holds newline-separated links; the remark is percent-decoded, and only
        // the vless link survives.
        val result = LinkParser.parseMany(
            b64("vless://id@a.example:443#A%20\uD83D\uDE80\nhysteria2://x@h.example:443\ntrojan://pw@b.example:99999\nss://@c.example"),
        )
        assertEquals(listOf("A \uD83D\uDE80"), result.profiles.map { it.remarks })
        assertTrue(result.errors[0].startsWith("Hysteria2 не поддерживается"))
        // Port 99999 is above 65535, so the trojan link is skipped.
        assertTrue(result.errors[1].endsWith("— неверный порт"))
        // The ss link has nothing before the @, so no method or password can be read.
        assertTrue(result.errors[2].endsWith("— не удалось разобрать метод/пароль"))
    }

    @Test
    fun serversOnOneAddressDifferByTheirId() {
        val (book, added) = ServerBook().withPastedLinks(
            "vless://one@h.example:443#One vless://two@h.example:443#Two", 0,
        )
        assertEquals(2, added)
        assertEquals(listOf("One", "Two"), book.entries().map { it.name })
    }
}
