package ru.altavio.vpn.core

/** Outcome of applying split tunneling: whether to connect, and which selected packages were
 *  skipped because they are not installed. */
data class SplitResult(
    /** Error message = don't connect. null = configuration consistent, connect. */
    val refusal: String?,
    /** Selected packages (other than our own) that are NOT installed on the phone; they are not
     *  added to the builder. */
    val dropped: List<String> = emptyList(),
)
