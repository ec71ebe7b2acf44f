package com.peltevel.smsbridge.domain

import com.peltevel.smsbridge.data.RuleEntity

/**
 * Auto-categorisation via the user's own keyword rules. Patterns are compiled
 * at lookup time.
 *
 * A user-supplied pattern that isn't valid regex silently falls back to a
 * case-insensitive literal match.
 */
object RulesEngine {

    fun categoryFor(rules: List<RuleEntity>, counterparty: String?, body: String): String? {
        // Rules are tried in list order; the first rule matching the counterparty or the body
        // wins. Null means none matched.
        for (rule in rules) {
            val re = compile(rule.pattern)
            if (counterparty != null && re.containsMatchIn(counterparty)) return rule.category
            if (re.containsMatchIn(body)) return rule.category
        }
        return null
    }

    fun compile(pattern: String): Regex = try {
        Regex(pattern, RegexOption.IGNORE_CASE)
    } catch (_: Exception) {
        // An invalid pattern is escaped, so its text matches literally and still ignores case.
        Regex(Regex.escape(pattern), RegexOption.IGNORE_CASE)
    }

    /** A pattern is valid when it is not blank and compiles as a regex. */
    fun isValid(pattern: String): Boolean {
        if (pattern.isBlank()) return false
        return runCatching { Regex(pattern) }.isSuccess
    }
}
