/*
 * Runs the call-tunnel client, the executable that joins a call and serves a local SOCKS5 port
 * through it, as a child process from nativeLibraryDir, the way XrayController runs the core. The
 * SOCKS login and password are made here and handed to the client on its command line. The
 * client's output is read line by line: "captcha <url>", "captcha done", "connected" and
 * "failed <reason>" drive the callbacks; any other line goes to LuchLog. A process that ends
 * without stop() and without a "failed" line is reported through onFailed too, once.
 */
package ru.altavio.vpn.core

import android.util.Log
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

class LuchRelay(
    private val libDir: String?,
    private val link: CallLink,
    private val name: String,
    private val video: Boolean,
    private val port: Int,
    private val onCaptcha: (String) -> Unit,
    private val onCaptchaDone: () -> Unit,
    private val onConnected: () -> Unit,
    private val onFailed: (String) -> Unit,
) {
    /** Логин и пароль локального SOCKS звонка. */
    val user: String = token()
    val password: String = token()

    /** Ждёт ли клиент решения капчи и когда он её показал. */
    @Volatile var captchaPending = false
        private set
    @Volatile var captchaShownAt = 0L
        private set

    @Volatile private var process: Process? = null
    @Volatile private var stopping = false

    /** @return null — клиент запущен, иначе текст ошибки. */
    fun start(): String? {
        val binary = File(libDir, LIB_NAME)
        if (!binary.exists()) return "клиент звонка не найден: ${binary.absolutePath}"
        stopping = false
        val p = try {
            ProcessBuilder(
                binary.absolutePath,
                "--link", link.url,
                "--name", name,
                "--video", if (video) "1" else "0",
                "--port", port.toString(),
                "--user", user,
                "--pass", password,
            ).redirectErrorStream(true).start()
        } catch (e: Exception) {
            return "не удалось запустить клиент звонка: ${e.message}"
        }
        process = p
        Thread({ read(p) }, "luch-relay").apply { isDaemon = true; start() }
        return null
    }

    fun stop() {
        stopping = true
        val p = process ?: return
        process = null
        try {
            p.destroy()
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        } catch (e: Exception) {
            Log.w(TAG, "остановка клиента звонка: ${e.message}")
        }
    }

    private fun read(p: Process) {
        var reported = false
        try {
            p.inputStream.bufferedReader().forEachLine { raw ->
                val line = raw.trim()
                when {
                    line == "captcha done" -> {
                        captchaPending = false
                        onCaptchaDone()
                    }
                    line.startsWith("captcha ") -> {
                        captchaPending = true
                        captchaShownAt = System.currentTimeMillis()
                        LuchLog.w("${link.platform.title} просит капчу")
                        onCaptcha(line.removePrefix("captcha ").trim())
                    }
                    line == "connected" -> {
                        LuchLog.i("Вход в ${link.platform.title} выполнен")
                        onConnected()
                    }
                    line.startsWith("failed") -> if (!stopping && !reported) {
                        reported = true
                        onFailed(line.removePrefix("failed").trim().ifEmpty { "не удалось войти в звонок" })
                    }
                    line.isNotEmpty() -> LuchLog.d(line)
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "чтение вывода клиента звонка: ${e.message}")
        }
        val code = try { p.waitFor() } catch (e: InterruptedException) { return }
        if (!stopping && !reported) {
            process = null
            onFailed("Звонок завершился (код $code)")
        }
    }

    companion object {
        /** Имя исполняемого файла клиента звонка в nativeLibraryDir. */
        const val LIB_NAME = "librelay.so"
        private const val TAG = "LuchRelay"

        private fun token(): String {
            val bytes = ByteArray(12).also { SecureRandom().nextBytes(it) }
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
