/*
 * Immutable snapshot of the bridge's settings, with a derived readiness check.
 */
package com.peltevel.smsbridge.settings

data class Settings(
    val webhookUrl: String,
    val token: String,
    val allowedSenders: List<String>,
    val authError: Boolean,
    val lastSyncAt: Long?,
    val quickCategories: List<String>,
    val notifyReceived: Boolean,
) {
    /**
     * A URL or token made only of whitespace counts as unset.
     */
    val isConfigured: Boolean get() = webhookUrl.isNotBlank() && token.isNotBlank()
}
