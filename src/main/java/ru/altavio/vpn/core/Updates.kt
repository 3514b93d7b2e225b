package ru.altavio.vpn.core

/**
 * Разбор и оценка манифеста обновления. Чистая логика — ни сети, ни файлов.
 */
object Updates {

    private const val MAX_PARTS = 4

    /** Допустимый размер APK. */
    private const val MIN_APK_BYTES = 1_000_000L
    private const val MAX_APK_BYTES = 400_000_000L

    /** Пределы для списка изменений. */
    private const val MAX_NOTES = 40
    private const val MAX_NOTE_LENGTH = 300

    /** Версия — от одной до [MAX_PARTS] частей, каждая из 1–6 цифр. */
    fun isValidVersion(text: String?): Boolean {
        if (text.isNullOrBlank()) return false

        val parts = text.trim().split('.')
        if (parts.isEmpty() || parts.size > MAX_PARTS) return false

        return parts.all { part ->
            part.isNotEmpty() && part.length <= 6 && part.all { it.isDigit() }
        }
    }

    /**
     * 1 — `a` новее `b`, -1 — старше, 0 — одно и то же. Части сравниваются как числа;
     * недостающие и нечисловые части считаются нулём.
     */
    fun compare(a: String, b: String): Int {
        val left = a.trim().split('.')
        val right = b.trim().split('.')

        repeat(maxOf(left.size, right.size)) { index ->
            val x = left.getOrNull(index)?.toLongOrNull() ?: 0L
            val y = right.getOrNull(index)?.toLongOrNull() ?: 0L

            if (x != y) return if (x > y) 1 else -1
        }
        return 0
    }

    fun parse(text: String): UpdateInfo {
        val json = JsonRead.parseObject(text)

        // notes необязательно, но если есть — только список строк.
        val notes = when (val raw = json["notes"]) {
            null -> emptyList()
            is List<*> -> raw.map { it as? String ?: throw JsonError("в «notes» ожидались строки") }
            else -> throw JsonError("поле «notes» должно быть списком строк")
        }

        return UpdateInfo(
            version = parseStr(json, "version") ?: throw JsonError("в манифесте нет поля «version»"),
            versionCode = parseNum(json, "versionCode") ?: throw JsonError("в манифесте нет поля «versionCode»"),
            url = parseStr(json, "url") ?: throw JsonError("в манифесте нет поля «url»"),
            sha256 = parseStr(json, "sha256") ?: throw JsonError("в манифесте нет поля «sha256»"),
            size = parseNum(json, "size") ?: throw JsonError("в манифесте нет поля «size»"),
            notes = notes,
            minVersion = parseStr(json, "minVersion"),
            released = parseStr(json, "released"),
        )
    }

    private fun parseStr(json: Map<String, Any?>, key: String): String? = when (val v = json[key]) {
        null -> null
        is String -> v
        else -> throw JsonError("$key» должно быть строкой")
    }

    private fun parseNum(json: Map<String, Any?>, key: String): Long? = when (val v = json[key]) {
        null -> null
        is Long -> v
        // Дробное число усекается до целого.
        is Double -> v.toLong()
        else -> throw JsonError("$key» должно быть числом")
    }

    // --- оценка --------------------------------------------------------------

    /** Проверить поля манифеста; возвращает текст ошибки или null, если всё в порядке. */
    fun validate(info: UpdateInfo): String? {
        if (!isValidVersion(info.version))
            return "В ответе сервера непонятная версия: «${info.version}"

        if (info.versionCode <= 0)
            return "В описании обновления неверный номер сборки: ${info.versionCode}."

        // По обычному http файл можно подменить по пути.
        if (!isHttps(info.url))
            return "Ссылка на файл обновления должна начинаться с https:// — по обычному http содержимое можно подменить по пути."

        // Без корректной контрольной суммы установка отменяется.
        if (info.sha256.length != 64 || !info.sha256.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' })
            return "В описании обновления нет контрольной суммы SHA-256 — установка отменена."

        if (info.size !in MIN_APK_BYTES..MAX_APK_BYTES)
            return "Подозрительный размер файла обновления: ${info.size}"

        if (info.notes.size > MAX_NOTES || info.notes.any { it.length > MAX_NOTE_LENGTH })
            return "Описание изменений в манифесте неправдоподобно длинное."

        if (info.minVersion != null && !isValidVersion(info.minVersion))
            return "В описании обновления непонятная минимальная версия: «${info.minVersion}"

        return null
    }

    /**
     * Решение после разбора ответа сервера: что делать с обновлением.
     */
    fun decide(info: UpdateInfo, currentVersion: String, currentVersionCode: Long): UpdateResult {
        // Сначала проверить поля манифеста.
        validate(info)?.let { return UpdateResult(UpdateState.FAILED, null, it) }

        if (compare(info.version, currentVersion) <= 0)
            return UpdateResult(
                UpdateState.UP_TO_DATE,
                info,
                "Установлена последняя версия ($currentVersion).",
            )

        // Android не установит сборку с versionCode не выше текущего.
        if (info.versionCode <= currentVersionCode)
            return UpdateResult(
                UpdateState.FAILED,
                info,
                "Сервер предлагает версию ${info.version}, но её номер сборки (${info.versionCode}) " +
                    "не выше установленного ($currentVersionCode) — Android такую не поставит. Это ошибка в манифесте на сервере.",
            )

        // Со слишком старой версии напрямую обновиться нельзя.
        info.minVersion?.let { floor ->
            if (compare(currentVersion, floor) < 0)
                return UpdateResult(
                    UpdateState.FAILED,
                    info,
                    "Версия ${info.version} не ставится поверх $currentVersion напрямую. " +
                        "Нужна промежуточная версия не ниже $floor — скачайте её вручную.",
                )
        }

        return UpdateResult(
            UpdateState.AVAILABLE,
            info,
            "Доступна версия ${info.version}. Установлена $currentVersion.",
        )
    }

    /** Ссылка непустая и начинается с https:// (без учёта регистра). */
    fun isHttps(url: String?): Boolean =
        !url.isNullOrBlank() && url.trim().startsWith("https://", ignoreCase = true)
}
