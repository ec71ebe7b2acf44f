package com.peltevel.smsbridge.sms

/**
 * Sender allow-list matching, ignoring surrounding and inner whitespace,
 * dashes, a leading "+" and letter case.
 */
object SenderFilter {
    fun matches(sender: String?, allowed: Collection<String>): Boolean {
        // A null or blank sender, or an empty list, never matches.
        if (sender.isNullOrBlank() || allowed.isEmpty()) return false
        val needle = normalise(sender)
        return allowed.any { normalise(it) == needle }
    }

    /**
     * E.g. " +254 712-345-678" normalises to "254712345678".
     */
    fun normalise(value: String): String =
        value.trim().replace(Regex("[\\s\\-]"), "").removePrefix("+").uppercase()
}
