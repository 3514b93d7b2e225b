/*
 * Holds one available update's version, code, download URL, checksum and size, with optional
 * notes; notesText falls back to a fixed message when notes are empty.
 */
package ru.altavio.vpn.core

/** Описание доступного обновления. */
data class UpdateInfo(
    val version: String,
    val versionCode: Long,
    val url: String,
    val sha256: String,
    val size: Long,
    val notes: List<String> = emptyList(),
    val minVersion: String? = null,
    val released: String? = null,
) {
    /** Список изменений одной строкой. */
    val notesText: String
        get() = if (notes.isEmpty()) "Описание изменений не указано."
        else notes.joinToString("\n")

    val sizeText: String get() = Fmt.bytes(size)
}
