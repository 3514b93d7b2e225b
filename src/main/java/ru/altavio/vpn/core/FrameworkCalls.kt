/*
 * Static one-line wrappers around Android framework calls for notifications, quick-settings tiles,
 * service starts and view render effects. Each one forwards its arguments unchanged and returns
 * the framework's result. Because of @JvmStatic, callers reach them as plain static methods. They
 * perform no checks of their own, so the caller must ensure the running Android version has each
 * API, since NotificationChannel, RenderEffect and some TileService calls exist only on newer
 * releases.
 */
package ru.altavio.vpn.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.RenderEffect
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

import bypass.whitelist.tunnel.VpnTileService
import bypass.whitelist.ui.HeroRingOuterView

object FrameworkCalls {
    @JvmStatic
    fun newNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun startForegroundService(service: LuchTileService, intent: Intent): ComponentName? {
        // Returns the component of the service that was started, or null when no matching service
        // exists.
        return service.startForegroundService(intent)
    }

    @JvmStatic
    fun getVpnQsTile(service: VpnTileService): Tile? {
        return service.qsTile
    }

    @JvmStatic
    fun getLuchQsTile(service: LuchTileService): Tile? {
        return service.qsTile
    }

    /**
     * Asks the system to bind the named TileService so it can refresh its tile state.
     */
    @JvmStatic
    fun requestListeningState(context: Context, name: ComponentName) {
        TileService.requestListeningState(context, name)
    }

    @JvmStatic
    fun unlockAndRun(service: VpnTileService, runnable: Runnable) {
        service.unlockAndRun(runnable)
    }

    @JvmStatic
    fun setRenderEffect(view: HeroRingOuterView, effect: RenderEffect?) {
        view.setRenderEffect(effect)
    }

    @JvmStatic
    fun startActivityAndCollapsePending(service: LuchTileService, intent: PendingIntent) {
        service.startActivityAndCollapse(intent)
    }

    /**
     * The Intent overload is deprecated on newer Android releases, where the PendingIntent variant
     * above replaces it.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun startActivityAndCollapseIntent(service: LuchTileService, intent: Intent) {
        service.startActivityAndCollapse(intent)
    }

    @JvmStatic
    fun isLocked(service: VpnTileService): Boolean {
        return service.isLocked
    }

    @JvmStatic
    fun startService(service: LuchTileService, intent: Intent): ComponentName? {
        return service.startService(intent)
    }
}
