/*
 * Persists the app's settings in one private SharedPreferences file and exposes each one as a
 * typed property with a default for when it is unset. Call init once before touching any other
 * member, since every accessor reads the lateinit prefs. On first init, two migrations convert
 * older layouts: the single split-tunnelling list moves into per-mode lists, and a lone share link
 * becomes a ServerBook built from the stored link, subscription body, selected index and
 * subscription info. The server book is held in memory after its first read or write, so later
 * reads skip JSON parsing. All writes use apply, so they return before the data reaches disk.
 */
package ru.altavio.vpn.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Light key/value storage backed by SharedPreferences.
 */
object LuchPrefs {

    private const val FILE = "luch"
    private const val KEY_LINK = "link"
    private const val KEY_NOTIFY_ASKED = "notifications_asked"
    private const val KEY_SUB_BODY = "last_subscription_body"
    private const val KEY_SUB_UP = "sub_upload"
    private const val KEY_SUB_DOWN = "sub_download"
    private const val KEY_SUB_TOTAL = "sub_total"
    private const val KEY_SUB_EXPIRE = "sub_expire"
    private const val KEY_SUB_AT = "sub_fetched_at"
    private const val KEY_MODE = "mode"
    private const val KEY_CALL_LINK = "call_link"
    private const val KEY_CALL_VIDEO = "call_video"
    private const val KEY_SPLIT_MODE = "split_mode"
    private const val KEY_SPLIT_PACKAGES = "split_packages"      // legacy: the single per-app list.
    private const val KEY_SPLIT_ONLY = "split_packages_only"     // Only-selected list.
    private const val KEY_SPLIT_BYPASS = "split_packages_bypass" // Bypass list.
    private const val KEY_LOG_FILE = "log_to_file"
    private const val KEY_THEME = "theme"
    private const val KEY_SELECTED = "selected_server"
    private const val KEY_RECONNECT = "auto_reconnect"
    private const val KEY_BLOCK_QUIC = "block_quic"
    private const val KEY_BOOK = "servers"

    /**
     * Reading any property before init has assigned this throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    @Volatile
    private var cachedBook: ServerBook? = null

    fun init(context: Context) {
        // This guard makes repeated init calls do nothing, so the migrations run at most once per
        // process.
        if (::prefs.isInitialized) return
        // Using the application context means the stored object does not keep a short-lived
        // context such as an activity alive.
        prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        migrateSplitPackages()
        migrateServers()
    }

    /**
     * Multi-server book (JSON in [KEY_BOOK]). The parsed [ServerBook] is
     * cached in memory so reads don't re-parse the JSON; the setter
     * refreshes the cache.
     */
    var book: ServerBook
        get() = cachedBook ?: ServerBook.parse(prefs.getString(KEY_BOOK, "") ?: "")
            .also { cachedBook = it }
        set(value) {
            // The cache is updated before the asynchronous apply, so a read made right after this
            // setter returns the new value even before it is on disk.
            cachedBook = value
            prefs.edit().putString(KEY_BOOK, value.toJson()).apply()
        }

    /**
     * Migration of the single-server link into the multi-server
     * [ServerBook]. Runs in [init] but writes nothing when the book key
     * already exists or no link is stored.
     */
    private fun migrateServers() {
        // Any stored book, even an empty one written by the book setter, stops this migration for
        // good.
        if (prefs.contains(KEY_BOOK)) return
        val oldLink = prefs.getString(KEY_LINK, "") ?: ""
        if (oldLink.isBlank()) return
        // These reads go through the normal getters, so a missing subscription stamp passes null
        // subInfo and a missing index passes 0.
        val fresh = ServerBook.migrate(
            oldLink,
            lastSubscriptionBody,
            selectedServer,
            subInfo,
            subFetchedAt,
        )
        // The legacy keys are left in place.
        prefs.edit().putString(KEY_BOOK, fresh.toJson()).apply()
    }

    /** True once [init] has run. */
    val ready: Boolean get() = ::prefs.isInitialized

