/*
 * Downloads a subscription body over HTTP(S) and parses the provider's usage header into SubInfo,
 * returning every failure as a SubscriptionResult instead of throwing. fetch follows redirects by
 * hand, then reads a size-capped body and the header from the same open connection, which is
 * disconnected only in finally. The network calls block the calling thread.
 */
package ru.altavio.vpn.core

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.SSLException

object Subscription {
    private const val TIMEOUT_MS = 25_000
    private const val MAX_REDIRECTS = 5
    private const val MAX_BODY = 4 * 1024 * 1024

    /** Похожа ли строка на URL подписки? */
    fun looksLikeUrl(text: String?): Boolean {
        // Null becomes an empty string and fails both prefix checks, and any space or newline
        // rules out pasted multi-line text.
        val s = text?.trim().orEmpty()
        return (s.startsWith("http://", ignoreCase = true) ||
            s.startsWith("https://", ignoreCase = true)) && ' ' !in s && '\n' !in s
    }

    /** Скачивает тело подписки и читает заголовок расхода. Только вызывать не на main thread. */
    fun fetch(url: String): SubscriptionResult {
        var current = url
        var hops = 0
        while (true) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(current).openConnection() as HttpURLConnection).apply {
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    setRequestProperty("User-Agent", "Luch/1.0")
                    instanceFollowRedirects = false // вручную — чтобы считать переходы
                }
                // Reading responseCode sends the request, so 3xx codes are handled before any body
                // is read.
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location")
                        ?: return SubscriptionResult("", null, "сервер перенаправил в никуда")
                    // Hops are counted across the whole chain, so the sixth redirect fails.
                    if (++hops > MAX_REDIRECTS) {
                        return SubscriptionResult("", null, "слишком много перенаправлений")
                    }
                    current = URL(URL(current), loc).toString() // резолвит относительные редиректы
                    // finally still runs on continue, so the previous connection is disconnected
                    // before the next one opens.
                    continue
                }
                if (code !in 200..299) {
                    return SubscriptionResult("", null, "сервер ответил $code")
                }
                val body = readBody(conn)
                return SubscriptionResult(body, readUserInfo(conn), null)
            } catch (e: SSLException) {
                return SubscriptionResult(
                    "", null,
                    "сертификат сервера не прошёл проверку",
                    certificateError = true,
                )
            } catch (e: SocketTimeoutException) {
                return SubscriptionResult("", null, "истекло время ожидания ответа")
            } catch (e: Exception) {
                return SubscriptionResult("", null, e.message ?: e.javaClass.simpleName)
            } finally {
                conn?.disconnect()
            }
        }
    }

    private fun readBody(conn: HttpURLConnection): String {
        val out = ByteArrayOutputStream()
        conn.inputStream.use { input ->
            val buf = ByteArray(16 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                out.write(buf, 0, n)
                // The check follows the write, so the result can exceed MAX_BODY by up to one 16
                // KiB buffer before reading stops.
                if (out.size() > MAX_BODY) break // режем тело разумным лимитом
            }
        }
        return out.toByteArray().toString(Charsets.UTF_8)
    }

    /**
     * An absent header gives null rather than an empty SubInfo.
     */
    private fun readUserInfo(conn: HttpURLConnection): SubInfo? =
        conn.getHeaderField("subscription-userinfo")?.let { parseUserInfo(it) }

    /** Разбор заголовка `upload=…; download=…; total=…; expire=…`. Внятно — или null, без исключений. */
    private fun parseField(s: String, name: String): Long? =
        Regex("""$name\s*=\s*(\d+)""", RegexOption.IGNORE_CASE)
            .find(s)?.groupValues?.get(1)?.toLongOrNull()

    /**
     * For example, "upload=10; download=20" gives upload 10 and download 20 with total and expire
     * null, while a string that has none of the four fields returns null.
     */
    internal fun parseUserInfo(raw: String): SubInfo? {
        val info = SubInfo(
            upload = parseField(raw, "upload"),
            download = parseField(raw, "download"),
            total = parseField(raw, "total"),
            expireEpochSeconds = parseField(raw, "expire"),
        )
        return info.takeIf {
            it.upload != null || it.download != null || it.total != null || it.expireEpochSeconds != null
        }
    }
}
