package ru.altavio.vpn.core

/** Итог скачивания обновления: проверенный файл (или null) и сообщение для пользователя. */
data class DownloadResult(val staged: StagedApk?, val message: String)
