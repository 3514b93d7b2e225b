/*
 * Holds the profiles that were produced together with error messages collected alongside them.
 */
package ru.altavio.vpn.core

data class ParseResult(
    val profiles: List<Profile>,
    val errors: List<String>
)
