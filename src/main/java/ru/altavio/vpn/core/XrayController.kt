/*
 * Runs the xray core as a child process and stops it again. start builds the JSON config with
 * XrayConfig.build, writes it to filesDir, launches the binary from nativeLibraryDir with stderr
 * merged into stdout, and then starts three daemon threads: a reader, a flusher and a watcher. The
 * volatile fields process and stopping are the state shared with those threads. stop sets stopping
 * before it clears process, so the watcher does not report a death that stop caused. All messages
 * go through emit, which writes to the Android log and to onLog.
 */
package ru.altavio.vpn.core

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Управление нативным ядром xray-core.
 *
 * ЯДРО идёт НЕ сам по себе, а как дочерний процесс (исполняемый файл libxray.so —
 * Android распаковывает его в nativeLibraryDir как настоящий бинарь). Конфиг
 * пишется в файлы приложения, ядро слушает локальный SOCKS5 на 127.0.0.1:10808.
 */
class XrayController(private val context: Context) {

    /**
     * These are getters, so the path is worked out again on every access rather than stored.
     */
    private val binary: File get() = File(context.applicationInfo.nativeLibraryDir, LIB_NAME)
    private val configFile: File get() = File(context.filesDir, "xray.json")

    @Volatile private var process: Process? = null
    @Volatile private var stopping = false

    /** Вызывается на строке вывода ядра (и наших системных событиях). */
    var onLog: ((String) -> Unit)? = null

    /** Вызывается, если ядро умерло само (не по stop()). */
    var onDied: ((exitCode: Int) -> Unit)? = null

    /**
     * This is true only while a started process is still alive; a null process counts as not
     * running.
     */
    val isRunning: Boolean get() = process?.isAlive == true

    /**
     * @param forceBlockQuic принудительно блокировать QUIC на время звонка,
     *        даже если в настройках это выключено
     * @return null — если успешно стартовали, иначе текст ошибки
     */
    fun start(profile: Profile, forceBlockQuic: Boolean = false): String? {
        // A second start while the core is alive reports success without restarting, and the new
        // profile and QUIC flag are ignored.
        if (isRunning) return null

        val blockQuic = forceBlockQuic || LuchPrefs.blockQuic
        // apply returns the File itself, so the old access log is deleted before every start and
        // its path still goes into the config.
        val accessLog = File(context.filesDir, "access.log").apply { delete() }

        val built = try {
            XrayConfig.build(
                p = profile,
                socksPort = SOCKS_PORT,
                blockQuic = blockQuic,
                accessLog = accessLog.absolutePath,
            )
        } catch (e: Exception) {
            return "не удалось собрать конфиг: ${e.message}"
        }
        // forceBlockQuic is checked first, so a call-time block gets the call message even when
        // the setting is also on.
        val quicNote = when {
            forceBlockQuic -> "QUIC блокируется — в звонке он не проходит"
            blockQuic -> "QUIC блокируется"
            else -> "QUIC разрешён"
        }
        emit(quicNote)
        built.warnings.forEach { emit("Предупреждение: $it") }

        // The binary is checked only after the config is built, so the QUIC note and warnings are
        // still emitted when the core is missing.
        if (!binary.exists()) {
            return "ядро не найдено: ${binary.absolutePath}"
        }

        try {
            configFile.writeText(built.json)
        } catch (e: Exception) {
            return "не удалось записать конфиг: ${e.message}"
        }

        // Resets the flag left by an earlier stop(); otherwise the watcher of the new process
        // would stay silent when it dies.
        stopping = false
        try {
            val pb = ProcessBuilder(binary.absolutePath, "run", "-c", configFile.absolutePath)
            pb.redirectErrorStream(true)
            pb.environment()["XRAY_LOCATION_ASSET"] = context.filesDir.absolutePath
            val p = pb.start()
            // process is assigned before the threads start, because the flush thread exits once
            // process is null and its buffer is empty.
            process = p
            pumpLogs(p)
            watch(p)
            emit("Ядро запущено, SOCKS5 на 127.0.0.1:$SOCKS_PORT")
            return null
        } catch (e: Exception) {
            process = null
            return "не удалось запустить ядро: ${e.message}"
        }
    }

