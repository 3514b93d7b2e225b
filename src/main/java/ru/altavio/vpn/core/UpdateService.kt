/*
 * Runs the app's self-update work: check fetches a small JSON manifest over HTTPS and leaves the
 * version decision to Updates, download stages the advertised APK under app-private storage, and
 * install hands a staged file to PackageInstaller. A file leaves download only after its SHA-256
 * matches the manifest and its signing certificates match the installed app's, and it is deleted
 * on any failure. The caller drives the order check, download, then install, with canInstall and
 * installPermissionIntent gating the last step. Every failure comes back as a user-facing
 * sentence, never as a thrown exception.
 */
package ru.altavio.vpn.core

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import android.net.Uri
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLException

/**
 * The self-update pipeline's side effects: reading the published manifest, downloading an advertised
 * APK, verifying its checksum and signer, and handing it to the platform installer.
 */
object UpdateService {

    /**
     * Used as both connect and read timeout for the manifest, and as the connect timeout for the
     * APK download; the 15-second wording in check's timeout message must change with it.
     */
    private const val CHECK_TIMEOUT_MS = 15_000

    /** Upper bound on the bytes read from the manifest. */
    private const val MAX_MANIFEST_BYTES = 64 * 1024

    /**
     * Five redirects are followed; the sixth Location header ends the check.
     */
    private const val MAX_REDIRECTS = 5

    /**
     * How long the download may sit at zero bytes before it is abandoned, in milliseconds.
     * Measured on the socket read, not on the whole transfer: a slow-but-moving connection
     * still completes; a link that has gone silent is not waited on forever.
     */
    private const val STALL_TIMEOUT_MS = 60_000

    /** Staged downloads are removed this long after they were last touched. */
    private const val STALE_AFTER_MS = 60L * 60L * 1000L

    /**
     * Name of the subdirectory under filesDir that holds staged APKs; cleanStaging sweeps the same
     * directory.
     */
    private const val STAGING = "update"

    /** Default manifest location. */
    const val MANIFEST_URL = "https://updates.example/app/update.json"

