/*
 * Holds the provider's traffic and expiry numbers and derives a usage share, whole days left and a
 * short UI line from them; describe calls daysLeft, so both treat a zero or negative expiry as
 * unknown.
 */
package ru.altavio.vpn.core

/** Расход и срок из заголовка `subscription-userinfo` провайдера. Поля необязательны. */
data class SubInfo(
    val upload: Long?,
    val download: Long?,
    val total: Long?,
    val expireEpochSeconds: Long?,
) {
    /**
     * A missing upload or download counts as zero, so used is never null.
     */
    val used: Long get() = (upload ?: 0) + (download ?: 0)

    /** Доля использованного трафика 0..1, или null если квоты нет. */
    fun share(): Float? {
        // A missing, zero or negative total means there is no quota, which also prevents division
        // by zero.
        val t = total?.takeIf { it > 0 } ?: return null
        return (used.toFloat() / t.toFloat()).coerceIn(0f, 1f)
    }

    /** Дней до конца подписки; отрицательное — уже истекла. null если дата неизвестна. */
    fun daysLeft(nowSeconds: Long): Long? {
        val e = expireEpochSeconds?.takeIf { it > 0 } ?: return null
        // Rounds down, so 129600 seconds remaining gives 1 day and an hour past expiry gives -1.
        return Math.floorDiv(e - nowSeconds, 86400L)
    }

    /** Короткая строка для UI: «трафик: … из … · осталось …». */
    fun describe(nowSeconds: Long): String = buildList {
        val t = total?.takeIf { it > 0 }
        if (t != null) {
            add("трафик: ${Fmt.bytes(used)} из ${Fmt.bytes(t)}")
        } else if (used > 0) {
            add("трафик: ${Fmt.bytes(used)}")
        }
        val d = daysLeft(nowSeconds)
        if (d != null) add(if (d < 0) "срок истёк" else "осталось ${Fmt.days(d)}")
    }.joinToString(" · ")
}
