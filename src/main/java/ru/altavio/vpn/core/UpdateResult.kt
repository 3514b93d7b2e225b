/*
 * Pairs an UpdateState with an optional UpdateInfo and a required message.
 */
package ru.altavio.vpn.core

data class UpdateResult(
    val state: UpdateState,
    val info: UpdateInfo? = null,
    /** Человекочитаемое сообщение. */
    val message: String,
)
