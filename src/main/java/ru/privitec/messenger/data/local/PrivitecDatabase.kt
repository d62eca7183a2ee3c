/*
 * Room database of chats, messages and users at version 16, opened once per process through
 * getInstance. The chained migrations upgrade a file from version 7 onward, running in order.
 * Steps 7→8 through 9→10 swallow any failure of their ALTER and still count as done. Later steps
 * let errors propagate. Step 14→15 rebuilds chats so ownerUserId joins the key, and 15→16 adds
 * streakCountDate.
 */
package ru.privitec.messenger.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ChatEntity::class, MessageEntity::class, UserEntity::class],
    version = 16,
    exportSchema = false
)
abstract class PrivitecDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
    abstract fun userDao(): UserDao

    companion object {
        @Volatile
        private var instance: PrivitecDatabase? = null

        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite can add a NOT NULL column only with a default, so existing rows get 0.
                try { db.execSQL("ALTER TABLE chats ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0") } catch (_: Exception) {}
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try { db.execSQL("ALTER TABLE messages ADD COLUMN createdAtMs INTEGER NOT NULL DEFAULT 0") } catch (_: Exception) {}
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                try { db.execSQL("ALTER TABLE chats ADD COLUMN lastStreakDate TEXT NOT NULL DEFAULT ''") } catch (_: Exception) {}
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN transferBytes INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN transferTotalBytes INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN transferSpeedBps INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These columns are nullable, so existing messages get NULL.
                db.execSQL("ALTER TABLE messages ADD COLUMN localFileUri TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN downloadManagerId INTEGER")
            }
        }

        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN isDeleted INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE messages ADD COLUMN isAdvertisement INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing chats get 'none' as their frame.
                db.execSQL("ALTER TABLE chats ADD COLUMN equippedFrame TEXT NOT NULL DEFAULT 'none'")
            }
        }

        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The key becomes (chatId, ownerUserId), so each account keeps its own row of a chat.
                db.execSQL("CREATE TABLE chats_new (chatId TEXT NOT NULL, ownerUserId TEXT NOT NULL, name TEXT NOT NULL, " +
                    "username TEXT NOT NULL, bio TEXT NOT NULL, avatarUrl TEXT, equippedFrame TEXT NOT NULL, lastMessage TEXT NOT NULL, " +
                    "time TEXT NOT NULL, unreadCount INTEGER NOT NULL, isOnline INTEGER NOT NULL, lastSeen TEXT NOT NULL, phone TEXT NOT NULL, " +
                    "streakDays INTEGER NOT NULL, streakActive INTEGER NOT NULL, streakMyCount INTEGER NOT NULL, streakTheirCount INTEGER NOT NULL, " +
                    "lastStreakDate TEXT NOT NULL, updatedAt INTEGER NOT NULL, PRIMARY KEY(chatId, ownerUserId))")
                // The same list names both the target and the source columns, so each value goes
                // into the column of the same name. Every listed column must exist in the
                // version-14 chats table, or the INSERT fails.
                val columns = "chatId, ownerUserId, name, username, bio, avatarUrl, equippedFrame, lastMessage, time, unreadCount, isOnline, lastSeen, phone, streakDays, streakActive, streakMyCount, streakTheirCount, lastStreakDate, updatedAt"
                // Copy first, then drop the old table, then rename, so the queries still find a
                // table named chats.
                db.execSQL("INSERT INTO chats_new ($columns) SELECT $columns FROM chats")
                db.execSQL("DROP TABLE chats")
                db.execSQL("ALTER TABLE chats_new RENAME TO chats")
            }
        }

        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Until now the counts were measured from lastStreakDate
                db.execSQL("ALTER TABLE chats ADD COLUMN streakCountDate TEXT NOT NULL DEFAULT ''")
                // Existing rows get their lastStreakDate as the count date, so counts stored
                // earlier keep the date they were measured from.
                db.execSQL("UPDATE chats SET streakCountDate = lastStreakDate")
            }
        }

        /**
         * The first check skips the lock once the instance exists, and the second one inside the
         * lock stops two threads from both building it. The application context avoids holding on
         * to an Activity.
         */
        fun getInstance(context: Context): PrivitecDatabase =
            instance ?: synchronized(this) {
                // The migration chain must stay contiguous from 7 to 16. Any older version, or a
                // gap in the chain, drops and recreates every table.
                instance ?: Room.databaseBuilder(context.applicationContext, PrivitecDatabase::class.java, "privitec_native.db")
                    .addMigrations(MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16)
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}