    /** Stored share-link. Empty if unset. */
    var link: String
        get() = prefs.getString(KEY_LINK, "") ?: ""
        set(value) = prefs.edit().putString(KEY_LINK, value).apply()

    /** Whether the POST_NOTIFICATIONS permission has already been requested. */
    var notificationsAsked: Boolean
        get() = prefs.getBoolean(KEY_NOTIFY_ASKED, false)
        set(value) = prefs.edit().putBoolean(KEY_NOTIFY_ASKED, value).apply()

    /** Whether QUIC traffic should be blocked. Off by default. */
    var blockQuic: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_QUIC, false)
        set(value) = prefs.edit().putBoolean(KEY_BLOCK_QUIC, value).apply()

    /** UI theme preference. See [ThemeMode]. Unknown values fall back to SYSTEM. */
    var themeMode: ThemeMode
        get() = try {
            // A stored name that matches no ThemeMode constant makes valueOf throw
            // IllegalArgumentException, which is mapped to SYSTEM below. A missing key yields the
            // default name SYSTEM.
            ThemeMode.valueOf(prefs.getString(KEY_THEME, ThemeMode.SYSTEM.name)!!)
        } catch (_: IllegalArgumentException) {
            ThemeMode.SYSTEM
        }
        set(value) = prefs.edit().putString(KEY_THEME, value.name).apply()

    /** Index of the selected server. Defaults to `0`. */
    var selectedServer: Int
        get() = prefs.getInt(KEY_SELECTED, 0)
        set(value) = prefs.edit().putInt(KEY_SELECTED, value).apply()

    /** Subscription body as last received. Empty if unset. */
    var lastSubscriptionBody: String
        get() = prefs.getString(KEY_SUB_BODY, "") ?: ""
        set(value) = prefs.edit().putString(KEY_SUB_BODY, value).apply()

    /** Whether to reconnect automatically. On by default. */
    var autoReconnect: Boolean
        get() = prefs.getBoolean(KEY_RECONNECT, true)
        set(value) = prefs.edit().putBoolean(KEY_RECONNECT, value).apply()

    /**
     * Subscription usage and expiry info. `null` until it has been saved
     * (no [KEY_SUB_AT] stamp). Missing fields are stored as `-1` and read
     * back as `null`. Saving stamps [subFetchedAt] with the current time.
     */
    var subInfo: SubInfo?
        get() {
            // The fetch stamp decides whether any info exists. The setter removes it on null and
            // always writes it otherwise, so 0 means the fields were never saved or were cleared.
            val fetchedAt = prefs.getLong(KEY_SUB_AT, 0L)
            if (fetchedAt == 0L) return null
            return SubInfo(
                upload = subInfoLong(KEY_SUB_UP),
                download = subInfoLong(KEY_SUB_DOWN),
                total = subInfoLong(KEY_SUB_TOTAL),
                expireEpochSeconds = subInfoLong(KEY_SUB_EXPIRE),
            )
        }
        set(value) {
            // One editor collects every change and commits it in a single apply, so the five keys
            // change together.
            val editor = prefs.edit()
            if (value == null) {
                editor.remove(KEY_SUB_UP).remove(KEY_SUB_DOWN).remove(KEY_SUB_TOTAL)
                    .remove(KEY_SUB_EXPIRE).remove(KEY_SUB_AT)
            } else {
                // A null field is stored as -1. A real negative value would also read back as
                // null, because subInfoLong treats every negative value as missing.
                editor
                    .putLong(KEY_SUB_UP, value.upload ?: -1L)
                    .putLong(KEY_SUB_DOWN, value.download ?: -1L)
                    .putLong(KEY_SUB_TOTAL, value.total ?: -1L)
                    .putLong(KEY_SUB_EXPIRE, value.expireEpochSeconds ?: -1L)
                    .putLong(KEY_SUB_AT, System.currentTimeMillis())
            }
            editor.apply()
        }

    /**
     * For example, a stored 1024 reads back as 1024, while a missing key or a stored -1 gives -1
     * and then null.
     */
    private fun subInfoLong(key: String): Long? = prefs.getLong(key, -1L).let { if (it >= 0) it else null }

    /** System time (ms) of the last subscription refresh. `0` = never. */
    var subFetchedAt: Long
        get() = prefs.getLong(KEY_SUB_AT, 0L)
        set(value) = prefs.edit().putLong(KEY_SUB_AT, value).apply()

    /** Whether logs are written to a file. Off by default. */
    var logToFile: Boolean
        get() = prefs.getBoolean(KEY_LOG_FILE, false)
        set(value) = prefs.edit().putBoolean(KEY_LOG_FILE, value).apply()

    /** Connection mode. Unknown values fall back to VPN. */
    var mode: LuchMode
        get() = try { LuchMode.valueOf(prefs.getString(KEY_MODE, LuchMode.VPN.name)!!) }
                catch (_: IllegalArgumentException) { LuchMode.VPN }
        set(value) = prefs.edit().putString(KEY_MODE, value.name).apply()

    /** Stored call-tunnel link. Empty if unset. */
    var callLink: String
        get() = prefs.getString(KEY_CALL_LINK, "") ?: ""
        set(value) = prefs.edit().putString(KEY_CALL_LINK, value).apply()

    /** Whether the call tunnel uses video. Off by default. */
    var callVideo: Boolean
        get() = prefs.getBoolean(KEY_CALL_VIDEO, false)
        set(value) = prefs.edit().putBoolean(KEY_CALL_VIDEO, value).apply()

    /**
     * Split-tunnelling mode (see [SplitMode]). OFF by default; unknown
     * values fall back to OFF.
     */
    var splitMode: SplitMode
        get() = try { SplitMode.valueOf(prefs.getString(KEY_SPLIT_MODE, SplitMode.OFF.name)!!) }
                catch (_: IllegalArgumentException) { SplitMode.OFF }
        set(value) = prefs.edit().putString(KEY_SPLIT_MODE, value.name).apply()

    /** Split-tunnelling package list for the current [splitMode]. */
    var splitPackages: Set<String>
        get() = packagesFor(splitMode)
        set(value) = setPackagesFor(splitMode, value)

    /** The stored package list for [mode]. Lists are kept per mode as
     *  newline-separated text; blank entries are skipped. */
    fun packagesFor(mode: SplitMode): Set<String> =
        prefs.getString(keyFor(mode), "")
            .orEmpty().split('\n').filter { it.isNotBlank() }.toSet()

    /** Write the package list for [mode] as newline-separated text. */
    fun setPackagesFor(mode: SplitMode, value: Set<String>) {
        // An empty set is stored as "", which packagesFor reads back as an empty set. Order is not
        // kept, since the result is rebuilt as a Set.
        prefs.edit().putString(keyFor(mode), value.joinToString("\n")).apply()
    }

    /** The per-mode preference key: BYPASS has its own list, every other
     *  mode uses the only-selected list. */
    private fun keyFor(mode: SplitMode): String =
        if (mode == SplitMode.BYPASS) KEY_SPLIT_BYPASS else KEY_SPLIT_ONLY

    /**
     * Migration of the legacy single list ([KEY_SPLIT_PACKAGES]) into the
     * per-mode keys. Runs on every [init]; once the legacy key is gone the
     * `?: return` makes it a no-op.
     */
    private fun migrateSplitPackages() {
        // The null default tells an absent legacy key apart from an empty string, so the migration
        // stops early only when the key is absent.
        val legacy = prefs.getString(KEY_SPLIT_PACKAGES, null) ?: return
        // This reads the split mode through its getter, so an unknown stored mode counts as OFF,
        // and the legacy list is not copied.
        val mode = splitMode
        if (legacy.isNotBlank() && mode != SplitMode.OFF &&
            prefs.getString(keyFor(mode), null) == null
        ) {
            // Seed the active mode's list only if its key isn't already set.
            prefs.edit().putString(keyFor(mode), legacy).apply()
        }
        // The legacy key is removed even when nothing was seeded, so a blank list, or one found
        // while the mode is OFF, is dropped rather than kept.
        prefs.edit().remove(KEY_SPLIT_PACKAGES).apply()
    }
}
