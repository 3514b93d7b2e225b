package ru.altavio.vpn.core

/** Готовый конфиг ядра: JSON-текст и предупреждения, собранные при сборке. */
data class BuiltConfig(val json: String, val warnings: List<String>)
