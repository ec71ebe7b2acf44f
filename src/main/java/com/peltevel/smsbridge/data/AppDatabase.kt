/*
 * Defines the Room database over four tables at schema version 3, the hand-written migrations that
 * bring version 1 and 2 files up to 3, and a lazily built process-wide instance. Callers go
 * through get, which builds the database once with every migration registered. Room then runs the
 * needed steps in order when the file is first opened.
 */
package com.peltevel.smsbridge.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * version must equal the end version of the last migration in ALL_MIGRATIONS; with exportSchema
 * false no schema file is written.
 */
@Database(
    entities = [MessageEntity::class, CategoryUpdateEntity::class, RuleEntity::class, TransactionEntity::class],
    version = 3,
    exportSchema = false,
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    abstract fun categoryUpdateDao(): CategoryUpdateDao
    abstract fun ruleDao(): RuleDao
    abstract fun transactionDao(): TransactionDao

    companion object {
        // Adds the category_updates queue table with its indices.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The column types and nullability here have to match CategoryUpdateEntity
                // exactly, because Room checks the migrated schema against the entities on open
                // and throws on any difference.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `category_updates` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `mpesa_code` TEXT NOT NULL,
                        `category` TEXT,
                        `note` TEXT,
                        `status` TEXT NOT NULL,
                        `attempts` INTEGER NOT NULL,
                        `last_error` TEXT,
                        `sent_at` INTEGER,
                        `created_at` INTEGER NOT NULL,
                        `updated_at` INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // The unique index on mpesa_code allows at most one queued row per code, which is
                // what lets the REPLACE insert in CategoryUpdateDao overwrite the earlier edit.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_category_updates_mpesa_code` ON `category_updates` (`mpesa_code`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_category_updates_status` ON `category_updates` (`status`)")
            }
        }

        // Additive: new tables only, no data rewrite, so existing history
        // survives the upgrade.
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // ON DELETE CASCADE removes a message's transaction row when that message row is
                // deleted.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `transactions` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `message_id` INTEGER NOT NULL,
                        `source` TEXT NOT NULL,
                        `mpesa_code` TEXT,
                        `type` TEXT NOT NULL,
                        `amount_cents` INTEGER NOT NULL,
                        `fee_cents` INTEGER NOT NULL,
                        `counterparty` TEXT,
                        `balance_after_cents` INTEGER,
                        `occurred_at` INTEGER NOT NULL,
                        `category` TEXT,
                        `note` TEXT,
                        `category_manual` INTEGER NOT NULL,
                        `created_at` INTEGER NOT NULL,
                        `updated_at` INTEGER NOT NULL,
                        FOREIGN KEY(`message_id`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent(),
                )
                // A unique message_id means each message yields at most one transaction. On
                // mpesa_code, SQLite lets many rows hold NULL in a unique index, so only non-null
                // codes must be distinct.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_transactions_message_id` ON `transactions` (`message_id`)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_transactions_mpesa_code` ON `transactions` (`mpesa_code`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transactions_occurred_at` ON `transactions` (`occurred_at`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_transactions_category` ON `transactions` (`category`)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `category_rules` (
                        `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `pattern` TEXT NOT NULL,
                        `category` TEXT NOT NULL,
                        `priority` INTEGER NOT NULL,
                        `created_at` INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_category_rules_priority` ON `category_rules` (`priority`)")
            }
        }

        // Every migration in the chain, oldest first.
        val ALL_MIGRATIONS = arrayOf(MIGRATION_1_2, MIGRATION_2_3)

        @Volatile private var instance: AppDatabase? = null

        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "smsbridge.db",
            ).addMigrations(*ALL_MIGRATIONS).build().also { instance = it }
        }
    }
}
