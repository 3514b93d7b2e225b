/*
 * Runs the device VPN. A start request is handled on a worker thread, which takes one of two
 * paths. In whitelist mode it joins a call through LuchRelay and points the core at the call's
 * local SOCKS port. Otherwise it refreshes the server list and starts the core on the chosen
 * profile. Both paths wait for the core's port, probe end-to-end reachability, and then call
 * raise(), which builds the interface and hands its descriptor to tun2socks. The flags running,
 * starting and deliberate are shared between the worker, callback threads and the main looper, and
 * they gate every restart so that only one attempt is alive at a time. Start failures go through
 * fail() to stopTunnel(), core or call deaths go through reconnectOrStop() with a bounded retry
 * count, and a network change tears down and restarts with that count reset.
 */
package ru.altavio.vpn.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Network
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log

import androidbind.Androidbind

import bypass.whitelist.R

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * VPN-сервис Луча: подключение идёт в отдельном потоке с блокирующими ожиданиями ядра и звонка;
 * любое исключение там приводит к полной остановке (stopTunnel), а не к зависанию.
 */
class LuchVpnService : VpnService() {

    /**
     * Set only in whitelist mode. teardown stops the relay and clears this field, so a restart
     * always builds a fresh one.
     */
    private var relay: LuchRelay? = null
    private var xray: XrayController? = null
    /**
     * Holds the descriptor only between establish() and detachFd() in raise(). Afterwards it is
     * null, so teardown's close() only affects a descriptor that was never handed to tun2socks.
     */
    private var vpnFd: ParcelFileDescriptor? = null
    /**
     * True only from a successful establish() in raise() until teardown. The delayed restarts and
     * the network callback all check it before acting.
     */
    @Volatile private var running = false
    /** Между приёмом «старт» и появлением живого туннеля — чтобы второй клик не запустил второй поток. */
    @Volatile private var starting = false
    /**
     * Counts reconnects since the last successful raise(). raise() and a network change both reset
     * it to 0, and reconnectOrStop compares it with RECONNECT_ATTEMPTS.
     */
    @Volatile private var attempt = 0
    /** Стоп по просьбе пользователя — переподключаться не нужно. */
    @Volatile private var deliberate = false
    /** Сеть, к которой привязан туннель прямо сейчас. */
    @Volatile private var boundNetwork: Network? = null
    /**
     * Non-null means a callback is registered. watchNetwork returns early on it, so a tunnel
     * raised again after a network change does not register a second callback.
     */
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    /** Текущий текст уведомления. */
    @Volatile private var notifyText: String = "Подключение…"
    /** Предупреждение о запрещённых уведомлениях показываем один раз за жизнь сервиса. */
    @Volatile private var notifiedAboutSilence = false

    /** Сообщаем подписчику о смене состояния занятости. */
    private fun setStarting(value: Boolean) {
        // The early return stops onBusy from firing twice with the same value, for example when
        // the worker's finally clears a flag that is already false.
        if (starting == value) return
        starting = value
        onBusy?.invoke(value)
    }

    /**
     * Runs before any onStartCommand, so preferences and the log are ready before startTunnel
     * reads the mode or the server list.
     */
    override fun onCreate() {
        super.onCreate()
        // Publishing the instance lets the companion's isActive, isStarting and stopNow reach this
        // service. onDestroy clears it.
        instance = this
        // Без настроек режим туннеля и выбор сервера не читаются.
        LuchPrefs.init(this)
        LuchLog.attach(this)
    }

