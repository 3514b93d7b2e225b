package ru.altavio.vpn.core

import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URL

/**
 * Проверки живого туннеля через локальный SOCKS-порт ядра: проверка идёт тем же путём,
 * что и трафик, т.е. тестирует сам туннель, а не сеть устройства.
 */
object TunnelProbe {

    private const val PING_PORT = 80

    /**
     * Задержка через SOCKS: хендшейк + CONNECT + HTTP HEAD.
     * -1 если туннель не отвечает.
     */
    fun latencyMs(socksPort: Int): Int {
        return try {
            Socket().use { s ->
                s.soTimeout = PING_TIMEOUT_MS
                s.connect(InetSocketAddress("127.0.0.1", socksPort), PING_TIMEOUT_MS)
                val out = s.getOutputStream()
                val inp = s.getInputStream()

                // Хендшейк SOCKS5: ждём версию 5 и метод 0 в ответе.
                out.write(byteArrayOf(0x05, 0x01, 0x00)); out.flush()
                val hs = ByteArray(2)
                if (!readExact(inp, hs) || hs[0] != 0x05.toByte() || hs[1] != 0x00.toByte()) return -1

                if (!connectTo(out, inp)) return -1

                val t0 = System.currentTimeMillis()
                out.write(PING_REQUEST); out.flush()
                val resp = ByteArray(4) // ответ должен начинаться с "HTTP"
                if (!readExact(inp, resp)) return -1
                if (String(resp, Charsets.US_ASCII) != "HTTP") return -1
                (System.currentTimeMillis() - t0).toInt()
            }
        } catch (_: Exception) {
            -1
        }
    }

    /** Скорость загрузки через SOCKS, байт/с; 0 если сервер качать не дал. */
    fun downloadBps(socksPort: Int): Long {
        val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
        val conn = try {
            (URL(DOWNLOAD_URL).openConnection(proxy) as HttpURLConnection).apply {
                connectTimeout = DOWNLOAD_TIMEOUT_MS
                readTimeout = DOWNLOAD_TIMEOUT_MS
                setRequestProperty("User-Agent", "Luch/1.0")
            }
        } catch (_: Exception) {
            return 0
        }
        return try {
            val code = conn.responseCode
            if (code !in 200..299) return 0
            // Меряем то, что реально прошло до дедлайна по времени, а не весь файл.
            val deadline = System.currentTimeMillis() + SPEED_DEADLINE_MS
            val buf = ByteArray(64 * 1024)
            var got = 0L
            val t0 = System.nanoTime()
            conn.inputStream.use { input ->
                while (System.currentTimeMillis() < deadline) {
                    val n = input.read(buf)
                    if (n < 0) break
                    got += n
                }
            }
            val secs = (System.nanoTime() - t0) / 1e9
            if (secs <= 0.05 || got <= 0) 0L else (got / secs).toLong()
        } catch (_: Exception) {
            0L
        } finally {
            conn.disconnect()
        }
    }

    private fun connectTo(out: OutputStream, inp: InputStream): Boolean {
        // CONNECT к 1.1.1.1:PING_PORT — тот же адрес, что в Host запроса HEAD.
        out.write(byteArrayOf(0x05, 0x01, 0x00, 0x01, 1, 1, 1, 1, (PING_PORT shr 8).toByte(), PING_PORT.toByte())); out.flush()
        val head = ByteArray(4)
        if (!readExact(inp, head) || head[0] != 0x05.toByte() || head[1] != 0x00.toByte()) return false
        // хвост BND.ADDR + BND.PORT по типу адреса в ответе
        val tail = when (head[3].toInt()) {
            0x01 -> 4 + 2
            0x04 -> 16 + 2
            0x03 -> {
                val l = ByteArray(1)
                if (!readExact(inp, l)) return false
                l[0].toInt() + 2
            }
            else -> return false
        }
        return readExact(inp, ByteArray(tail))
    }

    private fun readExact(inp: InputStream, buf: ByteArray): Boolean {
        var off = 0
        while (off < buf.size) {
            val n = inp.read(buf, off, buf.size - off)
            if (n <= 0) return false
            off += n
        }
        return true
    }

    private val PING_REQUEST = "HEAD / HTTP/1.1\r\nHost: 1.1.1.1\r\nUser-Agent: Luch/1.0\r\nConnection: close\r\n\r\n"
        .toByteArray(Charsets.US_ASCII)

    private const val PING_TIMEOUT_MS = 6000
    private const val DOWNLOAD_TIMEOUT_MS = 10000
    private const val SPEED_DEADLINE_MS = 12_000L
    private const val SPEED_BYTES = 8_000_000L
    private const val DOWNLOAD_URL = "https://speed.cloudflare.com/__down?bytes=$SPEED_BYTES"
}
