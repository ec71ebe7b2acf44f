package com.peltevel.smsbridge.domain

import android.database.sqlite.SQLiteConstraintException
import android.util.Log

import com.peltevel.smsbridge.data.AppDatabase
import com.peltevel.smsbridge.data.MessageEntity
import com.peltevel.smsbridge.data.TransactionEntity
import com.peltevel.smsbridge.parse.MpesaParser

/**
 * Turns a received SMS into a stored [TransactionEntity].
 *
 * Rules: on ingest the rules engine result is used as the category unless the existing row
 * already has one.
 *
 * Re-running over the same messages updates the parsed fields but keeps an existing row's
 * category, note, manual flag and creation time.
 */
class TransactionIngest(private val db: AppDatabase) {

    data class Outcome(val transaction: TransactionEntity?, val reason: String?)

    /** Parse one message. Null transaction + reason when the body is not recognised or the code is a duplicate. */
    suspend fun ingest(message: MessageEntity): Outcome {
        val parsed = MpesaParser.parse(message.sender, message.body, message.receivedAt)
            ?: return Outcome(null, "unrecognised format")

        val txDao = db.transactionDao()
        /**
         * Lookup is by message id, so ingesting the same message again updates its row instead of
         * adding one.
         */
        val existing = txDao.byMessageId(message.id)
        val rules = db.ruleDao().allOnce()
        val ruleCategory = RulesEngine.categoryFor(rules, parsed.counterparty, message.body)

        val entity = TransactionEntity(
            id = existing?.id ?: 0,
            messageId = message.id,
            source = parsed.source,
            mpesaCode = parsed.mpesaCode,
            type = parsed.type,
            amountCents = parsed.amountCents,
            feeCents = parsed.feeCents,
            counterparty = parsed.counterparty,
            balanceAfterCents = parsed.balanceAfterCents,
            occurredAt = parsed.occurredAt,
            // Existing value (which may be a manual override) wins.
            // Otherwise store the rules engine match for this transaction.
            category = existing?.category ?: ruleCategory,
            note = existing?.note ?: parsed.note,
            categoryManual = existing?.categoryManual ?: false,
            createdAt = existing?.createdAt ?: System.currentTimeMillis(),
        )

        /**
         * Both insert and update can hit the unique mpesa_code constraint, so a clash on either
         * becomes a duplicate outcome rather than an exception.
         */
        return try {
            if (existing == null) {
                val newId = txDao.insert(entity)
                // The entity was built with id 0, so the id returned by insert is copied in to
                // give the caller the stored row.
                Outcome(entity.copy(id = newId), null)
            } else {
                txDao.update(entity)
                Outcome(entity, null)
            }
        } catch (e: SQLiteConstraintException) {
            // Unique mpesa_code collision; report it so the caller can distinguish it
            // from "unrecognised format".
            Outcome(null, "duplicate mpesa_code")
        }
    }

    /** Re-parse every stored message; returns (parsed, unparsed) counts. */
    suspend fun reparseAll(): Pair<Int, Int> {
        val all = db.messageDao().all()
        var parsed = 0
        var unparsed = 0
        for (msg in all) {
            // Duplicates also return a null transaction, so they are counted as unparsed.
            if (ingest(msg).transaction != null) parsed++ else unparsed++
        }
        Log.i(TAG, "Re-parsed ${all.size} messages: parsed=$parsed unparsed=$unparsed")
        return parsed to unparsed
    }

    /**
     * Runs the rules engine over transactions awaiting a rule category and stores any match.
     * Returns the number of transactions changed.
     */
    suspend fun applyRulesToUncategorised(): Int {
        val rules = db.ruleDao().allOnce()
        // With no rules nothing can match, so the transaction and message queries are skipped.
        if (rules.isEmpty()) return 0
        var changed = 0
        for (tx in db.transactionDao().uncategorisedForRules()) {
            // A missing message gives an empty body, so only the counterparty can still match a
            // rule.
            val body = db.messageDao().byId(tx.messageId)?.body.orEmpty()
            val cat = RulesEngine.categoryFor(rules, tx.counterparty, body)
            if (cat != null) {
                db.transactionDao().setRuleCategory(tx.id, cat)
                changed++
            }
        }
        return changed
    }

    /**
     * Adopts legacy category_updates rows (keyed on mpesa_code) into the transactions table.
     * Returns the number of transactions changed.
     */
    suspend fun adoptLegacyCategoryUpdates(): Int {
        var adopted = 0
        for (upd in db.categoryUpdateDao().allOnce()) {
            // Updates whose code has no stored transaction are skipped and not counted.
            val tx = db.transactionDao().byCode(upd.mpesaCode) ?: continue
            // Only adopt when the update supplies a category or note the transaction lacks.
            if (tx.category == null && upd.category != null ||
                    tx.note == null && upd.note != null) {
                // An update without a category or note keeps the transaction's current one.
                db.transactionDao().setCategory(tx.id, upd.category ?: tx.category, upd.note ?: tx.note)
                adopted++
            }
        }
        return adopted
    }

    companion object {
        private const val TAG = "TransactionIngest"
    }
}