    /**
     * Every branch returns START_NOT_STICKY, so the service never asks the system to recreate it
     * after being killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Система может пересоздать сервис с null-намерением. Это не пользовательский старт — поднимать
        // туннель молча нельзя; останавливаемся корректно и показываем понятную причину.
        if (intent == null) {
            Log.w(TAG, "перезапуск системой без намерения — не поднимаем туннель")
            stopTunnel("Система перезапустила сервис — подключитесь заново")
            return START_NOT_STICKY
        }
        when (intent.action) {
            ACTION_START -> startTunnel()
            ACTION_STOP -> {
                // deliberate is set before stopTunnel so that a worker still inside awaitCall or
                // waitForExit, and any pending delayed restart, see the user stop and give up.
                deliberate = true
                stopTunnel(null)
            }
            else -> {
                Log.w(TAG, "неизвестное действие ${intent.action} — ничего не делаю")
                return START_NOT_STICKY
            }
        }
        return START_NOT_STICKY
    }

    /** Другое VPN-приложение забрало туннель себе — отпускаем всё и не переподключаемся. */
    override fun onRevoke() {
        // Stops through stopTunnel directly, so the reconnect counter and the reconnect delay are
        // not involved.
        warn("Другое приложение забрало VPN")
        stopTunnel(null)
    }

    /**
     * Only clears the static handle. The tunnel itself is released by stopTunnel before the
     * service stops.
     */
    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /**
     * Foreground is entered on every call, even on the calls that return early below because a
     * tunnel is already up or starting.
     */
    private fun startTunnel() {
        // Сразу — в foreground, ещё до того, как известно имя сервера.
        startForegroundNotification(notifyText)

        if (running) return

        if (starting) {
            LuchLog.w("Подключение уже идёт — нажмите ещё раз, чтобы отменить его.")
            return
        }
        // starting is set on the calling thread before the worker is spawned, so a second start
        // arriving before the thread runs is already refused.
        setStarting(true)
        // A stop left over from earlier is cleared here; otherwise the new attempt's wait loops
        // would return at once.
        deliberate = false
        Thread({
            try {
                startBlocking()
            } catch (t: Throwable) {
                // Иначе пользователь остался бы на «Подключение…» навсегда — уходим в полный stopTunnel.
                fail("Сбой при подключении: ${t.message ?: t.javaClass.simpleName}")
            } finally {
                // Clears the busy state whether startBlocking succeeded, returned early through
                // fail(), or threw. On success, running is already true by this point.
                setStarting(false)
            }
        }, "luch-start").start()
    }

    private fun startBlocking() {
        // The mode is read on each start, so a change of mode takes effect at the next connect.
        if (LuchPrefs.mode == LuchMode.WHITELIST) {
            startCallBlocking()
            return
        }

        startVpnBlocking()
    }

