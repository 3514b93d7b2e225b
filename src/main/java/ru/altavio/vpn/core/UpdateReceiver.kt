/*
 * Handles the PackageInstaller result broadcast: it reads the status and optional message, logs
 * success, opens the confirmation screen the system attaches when user action is pending, and logs
 * failures with a readable reason plus the raw message.
 */
package ru.altavio.vpn.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Принимает итог установки от системы (PackageInstaller) — ок, запрос подтверждения или ошибка со статусом.
 */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Int.MIN_VALUE is the default when the extra is absent, so the first branch catches
        // broadcasts that carry no status.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)

        when (status) {
            Int.MIN_VALUE ->
                LuchLog.w("Установщик прислал ответ без состояния")
            PackageInstaller.STATUS_SUCCESS ->
                LuchLog.i("Обновление установлено")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The system's confirmation Intent arrives in EXTRA_INTENT; without it the install
                // cannot proceed, so the method logs and returns.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm == null) {
                    LuchLog.e("Установщик попросил подтверждение, но не приложил окно — установка не начнётся")
                    return
                }
                // broadcast-приёмник не может сам запускать окно — даём FLAG_ACTIVITY_NEW_TASK
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(confirm)
            }
            else -> {
                // Unlisted codes fall through explain to the bare number, e.g. status 42 logs
                // "Установка не удалась: 42".
                val why = explain(status)
                LuchLog.e("Установка не удалась: $why" +
                    if (!message.isNullOrBlank()) " ($message)" else "")
            }
        }
    }

    /**
     * Maps known failure codes to Russian texts; any other code becomes its decimal string.
     */
    private fun explain(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED ->
            "установку заблокировала система или защитное приложение"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "установка отменена"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "не хватило места на устройстве"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "сборка не подходит этому устройству"
        PackageInstaller.STATUS_FAILURE_CONFLICT ->
            "конфликт с уже установленным приложением — обычно это другая подпись: сборку с другим ключом поверх поставить нельзя"
        PackageInstaller.STATUS_FAILURE_INVALID -> "файл обновления испорчен"
        else -> "$status"
    }
}
