/*
 * The app's start and its screens. LuchActivity prepares the settings and the log, clears stale
 * update downloads, asks for the notification permission once, and shows Home: the mode tabs
 * (VPN / whitelist), the power knob that starts LuchVpnService after the system's VPN consent or stops it, the status that follows
 * the service's onState and onBusy, and in whitelist mode the call link and the video switch. The
 * service's listeners are called on its own threads, so each one posts to the main looper. The
 * captcha overlay opens on onCaptcha and closes on onCaptchaDone. While connected, Home shows the
 * session's traffic, the time connected, the ping through the tunnel and a speed test. The Servers screen adds pasted
 * links or a subscription (fetched on a named thread) to the ServerBook in LuchPrefs, and lists
 * its rows: choose, favourite, refresh and forget save the book at once. The apps screen, opened
 * from Home's apps row, picks the split mode and the apps of its list. The Log screen shows
 * LuchLog's lines live, coloured by level, with a filter, copy, share and clear. Settings holds the
 * switches, the theme (applied in attachBaseContext) and the update row: check, download, install.
 *
 * pressFeedback adds press feedback to a view: on touch down it shrinks to pressedScale and dims
 * to 0.72 alpha over 90 ms, with an optional haptic tick, and on release or cancel it springs back
 * with an overshoot over 190 ms.
 */
package ru.altavio.vpn.core

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.WebView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import bypass.whitelist.R

class LuchActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    private lateinit var content: FrameLayout

    /** Когда пользователь последний раз нажал «подключить»: ошибки после этого показываются на главной. */
    private var connectPressedAt = 0L

    /** Тема из настроек: светлая или тёмная поверх системной (ночные цвета — в values-night). */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        LuchPrefs.init(newBase)
        val night = when (LuchPrefs.themeMode) {
            ThemeMode.SYSTEM -> return
            ThemeMode.LIGHT -> Configuration.UI_MODE_NIGHT_NO
            ThemeMode.DARK -> Configuration.UI_MODE_NIGHT_YES
        }
        applyOverrideConfiguration(Configuration().apply { uiMode = night })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LuchLog.attach(this)
        UpdateService.cleanStaging(this)
        setContentView(R.layout.luch_activity)
        content = view(R.id.luchContent)
        for ((nav, show) in listOf<Pair<Int, () -> Unit>>(
            R.id.navHome to ::showHome, R.id.navServers to ::showServers, R.id.navLog to ::showLog,
            R.id.navSettings to ::showSettings,
        )) {
            view<View>(nav).apply {
                pressFeedback()
                setOnClickListener { show() }
            }
        }
        view<View>(R.id.luchCaptchaClose).setOnClickListener { hideCaptcha() }
        showHome()
        askNotificationsOnce()
    }

    override fun onResume() {
        super.onResume()
        main.post(statsTick)
        // Слушатели сервиса зовутся из его потоков — всё, что трогает экран, идёт через main.
        LuchVpnService.onState = { main.post { renderStatus() } }
        LuchVpnService.onBusy = { main.post { renderStatus() } }
        LuchVpnService.onCaptcha = { url -> main.post { showCaptcha(url) } }
        LuchVpnService.onCaptchaDone = { main.post { hideCaptcha() } }
        LuchLog.onLine = { main.post { renderLog() } }
        LuchVpnService.captchaUrl?.let { showCaptcha(it) } ?: hideCaptcha()
        renderHome()
    }

    override fun onPause() {
        main.removeCallbacks(statsTick)
        LuchVpnService.onState = null
        LuchVpnService.onBusy = null
        LuchVpnService.onCaptcha = null
        LuchVpnService.onCaptchaDone = null
        LuchLog.onLine = null
        super.onPause()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_VPN_CONSENT && resultCode == RESULT_OK) startTunnel()
    }

    /** Разрешение на уведомления спрашиваем один раз за всё время. */
    private fun askNotificationsOnce() {
        if (LuchPrefs.notificationsAsked || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        LuchPrefs.notificationsAsked = true
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }
    }

    // ---- главная ----

    /** Показывает экран [layout] и отмечает его пункт [nav] в нижней навигации. */
    private fun showScreen(layout: Int, nav: Int) {
        content.removeAllViews()
        layoutInflater.inflate(layout, content, true)
        for (id in listOf(R.id.navHome, R.id.navServers, R.id.navLog, R.id.navSettings)) {
            view<TextView>(id).setTextColor(getColor(if (id == nav) R.color.luch_accent else R.color.luch_muted))
        }
    }

    private fun showHome() {
        showScreen(R.layout.luch_screen_home, R.id.navHome)
        view<View>(R.id.homeTabVpn).apply {
            pressFeedback()
            setOnClickListener { LuchPrefs.mode = LuchMode.VPN; renderHome() }
        }
        view<View>(R.id.homeTabWl).apply {
            pressFeedback()
            setOnClickListener { LuchPrefs.mode = LuchMode.WHITELIST; renderHome() }
        }
        view<View>(R.id.homeRowApps).setOnClickListener { showApps(::showHome) }
        view<View>(R.id.homeSpeedTest).apply {
            pressFeedback()
            setOnClickListener { runSpeedTest() }
        }
        view<View>(R.id.homeKnob).apply {
            pressFeedback(0.94f, haptic = true)
            setOnClickListener { onKnob() }
        }
        val link = view<EditText>(R.id.homeCallLink)
        link.setText(LuchPrefs.callLink)
        link.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                LuchPrefs.callLink = s?.toString().orEmpty().trim()
                renderCallHint()
            }
        })
        view<View>(R.id.homeCallPaste).apply {
            pressFeedback()
            setOnClickListener {
                val text = clipboardText()
                if (text.isBlank()) {
                    view<TextView>(R.id.homeCallHint).text = "Буфер обмена пуст"
                } else {
                    link.setText(text)
                }
            }
        }
        view<View>(R.id.homeCallClear).apply {
            pressFeedback()
            setOnClickListener { link.setText("") }
        }
        view<Switch>(R.id.homeVideoSwitch).apply {
            isChecked = LuchPrefs.callVideo
            setOnCheckedChangeListener { _, on -> LuchPrefs.callVideo = on }
        }
        renderHome()
    }

    private fun renderHome() {
        val tabVpn = findViewById<TextView>(R.id.homeTabVpn) ?: return
        val whitelist = LuchPrefs.mode == LuchMode.WHITELIST
        paintTab(tabVpn, !whitelist)
        paintTab(view(R.id.homeTabWl), whitelist)
        view<View>(R.id.homeVpnRows).visibility = if (whitelist) View.GONE else View.VISIBLE
        view<View>(R.id.homeWlRows).visibility = if (whitelist) View.VISIBLE else View.GONE
        view<TextView>(R.id.homeServerCap).text =
            LuchPrefs.book.active()?.name ?: "Серверов нет — добавьте ссылку"
        view<TextView>(R.id.homeAppsCap).text = splitSummary()
        renderCallHint()
        renderStatus()
    }

    private fun splitSummary(): String = when (LuchPrefs.splitMode) {
        SplitMode.OFF -> "Все приложения через туннель"
        SplitMode.BYPASS -> "Кроме выбранных: ${LuchPrefs.splitPackages.size}"
        SplitMode.ONLY -> "Только выбранные: ${LuchPrefs.splitPackages.size}"
    }

    private fun paintTab(tab: TextView, on: Boolean) {
        tab.setBackgroundResource(if (on) R.drawable.luch_seg_on else R.drawable.luch_seg)
        tab.setTextColor(getColor(if (on) R.color.luch_on_accent else R.color.luch_text))
    }

    private fun renderCallHint() {
        val hint = findViewById<TextView>(R.id.homeCallHint) ?: return
        val text = LuchPrefs.callLink
        val link = CallLinks.parse(text)
        hint.text = when {
            text.isBlank() -> "Вставьте ссылку на звонок"
            link == null -> "В тексте не нашлось ссылки на звонок"
            else -> "${link.platform.title}: ссылка найдена" + (link.warning?.let { "\n$it" } ?: "")
        }
    }

    private fun renderStatus() {
        val knob = findViewById<TextView>(R.id.homeKnob) ?: return
        val active = LuchVpnService.isActive()
        val busy = LuchVpnService.isStarting()
        knob.setBackgroundResource(if (active || busy) R.drawable.luch_knob_on else R.drawable.luch_knob)
        knob.text = when {
            active -> "Отключить"
            busy -> "Отменить"
            else -> "Подключить"
        }
        view<TextView>(R.id.homeHeadline).text = when {
            active -> "Подключено"
            busy -> "Подключение…"
            else -> "Отключено"
        }
        // Пока туннеля нет, под заголовком — последняя ошибка этой попытки подключения.
        val error = LuchLog.snapshot().lastOrNull { it.level == LogLevel.ERROR && it.at >= connectPressedAt }
        view<TextView>(R.id.homeSubline).text = when {
            active -> LuchVpnService.activeRemarks.orEmpty()
            busy -> if (LuchPrefs.mode == LuchMode.WHITELIST) "Вход в звонок…" else "Запуск ядра…"
            connectPressedAt > 0 && error != null -> error.text
            else -> "Нажмите, чтобы подключиться"
        }
    }

    // ---- цифры подключения ----

    /** Секунды с последнего замера пинга; пинг меряем раз в [PING_EVERY_S] секунд. */
    private var sincePing = PING_EVERY_S
    @Volatile private var speedTesting = false

    /** Раз в секунду, пока экран виден: трафик и время в сети, а раз в несколько секунд — пинг. */
    private val statsTick = object : Runnable {
        override fun run() {
            renderStats()
            main.postDelayed(this, 1000)
        }
    }

    private fun renderStats() {
        val card = findViewById<View>(R.id.statsCard) ?: return
        if (!LuchVpnService.isActive()) {
            // После отключения цифры стираются.
            card.visibility = View.GONE
            view<TextView>(R.id.homeStatPing).text = "—"
            if (!speedTesting) view<TextView>(R.id.homeSpeedTest).text = "Проверить скорость"
            sincePing = PING_EVERY_S
            return
        }
        card.visibility = View.VISIBLE
        val (down, up) = LuchVpnService.sessionTraffic()
        view<TextView>(R.id.homeStatDown).text = Fmt.bytes(down)
        view<TextView>(R.id.homeStatUp).text = Fmt.bytes(up)
        val seconds = ((System.currentTimeMillis() - LuchVpnService.connectedAt) / 1000).coerceAtLeast(0)
        view<TextView>(R.id.homeStatTotals).text =
            "В сети %d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        if (++sincePing >= PING_EVERY_S) {
            sincePing = 0
            Thread({
                val ms = TunnelProbe.latencyMs(XrayController.SOCKS_PORT)
                main.post {
                    if (LuchVpnService.isActive()) findViewById<TextView>(R.id.homeStatPing)?.text = if (ms >= 0) "$ms мс" else "—"
                }
            }, "luch-ping").start()
        }
    }

    /** Скорость загрузки через туннель; 0 — замер не удался. */
    private fun runSpeedTest() {
        if (speedTesting || !LuchVpnService.isActive()) return
        speedTesting = true
        view<TextView>(R.id.homeSpeedTest).text = "Измеряю скорость…"
        Thread({
            val bps = TunnelProbe.downloadBps(XrayController.SOCKS_PORT)
            main.post {
                speedTesting = false
                findViewById<TextView>(R.id.homeSpeedTest)?.text =
                    if (bps > 0) "Скорость: ${Fmt.bytes(bps)}/с" else "Скорость измерить не удалось"
            }
        }, "luch-speed").start()
    }

    /** Кнопка питания: при поднятом или поднимаемом туннеле — стоп, иначе — согласие на VPN и старт. */
    private fun onKnob() {
        if (LuchVpnService.isActive() || LuchVpnService.isStarting()) {
            LuchVpnService.stopNow()
            renderStatus()
            return
        }
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, REQ_VPN_CONSENT)
        } else {
            startTunnel()
        }
    }

    private fun startTunnel() {
        connectPressedAt = System.currentTimeMillis()
        startForegroundService(Intent(this, LuchVpnService::class.java).setAction(LuchVpnService.ACTION_START))
        findViewById<TextView>(R.id.homeHeadline)?.text = "Подключение…"
    }

    // ---- серверы ----

    private fun showServers() {
        showScreen(R.layout.luch_screen_servers, R.id.navServers)
        val field = view<EditText>(R.id.serversLink)
        view<View>(R.id.serversManualApply).apply {
            pressFeedback()
            setOnClickListener { addServers(field.text.toString()) }
        }
        view<View>(R.id.serversPaste).apply {
            pressFeedback()
            setOnClickListener {
                val text = clipboardText()
                field.setText(text)
                addServers(text)
            }
        }
        renderServers()
    }

    /** Адрес подписки загружается в фоне; любой другой текст разбирается как ссылки. */
    private fun addServers(raw: String) {
        val text = raw.trim()
        when {
            text.isEmpty() -> serversMessage("Вставьте ссылки на серверы или адрес подписки")
            Subscription.looksLikeUrl(text) -> fetchSource(ServerSource(ServerBook.newId(System.currentTimeMillis()), text))
            else -> {
                val (book, added) = LuchPrefs.book.withPastedLinks(text, System.currentTimeMillis())
                LuchPrefs.book = book
                val skipped = LinkParser.parseMany(text).errors
                serversMessage(
                    (if (added > 0) "Добавлено серверов: $added" else "Новых серверов нет") +
                        skipped.joinToString("") { "\nПропущено: $it" },
                )
                if (added > 0) view<EditText>(R.id.serversLink).setText("")
                renderServers()
            }
        }
    }

    /** Загружает подписку [source] вне главного потока и сохраняет её тело; ошибки — текстом на экране. */
    private fun fetchSource(source: ServerSource) {
        view<View>(R.id.serversLoader).visibility = View.VISIBLE
        serversMessage("Загружаю подписку…")
        Thread({
            val fetched = Subscription.fetch(source.url)
            main.post {
                findViewById<View>(R.id.serversLoader)?.visibility = View.GONE
                if (fetched.error != null) {
                    serversMessage(
                        "Подписка не загружена: ${fetched.error}" +
                            if (fetched.certificateError) ". Панель отдаёт сертификат, которому нельзя доверять — адрес по IP вместо домена?" else "",
                    )
                    return@post
                }
                val now = System.currentTimeMillis()
                val known = LuchPrefs.book.sources.any { it.id == source.id }
                LuchPrefs.book = if (known) {
                    LuchPrefs.book.withBody(source.id, fetched.body, fetched.info, now)
                } else {
                    LuchPrefs.book.withSource(source.copy(body = fetched.body, info = fetched.info, fetchedAt = now))
                }
                val count = LinkParser.parseMany(fetched.body).profiles.size
                serversMessage((if (known) "Подписка обновлена" else "Подписка добавлена") + ": серверов $count")
                if (!known) findViewById<EditText>(R.id.serversLink)?.setText("")
                renderServers()
            }
        }, "luch-subscription").start()
    }

    private fun serversMessage(text: String) {
        findViewById<TextView>(R.id.serversHeading)?.apply {
            this.text = text
            visibility = View.VISIBLE
        }
    }

    private fun renderServers() {
        val list = findViewById<LinearLayout>(R.id.serversList) ?: return
        list.removeAllViews()
        val book = LuchPrefs.book
        val rows = book.rows(System.currentTimeMillis() / 1000)
        // Отмечен тот сервер, с которым пойдёт подключение: выбранный, а без выбора — первый.
        val active = book.active()?.identity
        view<View>(R.id.serversEmpty).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        for (row in rows) {
            when (row) {
                is ServerRow.Head -> layoutInflater.inflate(R.layout.luch_item_head, list, false).apply {
                    findViewById<TextView>(R.id.headText)!!.text = row.title
                    findViewById<TextView>(R.id.groupNote)!!.apply {
                        text = row.note
                        visibility = if (row.note.isEmpty()) View.GONE else View.VISIBLE
                    }
                }
                is ServerRow.Sub -> layoutInflater.inflate(R.layout.luch_item_sub, list, false).apply {
                    findViewById<TextView>(R.id.subName)!!.text = row.source.name
                    findViewById<TextView>(R.id.subCap)!!.text = row.caption
                    val share = row.source.info?.share()
                    findViewById<View>(R.id.subMeterBox)!!.visibility = if (share == null) View.GONE else View.VISIBLE
                    (findViewById<View>(R.id.subMeterFill)!!.layoutParams as LinearLayout.LayoutParams).weight = share ?: 0f
                    findViewById<View>(R.id.subRefresh)!!.setOnClickListener { fetchSource(row.source) }
                    findViewById<View>(R.id.subForget)!!.setOnClickListener { confirmForget(row.source) }
                }
                is ServerRow.Item -> layoutInflater.inflate(R.layout.luch_item_server, list, false).apply {
                    val entry = row.entry
                    findViewById<TextView>(R.id.serverName)!!.text = entry.name
                    findViewById<TextView>(R.id.serverCap)!!.text = entry.profile.displayAddress
                    findViewById<View>(R.id.serverMark)!!.visibility = if (entry.identity == active) View.VISIBLE else View.INVISIBLE
                    findViewById<TextView>(R.id.serverStar)!!.apply {
                        text = if (entry.favorite) "★" else "☆"
                        setOnClickListener {
                            LuchPrefs.book = LuchPrefs.book.withFavorite(entry.identity, !entry.favorite)
                            renderServers()
                        }
                    }
                    setOnClickListener {
                        LuchPrefs.book = LuchPrefs.book.withSelected(entry.identity)
                        renderServers()
                    }
                }
            }.let { list.addView(it) }
        }
    }

    private fun confirmForget(source: ServerSource) {
        AlertDialog.Builder(this)
            .setTitle("Забыть подписку?")
            .setMessage("${source.name}: её серверы уйдут из списка и из избранного.")
            .setPositiveButton("Забыть") { _, _ ->
                LuchPrefs.book = LuchPrefs.book.withoutSource(source.id)
                renderServers()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // ---- журнал ----

    /** Фильтр журнала: только предупреждения и ошибки. */
    private var logOnlyErrors = false

    private fun showLog() {
        showScreen(R.layout.luch_screen_log, R.id.navLog)
        view<View>(R.id.logFilterAll).setOnClickListener { logOnlyErrors = false; renderLog() }
        view<View>(R.id.logFilterBad).setOnClickListener { logOnlyErrors = true; renderLog() }
        view<View>(R.id.logCopy).setOnClickListener {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("Журнал Луча", LuchLog.asText(logOnlyErrors)))
            Toast.makeText(this, "Журнал скопирован", Toast.LENGTH_SHORT).show()
        }
        view<View>(R.id.logShare).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, "Журнал Луча")
                .putExtra(Intent.EXTRA_TEXT, LuchLog.asText(logOnlyErrors))
            startActivity(Intent.createChooser(send, "Поделиться журналом"))
        }
        view<View>(R.id.logClear).setOnClickListener { LuchLog.clear(); renderLog() }
        renderLog()
    }

    /** Строки журнала со временем; уровень виден по цвету. */
    private fun renderLog() {
        val text = findViewById<TextView>(R.id.logText) ?: return
        paintTab(view(R.id.logFilterAll), !logOnlyErrors)
        paintTab(view(R.id.logFilterBad), logOnlyErrors)
        val lines = LuchLog.snapshot().filter { !logOnlyErrors || it.level >= LogLevel.WARN }
        val out = SpannableStringBuilder()
        for (line in lines) {
            val start = out.length
            out.append(LuchLog.stamp(line)).append(' ').append(line.text).append('\n')
            val color = when (line.level) {
                LogLevel.ERROR -> R.color.error_red
                LogLevel.WARN -> R.color.luch_amber
                LogLevel.INFO -> R.color.luch_text
                LogLevel.DEBUG -> R.color.luch_muted
            }
            out.setSpan(ForegroundColorSpan(getColor(color)), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text.text = if (lines.isEmpty()) (if (logOnlyErrors) "Предупреждений и ошибок нет" else "Журнал пуст") else out
        view<ScrollView>(R.id.logScroll).post { findViewById<ScrollView>(R.id.logScroll)?.fullScroll(View.FOCUS_DOWN) }
    }

    // ---- настройки и обновления ----

    /** Последняя найденная новая версия, скачанный файл и состояние скачивания. */
    private var availableUpdate: UpdateInfo? = null
    private var stagedUpdate: StagedApk? = null
    @Volatile private var updateBusy = false
    @Volatile private var cancelDownload = false

    private fun showSettings() {
        showScreen(R.layout.luch_screen_settings, R.id.navSettings)
        for ((id, get, set) in listOf<Triple<Int, () -> Boolean, (Boolean) -> Unit>>(
            Triple(R.id.setReconnectSwitch, { LuchPrefs.autoReconnect }, { LuchPrefs.autoReconnect = it }),
            Triple(R.id.setQuicSwitch, { LuchPrefs.blockQuic }, { LuchPrefs.blockQuic = it }),
            Triple(R.id.setLogFileSwitch, { LuchPrefs.logToFile }, { LuchPrefs.logToFile = it }),
        )) {
            view<Switch>(id).apply {
                isChecked = get()
                setOnCheckedChangeListener { _, on -> set(on) }
            }
        }
        view<View>(R.id.setRowApps).setOnClickListener { showApps(::showSettings) }
        view<TextView>(R.id.setAppsCap).text = splitSummary()
        view<View>(R.id.setRowTheme).setOnClickListener {
            val modes = ThemeMode.values()
            LuchPrefs.themeMode = modes[(LuchPrefs.themeMode.ordinal + 1) % modes.size]
            recreate()
        }
        view<TextView>(R.id.setThemeCap).text = when (LuchPrefs.themeMode) {
            ThemeMode.SYSTEM -> "Как в системе"
            ThemeMode.LIGHT -> "Светлая"
            ThemeMode.DARK -> "Тёмная"
        }
        val (name, code) = appVersion()
        view<TextView>(R.id.setVersion).text = "$name ($code)"
        view<View>(R.id.setRowUpdate).setOnClickListener { onUpdateTapped() }
        renderUpdate()
    }

    private fun appVersion(): Pair<String, Long> {
        val info = packageManager.getPackageInfo(packageName, 0)
        return info.versionName.orEmpty() to info.longVersionCode
    }

    /** Одна строка ведёт по шагам: проверить → скачать (нажатие во время скачивания отменяет) → установить. */
    private fun onUpdateTapped() {
        val staged = stagedUpdate
        val available = availableUpdate
        when {
            updateBusy -> cancelDownload = true
            staged != null -> installUpdate(staged)
            available != null -> downloadUpdate(available)
            else -> updateWork("Проверяю обновления…") {
                val (name, code) = appVersion()
                val result = UpdateService.check(currentVersion = name, currentVersionCode = code)
                availableUpdate = result.info.takeIf { result.state == UpdateState.AVAILABLE }
                result.message
            }
        }
    }

    private fun downloadUpdate(info: UpdateInfo) {
        cancelDownload = false
        updateWork("Скачиваю…") {
            val result = UpdateService.download(
                this, info,
                onProgress = { percent -> main.post { findViewById<TextView>(R.id.setUpdateCap)?.text = "Скачано $percent%" } },
                cancelled = { cancelDownload },
            )
            stagedUpdate = result.staged
            if (result.staged == null) availableUpdate = null
            result.message
        }
    }

    private fun installUpdate(staged: StagedApk) {
        if (!UpdateService.canInstall(this)) {
            startActivity(UpdateService.installPermissionIntent(this))
            view<TextView>(R.id.setUpdateCap).text = "Разрешите Лучу устанавливать приложения и нажмите ещё раз."
            return
        }
        updateWork("Передаю файл установщику…") {
            UpdateService.install(this, staged.file) ?: "Установщик Android принял обновление — подтвердите установку."
        }
    }

    /** Работа с обновлением в отдельном потоке; её итог — текст под строкой обновления. */
    private fun updateWork(progress: String, work: () -> String) {
        updateBusy = true
        view<TextView>(R.id.setUpdateCap).text = progress
        renderUpdate()
        Thread({
            val message = try { work() } catch (e: Exception) { "Сбой: ${e.message ?: e.javaClass.simpleName}" }
            main.post {
                updateBusy = false
                findViewById<TextView>(R.id.setUpdateCap)?.text = message
                renderUpdate()
            }
        }, "luch-update").start()
    }

    private fun renderUpdate() {
        val title = findViewById<TextView>(R.id.setUpdateTitle) ?: return
        view<View>(R.id.setUpdateLoader).visibility = if (updateBusy) View.VISIBLE else View.GONE
        val staged = stagedUpdate
        val available = availableUpdate
        title.text = when {
            updateBusy -> if (available != null && staged == null) "Отменить скачивание" else "Подождите…"
            staged != null -> "Установить версию ${staged.info.version}"
            available != null -> "Скачать версию ${available.version} (${available.sizeText})"
            else -> "Проверить обновления"
        }
    }

    // ---- капча ----

    private fun showCaptcha(url: String) {
        view<View>(R.id.luchCaptcha).visibility = View.VISIBLE
        view<WebView>(R.id.luchCaptchaWeb).apply {
            @Suppress("SetJavaScriptEnabled")
            settings.javaScriptEnabled = true
            loadUrl(url)
        }
    }

    private fun hideCaptcha() {
        view<View>(R.id.luchCaptcha).visibility = View.GONE
    }

    // ---- приложения (раздельное туннелирование) ----

    /** Иконка приложения [pkg] из PackageManager; у удалённого — стандартная. */
    fun loadIcon(pkg: String, view: ImageView) {
        view.setImageDrawable(
            try {
                packageManager.getApplicationIcon(pkg)
            } catch (_: PackageManager.NameNotFoundException) {
                packageManager.defaultActivityIcon
            },
        )
    }

    /** Нажатие на приложение в строке [position]: пакет входит в список текущего режима или выходит из него. */
    fun onAppTapped(pkg: String, position: Int) {
        if (LuchPrefs.splitMode == SplitMode.OFF) {
            findViewById<TextView>(R.id.appsRefusal)?.apply {
                text = "Сейчас все приложения идут через туннель — сначала выберите режим выше."
                visibility = View.VISIBLE
            }
            return
        }
        val chosen = LuchPrefs.splitPackages
        LuchPrefs.splitPackages = if (pkg in chosen) chosen - pkg else chosen + pkg
        renderApps()
    }

    /** Установленное приложение в списке экрана приложений. */
    private class App(val pkg: String, val label: String)

    /** Список приложений: иконки и нажатия идут через переданные функции (LuchActivityLoadIcon, LuchActivityOnAppTapped). */
    private inner class AppsAdapter(
        private val icon: kotlin.jvm.functions.Function2<String, ImageView, Any?>,
        private val tap: kotlin.jvm.functions.Function2<String, Int, Any?>,
    ) : BaseAdapter() {
        var apps: List<App> = emptyList()

        override fun getCount() = apps.size
        override fun getItem(position: Int) = apps[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = convertView ?: layoutInflater.inflate(R.layout.luch_item_app, parent, false)
            val app = apps[position]
            icon.invoke(app.pkg, row.findViewById<ImageView>(R.id.appIcon)!!)
            row.findViewById<TextView>(R.id.appName)!!.text = app.label
            row.findViewById<TextView>(R.id.appPackage)!!.text = app.pkg
            row.findViewById<CheckBox>(R.id.appCheck)!!.isChecked =
                LuchPrefs.splitMode != SplitMode.OFF && app.pkg in LuchPrefs.splitPackages
            row.setOnClickListener { tap.invoke(app.pkg, position) }
            return row
        }
    }

    private var installedApps: List<App> = emptyList()
    private var appsAdapter: AppsAdapter? = null

    /** Экран приложений; «назад» возвращает на экран [back]. */
    private fun showApps(back: () -> Unit) {
        content.removeAllViews()
        layoutInflater.inflate(R.layout.luch_screen_apps, content, true)
        view<View>(R.id.backButton).setOnClickListener { back() }
        for ((id, mode) in listOf(
            R.id.appsModeOff to SplitMode.OFF, R.id.appsModeBypass to SplitMode.BYPASS, R.id.appsModeOnly to SplitMode.ONLY,
        )) {
            view<View>(id).apply {
                pressFeedback()
                setOnClickListener { LuchPrefs.splitMode = mode; renderApps() }
            }
        }
        view<EditText>(R.id.appsSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = renderApps()
        })
        view<View>(R.id.appsRuAdd).setOnClickListener {
            LuchPrefs.splitPackages = LuchPrefs.splitPackages + RuApps.missing(installedApps.map { it.pkg }, LuchPrefs.splitPackages)
            renderApps()
        }
        val adapter = AppsAdapter(LuchActivityLoadIcon(this), LuchActivityOnAppTapped(this))
        appsAdapter = adapter
        view<ListView>(R.id.appsList).adapter = adapter
        view<View>(R.id.appsLoader).visibility = View.VISIBLE
        Thread({
            val pm = packageManager
            val apps = pm.getInstalledApplications(0)
                .filter { it.packageName != packageName }
                .map { App(it.packageName, pm.getApplicationLabel(it).toString()) }
                .sortedBy { it.label.lowercase() }
            main.post {
                installedApps = apps
                findViewById<View>(R.id.appsLoader)?.visibility = View.GONE
                renderApps()
            }
        }, "luch-apps").start()
        renderApps()
    }

    private fun renderApps() {
        val search = findViewById<EditText>(R.id.appsSearch) ?: return
        val mode = LuchPrefs.splitMode
        for ((id, m) in listOf(R.id.appsModeOff to SplitMode.OFF, R.id.appsModeBypass to SplitMode.BYPASS, R.id.appsModeOnly to SplitMode.ONLY)) {
            paintTab(view(id), m == mode)
        }
        val chosen = LuchPrefs.splitPackages
        view<TextView>(R.id.appsRefusal).apply {
            val refused = mode == SplitMode.ONLY && chosen.isEmpty()
            text = "В режиме «только выбранные» не выбрано ни одного приложения — подключение не начнётся."
            visibility = if (refused) View.VISIBLE else View.GONE
        }
        // Российские приложения предлагаем пустить мимо туннеля.
        val ru = if (mode == SplitMode.BYPASS) RuApps.missing(installedApps.map { it.pkg }, chosen) else emptyList()
        view<View>(R.id.appsRu).visibility = if (ru.isEmpty()) View.GONE else View.VISIBLE
        view<TextView>(R.id.appsRuText).text = "Российские приложения, которым лучше идти мимо туннеля: ${ru.size}"
        val query = search.text.toString().trim()
        appsAdapter?.apply {
            apps = installedApps.filter { query.isEmpty() || it.label.contains(query, true) || it.pkg.contains(query, true) }
            notifyDataSetChanged()
        }
    }

    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    /** Текст из буфера обмена; пусто, если там ничего нет. */
    private fun clipboardText(): String {
        val clip = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        return clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
    }

    companion object {
        private const val REQ_VPN_CONSENT = 1
        private const val REQ_NOTIFICATIONS = 2
        private const val PING_EVERY_S = 5
    }
}

private fun View.pressFeedback(pressedScale: Float = 0.97f, haptic: Boolean = false) {
    setOnTouchListener { v, e ->
        if (!v.isClickable) return@setOnTouchListener false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (haptic) v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                v.animate().cancel()
                v.animate().scaleX(pressedScale).scaleY(pressedScale).alpha(0.72f)
                    .setDuration(90).setInterpolator(DecelerateInterpolator()).start()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                v.animate().cancel()
                v.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(190)
                    .setInterpolator(OvershootInterpolator(2.2f)).start()
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // runs.
        false
    }
}
