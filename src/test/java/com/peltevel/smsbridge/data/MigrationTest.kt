package com.peltevel.smsbridge.data

import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.peltevel.smsbridge.TestSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Databases written with the version 1 and 2 schemas open through AppDatabase.get and keep their history. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val paid = "QTL4E5F6G7 Confirmed. Ksh350.00 paid to MAMA MBOGA STORES. on 12/4/24 at 12:30 PM."
    private val sent = "QSN5F6G7H8 Confirmed. Ksh1,000.00 sent to JANE WANJIRU on 15/4/24 at 10:05 AM."
    private val paybill = "QPB3D4E5F6 Confirmed. Ksh1,200.00 sent to NAIROBI WATER for account 52000 on 3/4/24 at 7:05 PM."

    /** Writes smsbridge.db as that version's app left it: its schema, three messages and [extra] rows. */
    private fun oldDatabase(version: Int, extra: (SupportSQLiteDatabase) -> Unit = {}) {
        val app = TestSupport.freshApp()
        val callback = object : SupportSQLiteOpenHelper.Callback(version) {
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, sender TEXT NOT NULL, " +
                        "body TEXT NOT NULL, receivedAt INTEGER NOT NULL, bodyHash TEXT NOT NULL, status TEXT NOT NULL, " +
                        "attempts INTEGER NOT NULL, lastError TEXT, sentAt INTEGER, createdAt INTEGER NOT NULL)",
                )
                db.execSQL("CREATE UNIQUE INDEX index_messages_sender_receivedAt_bodyHash ON messages (sender, receivedAt, bodyHash)")
                db.execSQL("CREATE INDEX index_messages_status ON messages (status)")
                if (version >= 2) AppDatabase.MIGRATION_1_2.migrate(db)
                listOf(paid, sent, paybill).forEachIndexed { i, body ->
                    db.execSQL(
                        "INSERT INTO messages (sender, body, receivedAt, bodyHash, status, attempts, createdAt) VALUES (?, ?, ?, ?, 'SENT', 0, 0)",
                        arrayOf("MPESA", body, 1000L + i, MessageEntity.hashBody(body)),
                    )
                }
                extra(db)
            }
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
        val config = SupportSQLiteOpenHelper.Configuration.builder(app).name("smsbridge.db").callback(callback).build()
        FrameworkSQLiteOpenHelperFactory().create(config).apply { writableDatabase; close() }
    }

    @Test fun versionOneIsReparsed() = runBlocking {
        oldDatabase(1)
        val repo = TestSupport.app.repository
        repo.migrateIfNeeded()
        assertEquals("MAMA MBOGA STORES", repo.transactionByCode("QTL4E5F6G7")!!.counterparty)
        assertEquals(100000L, repo.transactionByCode("QSN5F6G7H8")!!.amountCents)
    }

    @Test fun versionTwoAdoptsLegacyCategoryUpdates() = runBlocking {
        oldDatabase(2) { db ->
            db.execSQL(
                "INSERT INTO category_updates (mpesa_code, category, note, status, attempts, created_at, updated_at) VALUES ('QTL4E5F6G7', 'Food', 'greens', 'SENT', 1, 0, 0)",
            )
            db.execSQL(
                "INSERT INTO category_updates (mpesa_code, category, note, status, attempts, created_at, updated_at) VALUES ('QPB3D4E5F6', 'Rates', NULL, 'SENT', 1, 0, 0)",
            )
        }
        val repo = TestSupport.app.repository
        repo.migrateIfNeeded()
        val adopted = repo.transactionByCode("QTL4E5F6G7")!!
        assertEquals(listOf("Food", "greens"), listOf(adopted.category, adopted.note))
        val rates = repo.transactionByCode("QPB3D4E5F6")!!
        assertEquals(listOf("Rates", "account 52000"), listOf(rates.category, rates.note))
        assertNull(repo.transactionByCode("QSN5F6G7H8")!!.category)
    }
}