    /**
     * Fetch and interpret the manifest. Failures are returned as a sentence for the user rather
     * than thrown.
     */
    fun check(
        url: String = MANIFEST_URL,
        currentVersion: String,
        currentVersionCode: Long,
    ): UpdateResult {
        // The first address is checked here, and every redirect target is checked again inside the
        // loop, so a cleartext hop is refused at any step.
        if (!Updates.isHttps(url)) {
            return UpdateResult(
                state = UpdateState.FAILED,
                message = "Адрес проверки обновлений должен начинаться с https://.",
            )
        }

        // location holds the address of the current request and hops counts redirects taken; both
        // survive across loop passes, while each pass opens and closes its own connection.
        var location = url
        var hops = 0
        // Only a followed redirect continues the loop; every other path returns, and the finally
        // block disconnects before the next pass.
        while (true) {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(location).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CHECK_TIMEOUT_MS
                    readTimeout = CHECK_TIMEOUT_MS
                    setRequestProperty("User-Agent", "Luch/$currentVersion")
                    setRequestProperty("Cache-Control", "no-cache")
                    // Redirects are handled by hand so that each target can be counted and checked
                    // for https before it is requested.
                    instanceFollowRedirects = false
                }

                val code = connection.responseCode
                // Any 3xx status is treated as a redirect, including 304, which then needs a
                // Location header or fails.
                if (code in 300..399) {
                    val next = connection.getHeaderField("Location")
                        ?: return UpdateResult(UpdateState.FAILED, message = "сервер перенаправил в никуда")
                    // Counted before the check, so with MAX_REDIRECTS = 5 the fifth redirect is
                    // followed and the sixth returns the too-many-redirects message.
                    hops++
                    if (hops > MAX_REDIRECTS) {
                        return UpdateResult(UpdateState.FAILED, message = "слишком много перенаправлений")
                    }
                    // Resolve relative targets too.
                    location = URL(URL(location), next).toString()
                    if (!Updates.isHttps(location)) {
                        // A redirect to a cleartext address is refused.
                        return UpdateResult(
                            UpdateState.FAILED,
                            message = "Сервер обновлений перенаправил на незащищённый адрес — проверка отменена.",
                        )
                    }
                    continue
                }

                // 1xx and 4xx/5xx codes land here with the numeric status shown to the user.
                if (code !in 200..299) {
                    return UpdateResult(UpdateState.FAILED, message = "Сервер обновлений ответил $code.")
                }

                // The body is capped so a huge or endless response cannot exhaust memory; a
                // truncated manifest then fails in parsing and is reported through the JsonError
                // branch.
                val raw = readCapped(connection.inputStream, MAX_MANIFEST_BYTES)
                // Updates.parse can throw JsonError, which the first catch turns into a
                // parse-failure sentence; decide compares against both the version name and the
                // code.
                return Updates.decide(Updates.parse(raw), currentVersion, currentVersionCode)
            } catch (e: JsonError) {
                return UpdateResult(
                    UpdateState.FAILED,
                    message = "Ответ сервера обновлений не разобран: ${e.message}",
                )
            } catch (e: SSLException) {
                // A certificate failure gets its own message rather than the generic one.
                return UpdateResult(
                    UpdateState.FAILED,
                    message = "Сертификат сервера обновлений не прошёл проверку.",
                )
            } catch (_: SocketTimeoutException) {
                // SSLException and SocketTimeoutException are both IOExceptions, so they must stay
                // above the generic Exception catch or their specific messages would never be
                // produced.
                return UpdateResult(UpdateState.FAILED, message = "Сервер обновлений не ответил за 15 секунд.")
            } catch (e: Exception) {
                // Connection refused, DNS, a reset mid-body: all the same to the user.
                return UpdateResult(
                    UpdateState.FAILED,
                    message = "Не удалось проверить обновления: ${e.message ?: e.javaClass.simpleName}",
                )
            } finally {
                // Runs on every pass, including before continue, so a redirected connection is
                // released before the next one opens.
                connection?.disconnect()
            }
        }
    }

    /**
     * Download [info]'s APK into app-private storage, hash it, and confirm the signer before the
     * caller ever sees a usable file. A checksum mismatch or a failed signature check deletes the file.
     *
     * The staged path is keyed by the digest itself, so "a file it already downloaded whose checksum
     * matches the manifest" and "the file we are about to install" are the same fact, not two.
     *
     * @param onProgress percent, best-effort. A missing `size` pegs it at 0 until the end.
     * @param cancelled polled between chunks; returning true aborts and deletes.
     */
    fun download(
        context: Context,
        info: UpdateInfo,
        onProgress: (Int) -> Unit = {},
        cancelled: () -> Boolean = { false },
    ): DownloadResult {
        // The staging directory is derived on every call; mkdirs below is idempotent when it
        // already exists.
        val dir = staging(context)
        // Naming the file by the lowercased digest means two downloads of the same build share one
        // path, and a different build never overwrites it.
        val file = File(dir, "${info.sha256.lowercase()}.apk")

        try {
            dir.mkdirs()

            // Resume-by-checksum: a verified file that is already here costs nothing to reuse.
            if (file.exists() && sha256(file).equals(info.sha256, ignoreCase = true)) {
                return finishCheck(context, file, info, "Файл обновления уже скачан и проверен.")
            }
            // Reached when the file is absent or its hash differs; deleting first makes the output
            // stream below start from an empty file.
            file.delete() // any other content under this key is not what we asked for

            val connection = (URL(info.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = CHECK_TIMEOUT_MS
                // Read timeout doubles as the inactivity timeout: no bytes for this long
                // means the connection is dead, not slow.
                readTimeout = STALL_TIMEOUT_MS
                setRequestProperty("User-Agent", "Luch")
            }

            try {
                // A non-2xx reply returns before any byte is written, so the emptied file is left
                // absent.
                if (connection.responseCode !in 200..299) {
                    return DownloadResult(
                        staged = null,
                        message = "Сервер вернул ${connection.responseCode} на файл обновления.",
                    )
                }
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(128 * 1024)
                        // Running byte count, kept as Long so transfers past 2 GiB do not overflow
                        // before the size check.
                        var total = 0L
                        while (true) {
                            // Checked before each read, so cancellation takes effect within one
                            // buffer of 128 KiB, or after the read timeout if the socket is
                            // silent.
                            if (cancelled()) {
                                file.delete()
                                return DownloadResult(staged = null, message = "Скачивание отменено.")
                            }
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // Refuse to fill the disk past what the manifest admitted to.
                            if (total > info.size + 1_000_000) {
                                file.delete()
                                return DownloadResult(
                                    staged = null,
                                    message = "Файл оказался больше объявленного размера.",
                                )
                            }
                            output.write(buffer, 0, read)
                            // For size 2,000,000 and total 500,000 this reports 25; coerceIn caps
                            // the value at 100 when the server sends up to 1,000,000 extra bytes.
                            // With size 0 the progress stays 0, and the cap check above then
                            // refuses anything over 1,000,000 bytes.
                            var percent = 0
                            if (info.size > 0) {
                                percent = (total * 100 / info.size).toInt().coerceIn(0, 100)
                            }
                            onProgress(percent)
                        }
                    }
                }
            } finally {
                // The inner finally releases the connection on every path out of the transfer,
                // including the early returns for cancel and oversize.
                connection.disconnect()
            }

            // The downloaded file must match the advertised checksum.
            if (!sha256(file).equals(info.sha256, ignoreCase = true)) {
                file.delete()
                return DownloadResult(
                    staged = null,
                    message = "Контрольная сумма скачанного файла не совпала с объявленной. " +
                        "Файл удалён, установка отменена.",
                )
            }

            // The signer check is shared with the reuse path above, so a previously staged file is
            // re-verified against the installed app each time.
            return finishCheck(context, file, info, "Версия ${info.version} скачана и проверена.")
        } catch (_: SocketTimeoutException) {
            // A connection that is up but carrying nothing ends as a sentence, not a worker that
            // spins forever.
            file.delete()
            return DownloadResult(
                staged = null,
                message = "Связь оборвалась: за минуту не пришло ни байта. Попробуйте ещё раз.",
            )
        } catch (e: Exception) {
            file.delete()
            return DownloadResult(
                staged = null,
                message = "Не удалось скачать обновление: ${e.message ?: e.javaClass.simpleName}",
            )
        }
    }

    /**
     * Final gate for both fresh and reused files: a signer mismatch deletes the file, and only a
     * match produces a StagedApk.
     */
    private fun finishCheck(
        context: Context,
        file: File,
        info: UpdateInfo,
        ok: String,
    ): DownloadResult {
        // Android refuses an update signed by a different key, so a mismatch here catches the bad
        // file before the installer is ever opened.
        if (!signatureMatches(context, file)) {
            file.delete()
            return DownloadResult(
                staged = null,
                message = "Скачанный файл подписан не тем ключом, что установленное приложение. " +
                    "Android такую сборку не поставит, а значит по этой ссылке лежит чужой файл. " +
                    "Установка отменена.",
            )
        }
        return DownloadResult(staged = StagedApk(file, info), message = ok)
    }

    /**
     * Does [apk] carry the same signing certificates as the installed app? Anything short of two
     * agreeing, non-empty certificate sets returns false.
     */
    fun signatureMatches(context: Context, apk: File): Boolean {
        // The same certificate reader serves both sides, differing only in where the PackageInfo
        // comes from: the installed package or the archive at apk's path.
        val installed = certificates(context) { pm, flags -> pm.getPackageInfo(context.packageName, flags) }
        val incoming = certificates(context) { pm, flags -> pm.getPackageArchiveInfo(apk.absolutePath, flags) }
        // An empty installed set is rejected first; otherwise two unreadable sides, both empty,
        // would compare equal.
        return installed.isNotEmpty() && installed == incoming
    }

    /** SHA-256 of each signing certificate a PackageInfo reports, as one comparable set. */
    private fun certificates(
        context: Context,
        get: (PackageManager, Int) -> PackageInfo?,
    ): Set<String> {
        return try {
            val pm = context.packageManager
            // API 28 added signingInfo; older releases only expose the deprecated signatures
            // array, so the flag and the field are chosen together.
            val digests = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = get(pm, PackageManager.GET_SIGNING_CERTIFICATES)
                val signing = info?.signingInfo ?: return emptySet()
                // With several signers, key rotation does not apply and the current signer list is
                // used; with one signer, the history includes past rotated certificates, so both
                // sides compare their full lineage.
                val certs = if (signing.hasMultipleSigners()) {
                    signing.apkContentsSigners
                } else {
                    signing.signingCertificateHistory
                }
                certs.map { it.toByteArray() }
            } else {
                @Suppress("DEPRECATION")
                val info = get(pm, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                (info?.signatures ?: emptyArray()).map { it.toByteArray() }
            }
            // Hashing each certificate gives short comparable strings, and building a Set makes
            // the comparison ignore order and duplicates.
            digests.map { hex(MessageDigest.getInstance("SHA-256").digest(it)) }.toSet()
        } catch (_: Exception) {
            // Unreadable signing info yields no certificates, which never counts as a match.
            emptySet()
        }
    }

    // --- Install ------------------------------------------------------------

    /** Whether this app is currently allowed to open the installer for us. */
    fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /** The system page that grants this permission, opened on this app's own entry. */
    fun installPermissionIntent(context: Context): Intent =
        Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        )

    /**
     * Hand [apk] to PackageInstaller through a session and return a sentence on failure, or null
     * once the system has taken over. The outcome is delivered to [UpdateReceiver].
     */
    fun install(context: Context, apk: File): String? {
        var sessionId = -1
        return try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply { setAppPackageName(context.packageName) }
            // The session id also becomes the PendingIntent request code below, which keeps
            // callbacks for separate sessions from replacing one another.
            sessionId = installer.createSession(params)

            // use closes this app's handle on the session after commit; the committed session
            // continues in the system.
            installer.openSession(sessionId).use { session ->
                session.openWrite("luch", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // fsync forces the written bytes to storage before the session is committed.
                    session.fsync(out)
                }

                // On API 31 and later the flag must be stated explicitly; FLAG_MUTABLE lets the
                // installer fill its status extras into the broadcast.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // The explicit component and package keep this broadcast addressed to this app's
                // UpdateReceiver only.
                val callback = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, UpdateReceiver::class.java).setPackage(context.packageName),
                    flags,
                )
                // commit returns immediately; success or failure, including any user confirmation
                // step, arrives later at UpdateReceiver.
                session.commit(callback.intentSender)
            }

            // null signals only that the system has taken over, not that installation succeeded.
            null
        } catch (e: Exception) {
            // A session that was created but not committed would linger with its partial data.
            if (sessionId >= 0) try { context.packageManager.packageInstaller.abandonSession(sessionId) } catch (_: Exception) {}
            "Не удалось начать установку: ${e.message ?: e.javaClass.simpleName}"
        }
    }

    // --- Staging ------------------------------------------------------------

    private fun staging(context: Context) = File(context.filesDir, STAGING)

    /** Remove staged downloads older than an hour. */
    fun cleanStaging(context: Context) {
        try {
            // Anything last modified more than an hour before now is removed; a reused staged file
            // keeps its original timestamp, so it can be swept even if it was verified recently.
            val cutoff = System.currentTimeMillis() - STALE_AFTER_MS
            staging(context).listFiles()?.forEach { file ->
                if (file.lastModified() < cutoff) file.delete()
            }
        } catch (_: Exception) {
            // Housekeeping must never take the caller down with it.
        }
    }

    /**
     * Streams the file in 128 KiB chunks so large APKs are hashed without loading them into
     * memory; the result is lowercase hex, which is why callers compare it ignoring case.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return hex(digest.digest())
    }

    /**
     * Each byte becomes exactly two lowercase hex digits, so a 32-byte SHA-256 yields a
     * 64-character string.
     */
    private fun hex(bytes: ByteArray): String =
        buildString(bytes.size * 2) { bytes.forEach { append("%02x".format(it)) } }

    /** Read at most [max] bytes of [input], decoded as UTF-8. */
    @Throws(IOException::class)
    private fun readCapped(input: InputStream, max: Int): String {
        val out = ByteArrayOutputStream()
        input.use { stream ->
            val buffer = ByteArray(8 * 1024)
            // The limit is checked before each read, so the result can run up to one 8 KiB buffer
            // past max; a stream that ends early returns just what arrived.
            while (out.size() < max) {
                val read = stream.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
            }
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }
}
