/*
 * Records log lines in three places: a bounded in-memory deque for the viewer, logcat under one
 * tag, and optionally a file written on a single background thread. Every logging call funnels
 * into add, which trims the deque, echoes to logcat, calls onLine, then queues the file write.
 * File output needs attach to have set the path and LuchPrefs to be ready with file logging on.
 * The deque and the date formatter each have their own lock.
 */
package ru.altavio.vpn.core

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The app's own log.
 *
 * Lives in a RAM ring buffer (for the in-app viewer), goes to logcat, and —
 * when enabled in [LuchPrefs] — to a file in the internal storage.
 */
object LuchLog {

    data class Line(val at: Long, val level: LogLevel, val text: String)

    private const val TAG = "Luch"
    private const val CAPACITY = 1000
    private const val FILE_LIMIT = 512 * 1024L   // Понад 512 КБ файл очищується

    private val lines = ArrayDeque<Line>()
    /**
     * SimpleDateFormat is not thread-safe, and both callers and the disk thread format through
     * stamp, so stamp locks on it.
     */
    private val clock = SimpleDateFormat("HH:mm:ss", Locale.ROOT)
    /**
     * A single thread keeps file appends in the order add queued them.
     */
    private val disk = Executors.newSingleThreadExecutor { r -> Thread(r, "luch-log") }

    @Volatile private var file: File? = null

    /** Коллбек на нові рядки (UI). */
    @Volatile var onLine: ((Line) -> Unit)? = null

    /** Можна викликати кілька разів: файл задається лише перший раз. */
    fun attach(context: Context) {
        // Later calls keep the first path, even with another context.
        if (file == null) {
            file = File(context.applicationContext.filesDir, "luch.log")
        }
    }

    fun d(text: String) = add(LogLevel.DEBUG, text)
    fun i(text: String) = add(LogLevel.INFO, text)
    fun w(text: String) = add(LogLevel.WARN, text)
    fun e(text: String) = add(LogLevel.ERROR, text)

    /**
     * Рядок двигуна: рівень визначаємо за текстом.
     * Зустрівся [Error]/[Fatal] — ERROR; [Warning] — WARN; інакше INFO.
     */
    fun core(text: String) {
        val level = when {
            // Error and Fatal are checked first, so a line with both "[Warning]" and "[error]"
            // becomes ERROR.
            text.contains("[Error]", ignoreCase = true) ||
                text.contains("[Fatal]", ignoreCase = true) -> LogLevel.ERROR
            text.contains("[Warning]", ignoreCase = true) -> LogLevel.WARN
            else -> LogLevel.INFO
        }
        add(level, text)
    }

    private fun add(level: LogLevel, text: String) {
        val line = Line(System.currentTimeMillis(), level, text)
        synchronized(lines) {
            lines.addLast(line)
            // Dropping from the front keeps the newest 1000 lines.
            while (lines.size > CAPACITY) lines.removeFirst()
        }
        when (level) {
            LogLevel.ERROR -> Log.e(TAG, text)
            LogLevel.WARN -> Log.w(TAG, text)
            LogLevel.INFO -> Log.i(TAG, text)
            LogLevel.DEBUG -> Log.d(TAG, text)
        }
        // Called outside the lock on the thread that logged.
        onLine?.invoke(line)
        if (LuchPrefs.ready && LuchPrefs.logToFile) writeToFile(line)
    }

    /** Копія поточного вмісту кільцевого буфера. */
    fun snapshot(): List<Line> = synchronized(lines) { lines.toList() }

    fun clear() = synchronized(lines) { lines.clear() }

    /**
     * Весь журнал одним текстом; з onlyErrors — лише WARN і ERROR.
     */
    fun asText(onlyErrors: Boolean = false): String {
        val source = snapshot()
        // Enum comparison goes by declaration order, so WARN and any level declared after it pass.
        val subset = if (onlyErrors) source.filter { it.level >= LogLevel.WARN } else source
        val sb = StringBuilder()
        for (line in subset) {
            sb.append(stamp(line)).append(' ').append(line.text).append('\n')
        }
        return sb.toString()
    }

    fun stamp(line: Line): String = synchronized(clock) { clock.format(Date(line.at)) }

    /** Файл логу або null, якщо його немає чи він порожній. */
    fun fileOrNull(): File? = file?.takeIf { it.exists() && it.length() > 0 }

    private fun writeToFile(line: Line) {
        val target = file ?: return
        disk.execute {
            try {
                // Size is checked before appending, so the file can pass the limit by one line
                // before it is emptied.
                if (target.length() > FILE_LIMIT) target.writeText("")
                // File lines carry only the level's first letter, e.g. "12:03:05 W text".
                target.appendText("${stamp(line)} ${line.level.name.first()} ${line.text}\n")
            } catch (_: Exception) {
            }
        }
    }
}
