package ru.altavio.vpn.core

/** Итог проверки обновлений. */
enum class UpdateState {
    UP_TO_DATE,
    AVAILABLE,
    FAILED,
}