    fun stop() {
        // The flag is set first so that the watcher, woken when destroy ends the process, skips
        // onDied.
        stopping = true
        val p = process ?: return
        process = null
        try {
            p.destroy()
            // Asks the process to end, waits up to 2 seconds, then kills it.
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        } catch (e: Exception) {
            Log.w(TAG, "остановка ядра: ${e.message}")
        }
        emit("Ядро остановлено")
    }

    // ---- внутреннее ----

    private fun pumpLogs(p: Process) {
        // Поток 1: читает строки из stdout ядра в общий буфер.
        // Поток 2: каждые LOG_FLUSH_MS сбрасывает буфер в onLog,
        // так что строки уходят пачками, не чаще ~4 раз/сек.
        val buffer = ArrayDeque<String>()
        // Counts the lines discarded since the last flush; it is read and reset under the same
        // lock as buffer.
        var dropped = 0

        Thread({
            try {
                p.inputStream.bufferedReader().use { reader ->
                    while (true) {
                        val line = reader.readLine() ?: break
                        if (line.isNotBlank()) {
                            synchronized(buffer) {
                                // ограничиваем размер очереди — отбрасываем старое,
                                // новые строки важнее (они отражают текущее состояние)
                                if (buffer.size >= MAX_PENDING_LINES) {
                                    buffer.removeFirst()
                                    dropped++
                                }
                                buffer.addLast(line)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "чтение вывода ядра: ${e.message}")
            }
        }, "xray-log-read").apply { isDaemon = true; start() }

        Thread({
            while (true) {
                val toFlush: List<String>
                val droppedNow: Int
                synchronized(buffer) {
                    // The batch is copied and cleared under the lock, so emit and onLog run
                    // without holding it and the reader is not blocked.
                    toFlush = ArrayList(buffer)
                    buffer.clear()
                    droppedNow = dropped
                    dropped = 0
                }
                if (droppedNow > 0) {
                    emit("(пропущено строк лога: $droppedNow)")
                }
                toFlush.forEach { emit(it) }

                // Выходим когда процесс завершился и мы вычитали всё
                if (process == null && toFlush.isEmpty()) break
                try {
                    Thread.sleep(LOG_FLUSH_MS)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "xray-log-flush").apply { isDaemon = true; start() }
    }

    private fun watch(p: Process) {
        Thread({
            // An interrupted wait ends the watcher without any report.
            val code = try { p.waitFor() } catch (e: InterruptedException) { return@Thread }
            // A watcher of a process that stop() already let go must not touch a newer one.
            if (!stopping && process === p) {
                process = null
                emit("Ядро завершилось с кодом $code")
                onDied?.invoke(code)
            }
        }, "xray-watch").apply { isDaemon = true; start() }
    }

    private fun emit(line: String) {
        Log.i(TAG, line)
        // The callback runs on whichever thread calls emit: the caller of start or stop, the flush
        // thread or the watcher.
        onLog?.invoke(line)
    }

    companion object {
        const val SOCKS_PORT = 10808
        /** Имя исполняемого файла ядра. Должно начинаться с lib и заканчиваться .so —
         *  Android распакует такой файл в nativeLibraryDir как бинарь. */
        const val LIB_NAME = "libxray.so"
        private const val TAG = "LuchXray"
        // Сколько строк лога максимум держим в буфере дренаж-потока.
        // При превышении — отбрасываем самые старые.
        private const val MAX_PENDING_LINES = 400
        // Как часто (мс) сбрасываем накопленный буфер в onLog
        private const val LOG_FLUSH_MS = 250L
    }
}
