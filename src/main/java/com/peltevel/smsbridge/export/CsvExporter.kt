package com.peltevel.smsbridge.export

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.peltevel.smsbridge.data.MessageWithTransaction
import com.peltevel.smsbridge.parse.MpesaParser
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Renders a set of messages (+ their parsed transactions) as RFC 4180 CSV for
 * the device-wide share/export action.
 */
object CsvExporter {

    /**
     * Column order must match the cells array in build(); adding a column means adding its cell at
     * the same position.
     */
    private val HEADER = listOf(
        "date", "time", "sender", "type", "direction", "amount", "fee",
        "counterparty", "code", "category", "note", "balance_after", "upload_status", "message",
    )

    private val DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    private val TIME = DateTimeFormatter.ofPattern("HH:mm")

    fun build(rows: List<MessageWithTransaction>, zone: ZoneId = ZoneId.systemDefault()): String {
        val sb = StringBuilder()
        sb.append(HEADER.joinToString(",")).append("\r\n")
        for (row in rows) {
            val txn = row.transaction
            // Unparsed messages have no transaction, so they are dated by when the message was
            // received.
            val occurred = Instant.ofEpochMilli(txn?.occurredAt ?: row.message.receivedAt).atZone(zone)
            // Empty for unparsed rows; "other" for transactions that count as neither spending nor
            // income.
            val direction = when {
                txn == null -> ""
                txn.isSpending -> "out"
                txn.isIncome -> "in"
                else -> "other"
            }
            val cells = arrayOf(
                DATE.format(occurred),
                TIME.format(occurred),
                row.message.sender,
                txn?.type?.label ?: "unparsed",
                direction,
                txn?.let { MpesaParser.formatCents(it.amountCents) }.orEmpty(),
                txn?.let { MpesaParser.formatCents(it.feeCents) }.orEmpty(),
                txn?.counterparty.orEmpty(),
                txn?.mpesaCode.orEmpty(),
                txn?.category.orEmpty(),
                txn?.note.orEmpty(),
                txn?.balanceAfterCents?.let { MpesaParser.formatCents(it) }.orEmpty(),
                row.message.status.name.lowercase(),
                row.message.body,
            )
            // RFC 4180 uses CRLF, and every row ends with one, including the last.
            sb.append(cells.joinToString(",") { escape(it) }).append("\r\n")
        }
        return sb.toString()
    }

    /** RFC 4180: quote when needed, double embedded quotes. */
    fun escape(cell: String): String {
        var value = cell
        // Checked on the original cell; the formula prefix adds no character that needs quoting.
        val needsQuote = value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }
        // Neutralise CSV/spreadsheet formula injection: a cell beginning with = + - @
        // can execute as a formula when opened in a spreadsheet.
        // Prefix a single quote so it's treated as literal text.
        // Counterparty/note/body are attacker-controlled.
        if (value.firstOrNull() in setOf('=', '+', '-', '@')) value = "'$value"
        // A prefixed cell is always quoted, e.g. -50 becomes "'-50" with the quotes in the output.
        if (needsQuote || value != cell) {
            return "\"" + value.replace("\"", "\"\"") + "\""
        }
        return cell
    }

    /**
     * Write [csv] to a file under the app cache and return a share Intent
     * (ACTION_SEND) with a FileProvider URI, so any app the user picks can
     * receive the CSV.
     */
    fun shareIntent(context: Context, csv: String, fileName: String): Intent {
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // An existing export with the same fileName is overwritten.
        val file = File(dir, fileName).apply { writeText(csv) }
        // The authority must match the app's FileProvider declaration, and the file must sit under
        // one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, fileName)
            // Lets the chosen app read the content URI without holding any storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(send, "Export CSV")
    }
}
