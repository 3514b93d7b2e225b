package ru.altavio.vpn.core

/** Ошибка разбора JSON или манифеста; сообщение показывается пользователю. */
class JsonError(message: String) : Exception(message)
