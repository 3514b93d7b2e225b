/*
 * The app's start and its screens. LuchActivity prepares the settings and the log, asks for the
 * notification permission once, and shows Home: the mode tabs (VPN / whitelist), the power knob
 * that starts LuchVpnService after the system's VPN consent or stops it, the status that follows
 * the service's onState and onBusy, and in whitelist mode the call link and the video switch. The
 * service's listeners are called on its own threads, so each one posts to the main looper. The
 * captcha overlay opens on onCaptcha and closes on onCaptchaDone.
 *
 * pressFeedback adds press feedback to a view: on touch down it shrinks to pressedScale and dims
 * to 0.72 alpha over 90 ms, with an optional haptic tick, and on release or cancel it springs back
 * with an overshoot over 190 ms.
 */
package ru.altavio.vpn.core

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import bypass.whitelist.R

class LuchActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    private lateinit var content: FrameLayout

    /** Когда пользователь последний раз нажал «подключить»: ошибки после этого показываются на главной. */
    private var connectPressedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LuchPrefs.init(this)
        LuchLog.attach(this)
        setContentView(R.layout.luch_activity)
        content = view(R.id.luchContent)
        view<View>(R.id.navHome).apply {
            pressFeedback()
            setOnClickListener { showHome() }
        }
        view<View>(R.id.luchCaptchaClose).setOnClickListener { hideCaptcha() }
        showHome()
        askNotificationsOnce()
    }

    override fun onResume() {
        super.onResume()
        // Слушатели сервиса зовутся из его потоков — всё, что трогает экран, идёт через main.
        LuchVpnService.onState = { main.post { renderStatus() } }
        LuchVpnService.onBusy = { main.post { renderStatus() } }
        LuchVpnService.onCaptcha = { url -> main.post { showCaptcha(url) } }
        LuchVpnService.onCaptchaDone = { main.post { hideCaptcha() } }
        LuchVpnService.captchaUrl?.let { showCaptcha(it) } ?: hideCaptcha()
        renderHome()
    }

    override fun onPause() {
        LuchVpnService.onState = null
        LuchVpnService.onBusy = null
        LuchVpnService.onCaptcha = null
        LuchVpnService.onCaptchaDone = null
        super.onPause()
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQ_VPN_CONSENT && resultCode == RESULT_OK) startTunnel()
    }

    /** Разрешение на уведомления спрашиваем один раз за всё время. */
    private fun askNotificationsOnce() {
        if (LuchPrefs.notificationsAsked || Build.VERSION.SDK_INT < 33) return
        LuchPrefs.notificationsAsked = true
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }
    }

    // ---- главная ----

    private fun showHome() {
        content.removeAllViews()
        layoutInflater.inflate(R.layout.luch_screen_home, content, true)
        view<View>(R.id.homeTabVpn).apply {
            pressFeedback()
            setOnClickListener { LuchPrefs.mode = LuchMode.VPN; renderHome() }
        }
        view<View>(R.id.homeTabWl).apply {
            pressFeedback()
            setOnClickListener { LuchPrefs.mode = LuchMode.WHITELIST; renderHome() }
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
                val clip = (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this@LuchActivity)
                if (text.isNullOrBlank()) {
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
        view<TextView>(R.id.homeAppsCap).text = when (LuchPrefs.splitMode) {
            SplitMode.OFF -> "Все приложения через туннель"
            SplitMode.BYPASS -> "Кроме выбранных: ${LuchPrefs.splitPackages.size}"
            SplitMode.ONLY -> "Только выбранные: ${LuchPrefs.splitPackages.size}"
        }
        renderCallHint()
        renderStatus()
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
        val chosen = LuchPrefs.splitPackages
        LuchPrefs.splitPackages = if (pkg in chosen) chosen - pkg else chosen + pkg
        renderHome()
    }

    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    companion object {
        private const val REQ_VPN_CONSENT = 1
        private const val REQ_NOTIFICATIONS = 2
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
