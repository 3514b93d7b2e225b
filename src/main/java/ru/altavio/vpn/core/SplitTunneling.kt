/*
 * Configures which apps a VpnService.Builder routes through the tunnel for a SplitMode and reports
 * whether connecting makes sense. PackageManager lookups split the selected packages into
 * installed and missing ones. Only the installed ones reach the builder, and the missing ones come
 * back as dropped.
 */
package ru.altavio.vpn.core

import android.content.pm.PackageManager
import android.net.VpnService

/** Настройка раздельного туннелирования на [VpnService.Builder].
 *
 *  Свой пакет из выбранных всегда отбрасывается. Выборка, в которой нет ни одного
 *  установленного приложения, в режиме «только выбранные» приводит к отказу подключаться.
 */
object SplitTunneling {
    /** @return результат: причина, по которой соединение лучше не поднимать (или null),
     *  и список неустановленных выбранных пакетов. */
    fun apply(builder: VpnService.Builder, pm: PackageManager, ownPackage: String,
              mode: SplitMode, selected: Set<String>): SplitResult {
        // The own package is filtered out of both lists, so it is never reported as dropped and
        // never allow-listed.
        val installed = selected.filter { it != ownPackage && isInstalled(pm, it) }
        val missing = selected.filter { it != ownPackage && !isInstalled(pm, it) }
        when (mode) {
            // disallow(own): everything goes through the tunnel except our own app.
            SplitMode.OFF -> builder.addDisallowedApplication(ownPackage)
            // disallow(own + chosen): everything goes through the tunnel EXCEPT the chosen and our own.
            SplitMode.BYPASS -> {
                builder.addDisallowedApplication(ownPackage)
                installed.forEach { builder.addDisallowedApplication(it) }
            }
            // allow(chosen): ONLY the chosen ones go through the tunnel. If NONE is installed,
            // refuse instead of connecting with an empty allow-list.
            SplitMode.ONLY -> {
                // An empty selection gets the "nothing chosen" message. Otherwise the message
                // lists every selected package, and no allowed app is added.
                if (installed.isEmpty()) {
                    val refusal = if (selected.isEmpty())
                        "В режиме «только выбранные» не выбрано ни одного приложения."
                    else
                        "Все выбранные приложения удалены с телефона: ${selected.joinToString(", ")}."
                    return SplitResult(refusal, missing)
                }
                installed.forEach { builder.addAllowedApplication(it) }
            }
        }
        return SplitResult(refusal = null, dropped = missing)
    }

    /**
     * A package counts as missing when the lookup throws NameNotFoundException.
     */
    private fun isInstalled(pm: PackageManager, pkg: String): Boolean = try {
        pm.getApplicationInfo(pkg, 0); true
    } catch (e: PackageManager.NameNotFoundException) { false }
}
