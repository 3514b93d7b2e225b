/*
 * Quick Settings tile that switches the VPN service on and off. A tap stops a running or starting
 * LuchVpnService; otherwise it checks the saved settings and VPN consent, then either starts the
 * service or opens LuchActivity and collapses the shade. The tile's look is drawn from the
 * service's static state whenever the tile is added or the system starts listening. Other code
 * calls refresh to ask the system to rebind the tile and redraw it. LuchPrefs.init runs before any
 * preference is read, which is why onStartListening and onClick call it first.
 */
package ru.altavio.vpn.core

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log

/**
 * Плитка в шторке Быстрых настроек.
 *
 * Одно нажатие — включить/выключить Луч. Если подключиться сразу нельзя
 * (нет ключа или согласия на VPN), плитка открывает приложение.
 */
class LuchTileService : TileService() {

    override fun onTileAdded() {
        super.onTileAdded()
        draw()
    }

    override fun onStartListening() {
        super.onStartListening()
        LuchPrefs.init(this)
        draw()
    }

    override fun onClick() {
        super.onClick()
        LuchPrefs.init(this)

        // Starting counts as on, so a second tap while a connection is still being made cancels it
        // instead of launching the service twice.
        if (LuchVpnService.isActive() || LuchVpnService.isStarting()) {
            if (!LuchVpnService.stopNow()) Log.w(TAG, "останавливать нечего: службы нет")
            // The tile is painted off directly, without re-reading isActive or isStarting through
            // draw().
            drawOff()
            return
        }

        // Службе нужны и настройки для подключения, и уже выданное согласие на VPN.
        // Нет чего-то из этого → поднимаем приложение.
        if (!readyToConnect() || VpnService.prepare(this) != null) {
            // VpnService.prepare returns a consent Intent while the user has not yet approved this
            // app as a VPN, so in that case the app is opened instead of starting the service.
            openApp()
            return
        }
        if (!start()) {
            // Служба не запустилась — открываем приложение.
            openApp()
            return
        }
        // Reached only after the start call did not throw; the "connecting" label stays until the
        // next draw replaces it with the fixed label and a subtitle.
        qsTile?.apply {
            state = Tile.STATE_ACTIVE
            label = "Подключение…"
            updateTile()
        }
    }

    /** Можно подключаться прямо сейчас или надо открыть приложение. */
    private fun readyToConnect(): Boolean = when (LuchPrefs.mode) {
        // В режиме WHITELIST нужна разбираемая ссылка на звонок.
        LuchMode.WHITELIST -> CallLinks.parse(LuchPrefs.callLink) != null
        else -> !LuchPrefs.book.isEmpty &&
            !(LuchPrefs.splitMode == SplitMode.ONLY && LuchPrefs.splitPackages.isEmpty())
    }

    /** false — служба не поднялась. */
    private fun start(): Boolean {
        // start returns false only when the start call itself throws; a false result makes onClick
        // fall back to opening the app.
        val intent = Intent(this, LuchVpnService::class.java)
            .setAction(LuchVpnService.ACTION_START)
        try {
            // From API 26 the foreground variant is used, and Android requires a service started
            // this way to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent)
            else startService(intent)
        } catch (e: Exception) {
            // Запуск службы из шторки может быть запрещён системой — не роняем плитку.
            Log.w(TAG, "служба не запустилась из шторки: ${e.javaClass.simpleName}: ${e.message}")
            LuchLog.w("Из шторки подключиться не удалось — открываю приложение.")
            return false
        }
        return true
    }

    /** Поднять приложение. */
    private fun openApp() {
        val launch = Intent(this, LuchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 and FLAG_UPDATE_CURRENT make repeated taps reuse one PendingIntent for
        // the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // На Android 14+ startActivityAndCollapse принимает PendingIntent.
            val pending = PendingIntent.getActivity(
                this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            startActivityAndCollapse(pending)
        } else {
            @Suppress("DEPRECATION")
            startActivityAndCollapse(launch)
        }
    }

    /**
     * "on" includes the starting phase; when connected, the subtitle is the service's
     * activeRemarks, or a generic text when that is null.
     */
    private fun draw() = paint(
        on = LuchVpnService.isActive() || LuchVpnService.isStarting(),
        remarks = when {
            LuchVpnService.isActive() -> LuchVpnService.activeRemarks ?: "подключено"
            LuchVpnService.isStarting() -> "подключение…"
            else -> "отключено"
        },
    )

    private fun drawOff() = paint(on = false, remarks = "отключено")

    /**
     * qsTile can be null, and then nothing is drawn; the label is always the same, so only the
     * state and the subtitle show the connection.
     */
    private fun paint(on: Boolean, remarks: String) {
        val tile = qsTile ?: return
        tile.state = if (on) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = "Луч"
        // The subtitle exists only from API 29, so older devices show nothing but the active or
        // inactive state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = remarks
        tile.updateTile()
    }

    companion object {
        private const val TAG = "LuchTile"

        /** Попросить систему обновить плитку извне (например, при смене состояния службы). */
        fun refresh(context: Context) {
            // requestListeningState exists from API 24, and its exceptions are swallowed, so
            // callers never fail because of a refresh.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    TileService.requestListeningState(context, ComponentName(context, LuchTileService::class.java))
                } catch (e: Exception) {
                }
            }
        }
    }
}
