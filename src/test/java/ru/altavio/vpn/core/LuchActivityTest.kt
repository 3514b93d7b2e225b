/*
 * Checks the home screen on a first launch with no servers, and that notification permission is
 * requested on the first launch only.
 */
package ru.altavio.vpn.core

import android.Manifest
import bypass.whitelist.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LuchActivityTest : LuchTestBase() {

    @Test
    fun opensOnHomeAndAsksForNotificationsOnce() {
        val first = launch().get()
        assertEquals("Отключено", first.text(R.id.homeHeadline))
        assertEquals("Подключить", first.text(R.id.homeKnob))
        assertEquals("Серверов нет — добавьте ссылку", first.text(R.id.homeServerCap))
        // Robolectric records the last permission request, and it holds just POST_NOTIFICATIONS.
        assertArrayEquals(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(first).lastRequestedPermission.requestedPermissions,
        )
        assertTrue(LuchPrefs.notificationsAsked)

        val second = launch().get()
        // Once notificationsAsked is set, a second launch makes no permission request.
        assertNull(shadowOf(second).lastRequestedPermission)
    }
}