    /** Режим белых списков: вход в звонок → ядро → туннель. */
    private fun startCallBlocking() {
        // parse yields null both for an empty setting and for text without a recognisable link.
        // The two cases get different messages.
        val link = CallLinks.parse(LuchPrefs.callLink)
        if (link == null) {
            fail(
                if (LuchPrefs.callLink.isBlank()) {
                    "Не задана ссылка на звонок"
                } else {
                    "В тексте не нашлось ссылки на звонок — вставьте только саму ссылку"
                },
            )
            return
        }
        link.warning?.let { warn(it) }
        updateNotification("Вход в ${link.platform.title}…")

        // Released exactly once in practice, either by onConnected or by a failure that arrives
        // before connection. connected tells the two apart after the wait.
        val callConnected = CountDownLatch(1)
        val connected = AtomicBoolean(false)
        val failure = AtomicReference<String?>(null)
        // Коллбэки зовутся из чужого потока.
        val rel = LuchRelay(
            applicationInfo.nativeLibraryDir,
            link,
            "Гость",
            LuchPrefs.callVideo,
            CALL_SOCKS_PORT,
            onCaptcha = { url ->
                captchaUrl = url
                updateNotification("Подтвердите, что вы не робот — откройте Луч")
                onCaptcha?.invoke(url)
            },
            onCaptchaDone = {
                captchaUrl = null
                updateNotification("Вход в ${link.platform.title}…")
                onCaptchaDone?.invoke()
            },
            onConnected = {
                connected.set(true)
                callConnected.countDown()
            },
            onFailed = { reason ->
                failure.set(reason)
                if (connected.get()) {
                    // Once connected nobody is waiting on the latch, so a later failure is a live
                    // drop and goes through the bounded reconnect path.
                    err(reason)
                    reconnectOrStop()
                } else {
                    // A failure before connection wakes awaitCall immediately. awaitCall then
                    // returns false because connected is still false, and the stored reason is
                    // shown.
                    callConnected.countDown()
                }
            },
        )
        // Stored before start() so that teardown can stop the relay even if a later step fails.
        relay = rel

        // start() returns an error text, or null on success.
        rel.start()?.let {
            fail(it)
            return
        }

        if (!awaitCall(callConnected, rel, connected)) {
            // A user stop has already run stopTunnel, so no second failure message is produced.
            if (deliberate) return
            fail(
                failure.get()
                    ?: "Звонок не поднялся за отведённое время. Обычно это значит, что ссылка уже истекла — попросите новую.",
            )
            return
        }

        // Ядро ходит в локальный сокс звонка с выданными им логином и паролем.
        val profile = Profile(
            protocol = ProfileProtocol.SOCKS,
            address = "127.0.0.1",
            port = CALL_SOCKS_PORT,
            id = rel.user,
            password = rel.password,
            remarks = link.platform.title,
        )

        val core = XrayController(this)
        core.onLog = { LuchLog.core(it) }
        // The same death handler as in the plain VPN path: a dead core counts as a drop and goes
        // through reconnectOrStop.
        core.onDied = { code ->
            err("Ядро упало (код $code)")
            reconnectOrStop()
        }
        // Stored before start() so that teardown stops the core if waitForCore or anything after
        // it fails.
        xray = core
        core.start(profile, forceBlockQuic = true)?.let {
            fail("Ядро не запустилось: $it")
            return
        }

        // Also returns false at once if the core process is no longer running, not only on
        // timeout.
        if (!waitForCore()) {
            fail("Ядро не открыло порт $SOCKS_PORT за 8 с")
            return
        }
        // Не отпускаем приложения в сеть, пока через туннель не прошёл живой запрос.
        waitForExit(SOCKS_PORT, EXIT_WAIT_CALL_MS)

        // tun2socks connects to the core's SOCKS_PORT without credentials. The call's own user and
        // password reach the core only through the profile above.
        raise(
            SOCKS_PORT,
            "", "",
            link.platform.title,
        )
    }

