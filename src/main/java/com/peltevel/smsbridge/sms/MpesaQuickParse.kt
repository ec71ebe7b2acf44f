/*
 * Pulls a transaction code, direction, amount and counterparty out of an SMS body using regular
 * expressions. The body's whitespace is normalised and a leading code is required, then the
 * outgoing pattern is tried before the incoming one.
 */
package com.peltevel.smsbridge.sms

/**
 * Parses M-PESA confirmation messages of the "sent/paid to" and
 * "received from" wordings into a [QuickTxn].
 *
 * Anything else returns null.
 */
object MpesaQuickParse {
    private val CODE = Regex("""^\s*([A-Z0-9]{10})\s+confirmed\b""", RegexOption.IGNORE_CASE)
    private val OUT = Regex(
        """Ksh\.?\s?([\d,]+(?:\.\d{1,2})?)\s+(?:sent|paid)\s+to\s+(.+?)(?:\s+for\s+account\s+\S+)?\.?\s+on\s+\d""",
        RegexOption.IGNORE_CASE,
    )
    private val IN = Regex(
        """received\s+Ksh\.?\s?([\d,]+(?:\.\d{1,2})?)\s+from\s+(.+?)\s+on\s+\d""",
        RegexOption.IGNORE_CASE,
    )
    private val PHONE_TAIL = Regex("""\s*(?:\+?254|0)\d{9}\s*$""")

    fun code(body: String): String? =
        CODE.find(body)?.groupValues?.get(1)?.uppercase()

    fun parse(body: String): QuickTxn? {
        // Collapsing line breaks and runs of spaces lets the single-space separators in OUT and IN
        // match.
        val text = body.replace(Regex("""\s+"""), " ").trim()
        val code = code(text) ?: return null
        OUT.find(text)?.let {
            return QuickTxn(code, QuickTxn.Direction.OUT, "Ksh${it.groupValues[1]}",
                cleanName(it.groupValues[2]))
        }
        IN.find(text)?.let {
            return QuickTxn(code, QuickTxn.Direction.IN, "Ksh${it.groupValues[1]}",
                cleanName(it.groupValues[2]))
        }
        return null
    }

    private fun cleanName(raw: String): String {
        // For example, "SHOP 0712345678" becomes "SHOP", and a name that was only a number falls
        // back to "unknown".
        val stripped = PHONE_TAIL.replace(raw, "").trimEnd('.', ' ')
        return stripped.ifEmpty { "unknown" }
    }
}
