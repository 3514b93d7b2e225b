/*
 * The host's part of a quick-settings tile under Robolectric (registered in robolectric.properties):
 * the system UI that runs a tile's PendingIntent and collapses the shade. Main code never uses it.
 */
package ru.altavio.vpn.core

import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@Implements(TileService::class)
class ShadowQsTile : ShadowTileService() {
    @Implementation
    fun startActivityAndCollapse(pending: PendingIntent) = pending.send()
}