    /**
     * Повторяем сквозную проверку через сокс, пока она не пройдёт или не выйдет [budgetMs].
     * Неудача — только предупреждение, туннель всё равно поднимается.
     */
    private fun waitForExit(socksPort: Int, budgetMs: Long) {
        // Wall-clock deadline. With 45000 ms and a 1500 ms pause there are at most about 30
        // probes, and fewer because each probe also takes time.
        val deadline = System.currentTimeMillis() + budgetMs
        updateNotification("Проверяю связь…")
        var attempts = 0
        while (System.currentTimeMillis() < deadline) {
            if (deliberate) return
            attempts++
            val latency = TunnelProbe.latencyMs(socksPort)
            // latencyMs signals failure with a negative value. Any value of 0 or more ends the
            // wait.
            if (latency >= 0) {
                LuchLog.d("сквозная проверка прошла с ${attempts}-й попытки, отклик $latency мс")
                return
            }
            try {
                Thread.sleep(EXIT_RETRY_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag for the caller and returns without the warning,
                // because the wait was cut short rather than exhausted.
                Thread.currentThread().interrupt()
                return
            }
        }
        warn(
            "Связь через туннель не проверилась за ${budgetMs / 1000} с — первые запросы " +
                "могут не дойти.",
        )
    }

    /**
     * Ждём подключения к звонку. Пока пользователь видит капчу, срок не течёт, но сама капча
     * ждёт не дольше [CAPTCHA_GRACE_MS].
     */
    private fun awaitCall(gate: CountDownLatch, joiner: LuchRelay, connected: AtomicBoolean): Boolean {
        // The call gets 90 s. For example, a join that is still pending at 91 s without a captcha
        // makes this method return false.
        var deadline = System.currentTimeMillis() + CALL_READY_TIMEOUT_MS
        // Polling once a second lets the loop notice a user stop and a captcha that appears while
        // waiting.
        while (!gate.await(1, TimeUnit.SECONDS)) {
            if (deliberate) return false
            val now = System.currentTimeMillis()
            if (joiner.captchaPending) {
                // While a captcha is shown, the 90 s deadline is pushed forward every second, so
                // it effectively counts from when the captcha ends. The captcha itself is capped
                // at five minutes from captchaShownAt.
                if (now > joiner.captchaShownAt + CAPTCHA_GRACE_MS) return false
                deadline = now + CALL_READY_TIMEOUT_MS
                continue
            }
            if (now > deadline) return false
        }
        // The latch is also opened by an early failure, so the result comes from the connected
        // flag and not from the latch.
        return connected.get()
    }

    /** Обычный VPN: подписка → выбор сервера → туннель. */
    private fun startVpnBlocking() {
        // Подписку обновляем при каждом подключении. Если обновить не вышло, берём последнюю
        // сохранённую.
        var book = LuchPrefs.book
        // An empty list fails before any network request is made.
        if (book.isEmpty) {
            fail("Не задано ни одного сервера")
            return
        }
        // Only an active entry whose source is a subscription is fetched. Other entries use the
        // stored list as is.
        book.active()?.source?.let { subscription ->
            if (subscription.isSubscription()) {
                emit("Загружаю подписку…")
                val fetched = Subscription.fetch(subscription.url)
                if (fetched.error == null) {
                    // withBody returns an updated book. Saving it gives the next start a fallback
                    // if the fetch fails then.
                    book = book.withBody(subscription.id, fetched.body, fetched.info, System.currentTimeMillis())
                    LuchPrefs.book = book
                    fetched.info
                        ?.describe(System.currentTimeMillis() / 1000)
                        ?.takeIf { it.isNotEmpty() }
                        ?.let { emit(it) }
                } else {
                    // A failed fetch is tolerated only when a body from an earlier fetch exists;
                    // without one there is nothing to connect with.
                    if (subscription.body.isBlank()) {
                        fail(
                            if (fetched.certificateError) {
                                "Подписка не загружена: ${fetched.error}. Панель отдаёт сертификат, которому нельзя доверять — адрес по IP вместо домена?"
                            } else {
                                "Подписка не загружена: ${fetched.error}"
                            },
                        )
                        return
                    }
                    warn("Подписка не обновилась (${fetched.error}) — беру список, загруженный раньше")
                }
            }
        }

        // После обновления список мог измениться — ищем активный сервер заново.
        val entry = book.active()
        // active() can return null even with a non-empty book, for example when a refreshed
        // subscription came back without usable servers.
        if (entry == null) {
            fail("В списке не нашлось ни одного сервера")
            return
        }
        val profile = entry.profile
        val size = book.entries().size
        if (size > 1) {
            // When selectedExists() is false, active() has fallen back to another entry. Saving
            // that entry keeps the same server on later starts.
            if (book.selectedExists()) {
                emit("Серверов в списке: $size, беру «${entry.name}»")
            } else {
                // Выбранного не нашлось — показываем, кого взяли, и закрепляем выбор.
                warn("Выбранного сервера больше нет — беру «${entry.name}»")
                LuchPrefs.book = book.withSelected(entry.identity)
            }
        }

        updateNotification(profile.remarks)

        val core = XrayController(this)
        core.onLog = { LuchLog.core(it) }
        core.onDied = { code ->
            err("Ядро упало (код $code)")
            reconnectOrStop()
        }
        xray = core
        // start() returns an error text, or null on success. Unlike the call path, no
        // forceBlockQuic argument is passed.
        core.start(profile)?.let {
            fail("Ядро не запустилось: $it")
            return
        }

        if (!waitForCore()) {
            fail("Ядро не открыло порт $SOCKS_PORT за 8 с")
            return
        }
        // Same probe as in the call path, but with a 15 s budget instead of 45 s.
        waitForExit(SOCKS_PORT, EXIT_WAIT_VPN_MS)

        raise(
            SOCKS_PORT,
            "", "",
            profile.remarks,
        )
    }

    /**
     * Поднять VPN-интерфейс и запустить tun2socks. Общий финал для обоих путей.
     *
     * [socksUser]/[socksPass] — авторизация на сокс-сервер для tun2socks.
     */
    private fun raise(socksPort: Int, socksUser: String, socksPass: String, remarks: String) {
        val builder = Builder()
            .setSession(SESSION)
            .addAddress(ADDRESS, PREFIX)
            .addRoute("0.0.0.0", 0)
            .setMtu(MTU)

        // IPv6 is in its own try, so a failure here leaves a working IPv4-only tunnel instead of
        // aborting.
        try {
            builder.addAddress(ADDRESS6, PREFIX6)
            builder.addRoute("::", 0)
        } catch (e: Exception) {
            Log.w(TAG, "IPv6 не настроен: ${e.message}")
        }

        builder.addDnsServer("1.1.1.1")
        builder.addDnsServer("8.8.8.8")

        // Любой отказ в выборе приложений — остановка, а не молчаливый полный туннель.
        val exclusion = try {
            // apply returns a result carrying an optional refusal text and a list of packages it
            // skipped. A thrown exception is treated the same as a refusal.
            SplitTunneling.apply(
                builder, packageManager, packageName,
                LuchPrefs.splitMode, LuchPrefs.splitPackages,
            )
        } catch (e: Exception) {
            fail("Не удалось применить выбор приложений: ${e.message}")
            return
        }
        // A refusal stops everything before establish(), so no tunnel is raised with a different
        // app selection than the one asked for.
        exclusion.refusal?.let {
            fail(it)
            return
        }
        if (exclusion.dropped.isNotEmpty()) {
            warn("Пропущены удалённые приложения: ${exclusion.dropped.joinToString(", ")}")
        }

        // establish() can throw or return null. Both cases stop the service with different
        // messages.
        val fd = try {
            builder.establish()
        } catch (e: Exception) {
            fail("Не удалось поднять туннель: ${e.message}")
            return
        }
        if (fd == null) {
            fail("Система не выдала туннель — возможно, разрешение отозвано")
            return
        }

        vpnFd = fd
        // State is published before tun2socks starts, so listeners, the tile and the notification
        // show the tunnel as up straight away.
        running = true
        activeRemarks = remarks
        // Records the start time and the traffic baseline that sessionTraffic subtracts.
        markConnected()
        attempt = 0
        onState?.invoke(true)
        LuchTileService.refresh(this)
        updateNotification(remarks)
        emit("Туннель поднят: $remarks")
        // Called after running becomes true, because the network callback ignores events while
        // running is false.
        watchNetwork()

        // Дескриптор отдаём tun2socks как сырой int: дальше им владеет он.
        val tunFd = fd.detachFd()
        // After detachFd the service no longer closes this descriptor; teardown stops it only
        // through stopTun2Socks.
        vpnFd = null // владение дескриптором ушло в tun2socks
        // tun2socks runs on its own thread. An exception from it stops the whole tunnel rather
        // than trying a reconnect.
        Thread({
            try {
                Androidbind.startTun2Socks(tunFd.toLong(), MTU.toLong(), socksPort.toLong(), socksUser, socksPass)
            } catch (e: Exception) {
                err("tun2socks: ${e.message}")
                stopTunnel(null)
            }
        }, "luch-tun2socks").start()
    }

    /**
     * Tries a 200 ms TCP connect to the core's port, sleeping 100 ms between tries, for up to 8 s.
     * It gives up early if the core is gone or the thread is interrupted.
     */
    private fun waitForCore(): Boolean {
        val deadline = System.currentTimeMillis() + CORE_READY_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            val core = xray
            if (core == null || !core.isRunning) return false
            try {
                Socket().use { it.connect(InetSocketAddress("127.0.0.1", SOCKS_PORT), 200) }
                return true
            } catch (e: IOException) {
                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    return false
                }
            }
        }
        return false
    }

    /**
     * Every start failure ends in a full stop, with no retry, after logging the message.
     */
    private fun fail(message: String) {
        err(message)
        stopTunnel(null)
    }

    /** Останов ядра, звонка и интерфейса; состояние «подключено» снимается здесь же. */
    private fun teardown(reason: String?) {
        reason?.let { emit(it) }
        try {
            Androidbind.stopTun2Socks()
        } catch (e: Exception) {
            Log.w(TAG, "остановка tun2socks: ${e.message}")
        }
        xray?.let {
            it.onDied = null // штатный стоп не должен считаться смертью
            it.stop()
        }
        xray = null
        relay?.stop()
        relay = null
        try {
            vpnFd?.close()
        } catch (e: Exception) {
            Log.w(TAG, "закрытие туннеля: ${e.message}")
        }
        vpnFd = null

        // The check on running makes onState(false) and the tile refresh fire once per raised
        // tunnel, even when teardown runs several times.
        if (running) {
            running = false
            activeRemarks = null
            connectedAt = 0
            onState?.invoke(false)
            LuchTileService.refresh(this)
        }
    }

    /** Полный останов по воле пользователя или после исчерпанного ремонта. */
    private fun stopTunnel(reason: String?) {
        // Unregistering first means a network event arriving during teardown cannot schedule a
        // restart.
        unwatchNetwork()
        teardown(reason)
        // Posted to the main looper because stopTunnel is reached from the worker, relay, core and
        // tun2socks threads as well as from the main thread.
        Handler(Looper.getMainLooper()).post {
            stopForeground(true)
            stopSelf()
        }
    }

    /**
     * Смерть ядра или звонка — повторяем вход несколько раз с паузой, если включено
     * автопереподключение. После лимита — стоп.
     */
    private fun reconnectOrStop() {
        // A user stop or disabled auto-reconnect turns any drop into a full stop.
        if (deliberate || !LuchPrefs.autoReconnect) {
            stopTunnel("Туннель выключен")
            return
        }
        // With a limit of 3, the first three drops after a raise retry with attempt set to 1, 2
        // and 3. The fourth drop stops the service.
        if (attempt >= RECONNECT_ATTEMPTS) {
            stopTunnel("Не удалось переподключиться за $RECONNECT_ATTEMPTS попытки — туннель выключен")
            return
        }
        attempt++
        teardown(null)
        warn("Переподключаюсь, попытка $attempt из $RECONNECT_ATTEMPTS…")
        updateNotification("Переподключение…")
        Handler(Looper.getMainLooper()).postDelayed({
            // The restart is skipped if the user stopped in the meantime, or if another path has
            // already started or raised a tunnel.
            if (!deliberate && !running && !starting) startTunnel()
        }, RECONNECT_DELAY_MS)
    }

    /**
     * Сменилась сеть: старые соединения через прежнюю сеть зависнут, поэтому перепривязываемся
     * сами и поднимаем туннель заново.
     */
    private fun watchNetwork() {
        if (netCallback != null) return
        // Without a ConnectivityManager the tunnel runs unbound and is not restarted on network
        // changes.
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // Remembered so that the callback's first onAvailable for the current network is not
        // mistaken for a change.
        boundNetwork = cm.activeNetwork
        bindUnderlying(cm.activeNetwork)

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Events are ignored while no tunnel is up, including during the pause after a
                // teardown.
                if (!running) return
                // onAvailable reports the default network; only a different one than the bound
                // network triggers a restart.
                if (network == boundNetwork) return
                boundNetwork = network
                bindUnderlying(network)
                warn("Сеть сменилась, переподключаюсь…")
                // Не через reconnectOrStop: смена сети — не сбой, счётчик попыток сбрасываем.
                attempt = 0
                // This teardown stops the core and relay while running is still true, so their
                // death handlers cannot count it as a failure.
                teardown(null)
                Handler(Looper.getMainLooper()).postDelayed({
                    // Uses the same guard as the reconnect path, but with a fixed 500 ms pause.
                    if (!deliberate && !running && !starting) startTunnel()
                }, 500)
            }
        }
        try {
            // Registration failure is only logged. The tunnel keeps working without restarts on
            // network changes.
            cm.registerDefaultNetworkCallback(callback)
            netCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "слежение за сетью недоступно: ${e.message}")
        }
    }

    private fun unwatchNetwork() {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager
        // Errors while unregistering are only logged, so stopTunnel always goes on to teardown.
        netCallback?.let { cb -> try { cm?.unregisterNetworkCallback(cb) } catch (e: Exception) {
            Log.w(TAG, "снятие слежения за сетью: ${e.message}")
        } }
        netCallback = null
        boundNetwork = null
    }

    /** Привязать туннель к указанной сети (null — сеть по умолчанию). */
    private fun bindUnderlying(network: Network?) {
        try {
            // An empty array would mean no network; null is passed instead for the default
            // network.
            setUnderlyingNetworks(if (network == null) null else arrayOf(network))
        } catch (e: Exception) {
            Log.w(TAG, "подложка туннеля не задана: ${e.message}")
        }
    }

    private fun startForegroundNotification(text: String) {
        // Stores the text so it reflects the latest status.
        notifyText = text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Called on every start, which is harmless because creating a channel that already
            // exists with the same ID is a no-op.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID, "Луч", NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        startForeground(NOTIFICATION_ID, buildNotification(text))
        // Если уведомления запрещены, туннель в шторке не виден — один раз говорим об этом в журнал.
        if (!notifiedAboutSilence) {
            // The flag is set before the check, so the log line is written at most once per
            // service instance.
            notifiedAboutSilence = true
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (!manager.areNotificationsEnabled()) {
                LuchLog.w(
                    "Уведомления для «Луча» запрещены: туннель работает, но в шторке его " +
                        "не видно и кнопки «Отключить» там нет. Включаются в настройках Android.",
                )
            }
        }
    }

    /**
     * Replaces the foreground notification in place, because it reuses the same NOTIFICATION_ID.
     */
    private fun updateNotification(text: String) {
        notifyText = text
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        try {
            manager.notify(NOTIFICATION_ID, buildNotification(text))
        } catch (e: SecurityException) {
            // Туннель работает и без уведомления; уронить его ради пуша нельзя.
            Log.w(TAG, "уведомление не обновлено: ${e.message}")
        }
    }

    private fun buildNotification(text: String): Notification {
        // Request codes 0 and 1 keep the stop and open intents as separate PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes their extras on every rebuild.
        val stopIntent = PendingIntent.getService(
            this,
            0,
            Intent(this, LuchVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val openIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, LuchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, CHANNEL_ID)
            } else {
                Notification.Builder(this)
            }
        // На Android 12+ показываем уведомление сразу, без системной отсрочки.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        // setOngoing keeps the notification from being swiped away while the service runs. The
        // "Отключить" action sends ACTION_STOP.
        return builder
            .setContentTitle("Луч")
            .setContentText(text)
            .setSmallIcon(R.drawable.luch_ic_notify)
            .setLargeIcon(logoBitmap())
            .setContentIntent(openIntent)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Отключить", stopIntent).build())
            .build()
    }

    /** Лого из ресурсов, отрисованное в битмап нужного размера. */
    private fun logoBitmap(): Bitmap? {
        // 96 dp converted to pixels. For example, at density 2.0 the size is 192, and it is never
        // less than 1.
        val size = (96 * resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val drawable = getDrawable(R.drawable.luch_logo) ?: return null
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        drawable.setBounds(0, 0, size, size)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }

    /**
     * emit, warn and err each write to both the system log and LuchLog at matching levels.
     */
    private fun emit(line: String) {
        Log.i(TAG, line)
        LuchLog.i(line)
    }

    private fun warn(line: String) {
        Log.w(TAG, line)
        LuchLog.w(line)
    }

    private fun err(line: String) {
        Log.e(TAG, line)
        LuchLog.e(line)
    }

    companion object {
        const val ACTION_START: String = "ru.altavio.vpn.START"
        const val ACTION_STOP: String = "ru.altavio.vpn.STOP"

        private const val TAG = "LuchVpn"
        private const val SESSION = "Луч"
        private const val NOTIFICATION_ID = 42
        private const val CHANNEL_ID = "luch_vpn"

        /**
         * The core's local port: waitForCore polls it, waitForExit probes through it, and
         * tun2socks connects to it. CALL_SOCKS_PORT differs from it so both can be open at once in
         * whitelist mode.
         */
        private const val SOCKS_PORT = XrayController.SOCKS_PORT

        /** Локальный сокс звонка. */
        private const val CALL_SOCKS_PORT = 10809

        /** Сколько ждём поднятия локального ядра. */
        private const val CORE_READY_TIMEOUT_MS = 8000L

        /** Сколько ждём подключения к звонку. */
        private const val CALL_READY_TIMEOUT_MS = 90_000L

        /** Сколько ждём, пока пользователь проходит капчу. */
        private const val CAPTCHA_GRACE_MS = 5 * 60_000L

        /** Окно сквозной проверки после подключения: для звонка и для обычного VPN. */
        private const val EXIT_WAIT_CALL_MS = 45_000L
        private const val EXIT_WAIT_VPN_MS = 15_000L

        /** Пауза между попытками сквозной проверки. */
        private const val EXIT_RETRY_MS = 1500L

        /** Сколько раз и с какой паузой пытаемся вернуть упавший туннель. */
        private const val RECONNECT_ATTEMPTS = 3
        private const val RECONNECT_DELAY_MS = 2_000L

        private const val MTU = 1500
        private const val ADDRESS = "10.1.10.2"
        private const val ADDRESS6 = "fd00::2"
        private const val PREFIX = 32
        private const val PREFIX6 = 128

        /**
         * Set in onCreate and cleared in onDestroy. The getters below read it without holding any
         * lock.
         */
        @Volatile var instance: LuchVpnService? = null
            private set

        /** Поднят ли туннель сейчас. */
        fun isActive(): Boolean = instance?.running == true

        /** Слушатель состояния туннеля (поднят/опущен). */
        @Volatile var onState: ((Boolean) -> Unit)? = null

        /** Слушатели капчи и занятости — их ставит экран. */
        @Volatile var onCaptcha: ((String) -> Unit)? = null
        @Volatile var onCaptchaDone: (() -> Unit)? = null
        @Volatile var onBusy: ((Boolean) -> Unit)? = null

        /** Идёт ли подключение прямо сейчас. */
        fun isStarting(): Boolean = instance?.starting == true

        /** Остановить туннель по просьбе пользователя; false, если сервис не запущен. */
        fun stopNow(): Boolean {
            // Returns false when no instance exists, so the caller can tell that nothing was
            // stopped.
            val svc = instance ?: return false
            svc.deliberate = true
            svc.stopTunnel(null)
            return true
        }

        /** Ссылка на капчу, пока её ждут. */
        @Volatile var captchaUrl: String? = null
            private set

        /** Счётчики трафика приложения в момент подключения. */
        @Volatile var rxBase = 0L
            private set
        @Volatile var txBase = 0L
            private set

        /** Трафик приложения с момента подключения. */
        fun sessionTraffic(): Pair<Long, Long> {
            // Returns zeros while no tunnel is up, and also when TrafficStats reports a negative
            // value.
            if (connectedAt == 0L) return 0L to 0L
            val uid = Process.myUid()
            val rx = TrafficStats.getUidRxBytes(uid)
            val tx = TrafficStats.getUidTxBytes(uid)
            if (rx < 0 || tx < 0) return 0L to 0L
            // Differences are clamped at 0. For example, rx 5000 against a base of 8000, as after
            // a counter reset, yields 0 rather than −3000.
            return (rx - rxBase).coerceAtLeast(0) to (tx - txBase).coerceAtLeast(0)
        }

        /** Название текущего подключения. */
        @Volatile var activeRemarks: String? = null
            internal set

        /** Когда туннель поднялся; 0 — не поднят. */
        @Volatile var connectedAt = 0L
            internal set

        internal fun markConnected() {
            // Called from raise() right after establish(). A non-zero connectedAt is what
            // sessionTraffic treats as being connected.
            connectedAt = System.currentTimeMillis()
            val uid = Process.myUid()
            // A negative reading is stored as 0, so the baseline never inflates the session
            // totals.
            rxBase = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
            txBase = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
        }
    }
}
