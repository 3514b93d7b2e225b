package ru.altavio.vpn.core

/**
 * Lists three theme modes, and declaration order fixes their ordinals from 0 to 2.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
