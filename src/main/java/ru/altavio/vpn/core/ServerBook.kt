/*
 * Holds server sources, favourite identities and the selected identity as one immutable value, and
 * turns them into flat entries and display rows for the servers tab. Every mutation returns a new
 * book through copy(), so callers must keep the returned value. Favourites and selection are
 * stored as identity strings, not references, so they still apply after a source's body is
 * replaced. entries() resolves the selection once and flags each profile, rows() groups those
 * entries, toJson and parse store the same fields, and migrate builds a one-source book from older
 * settings.
 */
package ru.altavio.vpn.core

/** Источники серверов, избранное и выбранный сервер. */
data class ServerBook(
    val sources: List<ServerSource> = emptyList(),
    val favorites: Set<String> = emptySet(),   // identity
    val selected: String = "",                 // identity
) {

    /** Все серверы подряд, с признаками источника и флагами. */
    fun entries(): List<ServerEntry> {
        // Resolved once so every profile is compared against the same value; a selection whose
        // exact identity has vanished can still mark a profile with the same endpoint.
        val resolvedSelected = resolveSelected()
        return sources.flatMap { src ->
            src.profiles().map { p ->
                ServerEntry(
                    profile = p,
                    source = src,
                    favorite = ServerId.identity(p) in favorites,
                    active = resolvedSelected.isNotBlank() && ServerId.identity(p) == resolvedSelected,
                )
            }
        }
    }

    /** Выбранный identity, а если такого нет — identity первого сервера с тем же адресом. */
    private fun resolveSelected(): String {
        // Cases are checked in order: nothing chosen gives "", an identity still present is kept,
        // otherwise the text of selected before its first '|' is matched against each profile's
        // endpoint and the first match's identity is used; no match gives "". For example,
        // selected "a|x" with no such identity picks the first profile whose endpoint is "a".
        return when {
            selected.isBlank() -> ""
            sources.flatMap { it.profiles() }.any { ServerId.identity(it) == selected } -> selected
            else -> sources.flatMap { it.profiles() }
                .firstOrNull { ServerId.endpoint(it) == selected.substringBefore('|') }
                ?.let { ServerId.identity(it) }
                .orEmpty()
        }
    }

    /** Выбранный сервер, а если его нет — первый. */
    fun active(): ServerEntry? =
        entries().let { all -> all.firstOrNull { it.active } ?: all.firstOrNull() }

    /**
     * Counts sources, not servers: a book with one source whose body yields no profiles is not
     * empty.
     */
    val isEmpty: Boolean get() = sources.isEmpty()

    /**
     * True only when the selection resolves, exactly or by endpoint; when active() falls back to
     * the first entry this still returns false.
     */
    fun selectedExists(): Boolean = selected.isNotBlank() && resolveSelected().isNotBlank()

    /**
     * Строки вкладки серверов: сначала избранное, затем группы по источникам.
     * Подписка выводится строкой [ServerRow.Sub] с подписью, ручной источник — заголовком,
     * если над ним уже что-то есть.
     */
    fun rows(nowSeconds: Long): List<ServerRow> {
        val out = mutableListOf<ServerRow>()
        val all = entries()

        // Favourites are listed here and filtered out of their own groups below, so each entry
        // appears once.
        val favorites = all.filter { it.favorite }
        if (favorites.isNotEmpty()) {
            out += ServerRow.Head(
                "Избранное",
                "Здесь они вместо своей группы, а не вдобавок к ней",
            )
            favorites.forEach { out += ServerRow.Item(it) }
        }

        // Sources keep list order. A subscription always gets a Sub row, even with no servers,
        // while a manual source gets a Head only when rows already precede it, so a leading manual
        // source shows its servers without a header.
        sources.forEach { src ->
            val own = all.filter { it.source.id == src.id }
            val rest = own.filterNot { it.favorite }
            if (src.isSubscription()) {
                // The total counts all of the source's servers, including the pinned ones listed
                // above. For example, 10 servers with 3 favourites gives "серверов: 10 · в
                // избранном: 3".
                out += ServerRow.Sub(src, caption(src, own.size, own.size - rest.size, nowSeconds))
            } else if (out.isNotEmpty()) {
                out += ServerRow.Head(src.name)
            }
            rest.forEach { out += ServerRow.Item(it) }
        }
        return out
    }

    /**
     * Parts are joined with " · "; the pinned part appears only when above zero, and the info part
     * only when describe returns non-blank text.
     */
    private fun caption(
        src: ServerSource,
        total: Int,
        pinned: Int,
        nowSeconds: Long,
    ): String = buildList {
        add("серверов: $total")
        if (pinned > 0) add("в избранном: $pinned")
        src.info?.describe(nowSeconds)?.takeIf { it.isNotBlank() }?.let { add(it) }
    }.joinToString(" · ")

    // ───────────────────────── мутации ─────────────────────────

    fun withSelected(identity: String): ServerBook = copy(selected = identity)

    /**
     * Set arithmetic makes both directions idempotent: adding a present identity or removing an
     * absent one leaves favorites equal.
     */
    fun withFavorite(identity: String, on: Boolean): ServerBook =
        copy(favorites = if (on) favorites + identity else favorites - identity)

    /**
     * Источник без адреса заменяет первый ручной, с адресом — подписку с тем же адресом
     * (без учёта регистра), сохраняя её id. Иначе источник добавляется в конец.
     */
    fun withSource(source: ServerSource): ServerBook {
        val idx = if (source.url.isBlank()) {
            sources.indexOfFirst { !it.isSubscription() }
        } else {
            sources.indexOfFirst { it.url.equals(source.url, ignoreCase = true) }
        }
        val next = if (idx >= 0) {
            // Only the id of the replaced source is kept; url, body, info and fetchedAt all come
            // from the new source.
            sources.toMutableList().apply { set(idx, source.copy(id = sources[idx].id)) }
        } else {
            sources + source
        }
        return copy(sources = next)
    }

    /**
     * Добавляет вставленные ссылки в первый ручной источник или создаёт новый в конце списка.
     * Возвращает новую книгу и число добавленных серверов.
     */
    fun withPastedLinks(text: String, nowMillis: Long): Pair<ServerBook, Int> {
        val incoming = LinkParser.parseMany(text).profiles
        // Returns this same book with 0 when the paste yields no profiles.
        if (incoming.isEmpty()) return this to 0

        val manualIndex = sources.indexOfFirst { !it.isSubscription() }
        // Keyed by identity and insertion-ordered, so existing servers keep their place, new ones
        // follow in paste order, and duplicates collapse.
        val merged = linkedMapOf<String, String>()
        if (manualIndex >= 0) {
            sources[manualIndex].profiles().forEach { profile ->
                merged[ServerId.identity(profile)] = profile.rawLink
            }
        }

        var added = 0
        incoming.forEach { profile ->
            val id = ServerId.identity(profile)
            // Counts only identities not seen before. For example, a manual source holding A and a
            // paste of A, B, B gives added = 1 and a body of A then B.
            if (!merged.containsKey(id)) added += 1
            // Уже известный сервер получает ссылку из вставки.
            merged[id] = profile.rawLink
        }
        // The body is rebuilt from raw links, one per line; lines of the old body that produced no
        // profile are not carried over.
        val body = merged.values.joinToString("\n")
        val nextSources = sources.toMutableList()
        if (manualIndex >= 0) {
            nextSources[manualIndex] = nextSources[manualIndex].copy(body = body)
        } else {
            // The new manual source has no url and an id from newId with salt 0.
            nextSources.add(ServerSource(
                id = newId(nowMillis),
                body = body,
            ))
        }
        return copy(sources = nextSources) to added
    }

    /** Сохранить новое тело источника и его телеметрию. */
    fun withBody(sourceId: String, body: String, info: SubInfo?, fetchedAt: Long): ServerBook {
        val idx = sources.indexOfFirst { it.id == sourceId }
        // An unknown id returns this book unchanged.
        if (idx < 0) return this
        val next = sources.toMutableList().apply {
            set(idx, get(idx).copy(body = body, info = info, fetchedAt = fetchedAt))
        }
        return copy(sources = next)
    }

    /** Удалить источник; его серверы уходят и из избранного, и из выбора. */
    fun withoutSource(sourceId: String): ServerBook {
        val removed = sources.find { it.id == sourceId } ?: return this
        // Uses the removed source's current profiles; an identity also present in another source
        // is still dropped from favourites.
        val identities = removed.profiles().map { ServerId.identity(it) }.toSet()
        return copy(
            sources = sources.filterNot { it.id == sourceId },
            favorites = favorites - identities,
            selected = if (selected in identities) "" else selected,
        )
    }

    // ───────────────────────── сериализация ─────────────────────────

    fun toJson(): String = JsonObj().apply {
        set("sources", JsonArr().apply {
            sources.forEach { s ->
                add(JsonObj().apply {
                    set("id", s.id)
                    // A blank url and a zero fetchedAt are omitted and read back by parse as ""
                    // and 0.
                    if (s.url.isNotBlank()) set("url", s.url)
                    set("body", s.body)
                    if (s.fetchedAt > 0) set("at", s.fetchedAt)
                    s.info?.let { i ->
                        val infoObj = JsonObj().apply {
                            i.upload?.let { set("up", it) }
                            i.download?.let { set("down", it) }
                            i.total?.let { set("total", it) }
                            i.expireEpochSeconds?.let { set("expire", it) }
                        }
                        // An info whose fields are all null is not written, so it reloads as null.
                        if (!infoObj.isEmpty()) set("info", infoObj)
                    }
                })
            }
        })
        set("favorites", JsonArr().apply { favorites.sorted().forEach { add(it) } })
        if (selected.isNotBlank()) set("selected", selected)
    }.toString()

    companion object {

        /** Разбор сохранённого JSON: битые записи отбрасываются, нечитаемый JSON даёт пустую книгу. */
        fun parse(json: String): ServerBook {
            // Blank text and JsonError both give an empty book.
            if (json.isBlank()) return ServerBook()
            val root = try {
                JsonRead.parseObject(json)
            } catch (e: JsonError) {
                return ServerBook()
            }

            // An entry is dropped only when it is not an object or lacks a string id; a missing
            // url or body becomes "".
            val srcs = (root["sources"] as? List<*>).orEmpty().mapNotNull { item ->
                val o = item as? Map<*, *> ?: return@mapNotNull null
                val id = o["id"] as? String ?: return@mapNotNull null
                val infoObj = o["info"] as? Map<*, *>
                // Any info object yields a SubInfo, even if all its fields are null.
                val info = infoObj?.let {
                    SubInfo(
                        upload = num(it["up"]),
                        download = num(it["down"]),
                        total = num(it["total"]),
                        expireEpochSeconds = num(it["expire"]),
                    )
                }
                ServerSource(
                    id = id,
                    url = o["url"] as? String ?: "",
                    body = o["body"] as? String ?: "",
                    info = info,
                    fetchedAt = num(o["at"]) ?: 0L,
                )
            }
            // Non-string favourite entries are skipped.
            val favs = (root["favorites"] as? List<*>).orEmpty().filterIsInstance<String>().toSet()
            val sel = root["selected"] as? String ?: ""
            return ServerBook(srcs, favs, sel)
        }

        // Double is truncated toward zero, so 1.9 becomes 1; strings and other types give null.
        private fun num(value: Any?): Long? = when (value) {
            is Long -> value; is Int -> value.toLong(); is Double -> value.toLong(); else -> null
        }

        /**
         * Перевод старой настройки (одна ссылка или подписка плюс индекс выбранного сервера)
         * в книгу. Индекс выбора переводится в identity.
         */
        fun migrate(
            link: String,
            body: String,
            selectedIndex: Int,
            info: SubInfo?,
            fetchedAt: Long,
        ): ServerBook {
            val trimmed = link.trim()
            if (trimmed.isBlank()) return ServerBook()
            // A URL-like link becomes a subscription source keeping its fetched body, info and
            // time; otherwise the link text becomes the body of a manual source and the telemetry
            // is dropped.
            val looksLikeUrl = Subscription.looksLikeUrl(trimmed)
            val source = ServerSource(
                id = "migrated",
                url = if (looksLikeUrl) trimmed else "",
                body = if (looksLikeUrl) body else trimmed,
                info = if (looksLikeUrl) info else null,
                fetchedAt = if (looksLikeUrl) fetchedAt else 0,
            )
            // The old index is applied to the new source's profiles; a negative or out-of-range
            // index leaves nothing selected.
            val selected = source.profiles().getOrNull(selectedIndex)?.let { ServerId.identity(it) }.orEmpty()
            return ServerBook(
                sources = listOf(source),
                selected = selected,
            )
        }

        // For example, nowMillis 1700 and salt 0 give "s1700_0"; two calls with the same time and
        // salt give equal ids.
        fun newId(nowMillis: Long, salt: Int = 0): String = "s${nowMillis}_$salt"
    }
}
