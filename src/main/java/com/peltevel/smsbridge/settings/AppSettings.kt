/*
 * Keeps the app's settings in two SharedPreferences stores, with the token in a separate store
 * from everything else, and publishes a Settings snapshot through a StateFlow. Every setter routes
 * its writes through update, which re-reads both stores afterwards, so state and current reflect
 * what was just written. Sender and quick-category lists are normalised by the companion's helpers
 * before saving. create builds an instance, using an encrypted store for the token when one can be
 * opened.
 */
package com.peltevel.smsbridge.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Non-secret settings in plain prefs; the token in EncryptedSharedPreferences
 * backed by the Android keystore. Exposed as a StateFlow.
 */
class AppSettings(
    private val plain: SharedPreferences,
    private val secure: SharedPreferences,
) {
    /**
     * Seeded from storage at construction, so observers get the persisted values before any setter
     * runs.
     */
    private val _state = MutableStateFlow(read())
    val state: StateFlow<Settings> = _state.asStateFlow()
    val current: Settings get() = _state.value

    fun setWebhookUrl(url: String) = update { plain.edit { putString(KEY_URL, url.trim()) } }

    fun setToken(token: String) = update {
        secure.edit { putString(KEY_TOKEN, token.trim()) }
        // A single setter edits both stores, so the new token and the cleared flag arrive in one
        // snapshot.
        plain.edit { putBoolean(KEY_AUTH_ERROR, false) } // new token clears the auth error
    }

    fun setAllowedSenders(senders: List<String>) = update {
        val normalised = normaliseSenders(senders)
        // Stored as one comma-joined string; read splits it on commas, trims the parts and drops
        // blanks.
        plain.edit { putString(KEY_SENDERS, normalised.joinToString(",")) }
    }

    fun setAuthError(value: Boolean) = update {
        plain.edit { putBoolean(KEY_AUTH_ERROR, value) }
    }

    fun setQuickCategories(categories: List<String>) = update {
        // Stored newline-joined; read falls back to the defaults when the stored text yields no
        // non-blank entries.
        plain.edit { putString(KEY_QUICK_CATEGORIES, normaliseCategories(categories).joinToString("\n")) }
    }

    fun setNotifyReceived(value: Boolean) = update {
        plain.edit { putBoolean(KEY_NOTIFY_RECEIVED, value) }
    }

    fun setLastSyncAt(at: Long) = update { plain.edit { putLong(KEY_LAST_SYNC, at) } }

    private fun update(block: () -> Unit) {
        block()
        // Rebuilding from the preferences, not patching the old snapshot, keeps the flow identical
        // to what a fresh read would return.
        _state.value = read()
    }

    /**
     * A missing senders key yields the single entry MPESA, and a stored last-sync time of zero or
     * less reads as null.
     */
    private fun read(): Settings = Settings(
        webhookUrl = plain.getString(KEY_URL, "") ?: "",
        token = secure.getString(KEY_TOKEN, "") ?: "",
        allowedSenders = (plain.getString(KEY_SENDERS, null) ?: DEFAULT_SENDERS)
            .split(',').map { it.trim() }.filter { it.isNotEmpty() },
        authError = plain.getBoolean(KEY_AUTH_ERROR, false),
        lastSyncAt = plain.getLong(KEY_LAST_SYNC, 0L).takeIf { it > 0 },
        quickCategories = plain.getString(KEY_QUICK_CATEGORIES, null)
            ?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?.takeIf(List<String>::isNotEmpty) ?: DEFAULT_QUICK_CATEGORIES,
        notifyReceived = plain.getBoolean(KEY_NOTIFY_RECEIVED, false),
    )

    companion object {
        const val DEFAULT_SENDERS = "MPESA"
        private const val KEY_URL = "webhook_url"
        private const val KEY_TOKEN = "webhook_token"
        private const val KEY_SENDERS = "allowed_senders"
        private const val KEY_AUTH_ERROR = "auth_error"
        private const val KEY_LAST_SYNC = "last_sync_at"
        private const val KEY_QUICK_CATEGORIES = "quick_categories"
        private const val KEY_NOTIFY_RECEIVED = "notify_received"

        /** Default labels for the quick category buttons. */
        val DEFAULT_QUICK_CATEGORIES = listOf("Food", "Transport", "Bills", "Shopping")
        const val QUICK_CATEGORY_SLOTS = 4

        /** Trims senders, drops blanks and case-insensitive duplicates, and
         *  makes sure "MPESA" is in the list (prepended when missing). */
        fun normaliseSenders(senders: List<String>): List<String> {
            // The linked set keeps entries in first-seen order.
            val entries = LinkedHashSet<String>()
            for (sender in senders.map { it.trim() }.filter { it.isNotEmpty() }) {
                val value = if (sender.equals("MPESA", ignoreCase = true)) "MPESA" else sender
                // Example: [" mpesa", "Bank", "BANK", ""] becomes ["MPESA", "Bank"], and ["Bank"]
                // becomes ["MPESA", "Bank"] by the prepend below.
                if (entries.none { it.equals(value, ignoreCase = true) }) entries.add(value)
            }
            return if (entries.any { it.equals("MPESA", ignoreCase = true) }) entries.toList()
            else listOf("MPESA") + entries
        }

        /** Empty or duplicate slots become the default for their position; if
         *  that default is taken too, the slot becomes "Other <index>". */
        fun normaliseCategories(input: List<String>): List<String> {
            val result = ArrayList<String>(QUICK_CATEGORY_SLOTS)
            for (i in 0 until QUICK_CATEGORY_SLOTS) {
                // Missing positions read as empty, and labels are cut to 20 characters before the
                // duplicate checks.
                val raw = input.getOrNull(i)?.trim().orEmpty().take(20)
                var label = if (raw.isEmpty() || result.any { it.equals(raw, ignoreCase = true) }) {
                    DEFAULT_QUICK_CATEGORIES[i]
                } else {
                    raw
                }
                // Example: ["Transport", "Transport"] gives Transport, then the default Transport
                // for slot 1, which is taken, so "Other 1", then Bills and Shopping.
                if (result.any { it.equals(label, ignoreCase = true) }) label = "Other $i"
                result.add(label)
            }
            return result
        }

        fun create(context: Context): AppSettings {
            val app = context.applicationContext
            val plain = app.getSharedPreferences("smsbridge_settings", Context.MODE_PRIVATE)
            // The application context is used so the stores are not tied to a short-lived context.
            val secure = try {
                val masterKey = MasterKey.Builder(app)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    app, "smsbridge_secure", masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )
            } catch (e: Exception) {
                // Encrypted prefs unavailable: fall back to plain prefs rather than crash.
                app.getSharedPreferences("smsbridge_secure_fallback", Context.MODE_PRIVATE)
            }
            return AppSettings(plain, secure)
        }
    }
}
