/*
 * Severity levels in declared order, DEBUG lowest and ERROR highest.
 */
package ru.altavio.vpn.core

enum class LogLevel { DEBUG, INFO, WARN, ERROR }
