/*
 * Opens the app's Room database under Robolectric and exercises the chat and message DAOs
 * directly. It then builds a version 7 database file by hand and checks that opening it migrates
 * the rows. Every test opens through open(), which records the instance so that the @After method
 * can close it.
 */
package ru.privitec.messenger.data.local

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.privitec.messenger.ui.screens.newProcess

@RunWith(RobolectricTestRunner::class)
class PrivitecDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Null until open() runs, so close() does nothing for a test that failed before opening.
     */
    private var db: PrivitecDatabase? = null

    /** The database as the app opens it, in this test's own data folder (getInstance keeps one per process). */
    private fun open(): PrivitecDatabase {
        newProcess()
        return PrivitecDatabase.getInstance(context).also { db = it }
    }

    @After
    fun close() {
        db?.close()
    }

    @Test
    fun chatsAreKeptPerAccountAndCountUnread() = runBlocking {
        val chats = open().chatDao()
        chats.touchChatWithMessage("c1", "me", name = "Анна", lastMessage = "привет", time = "10:00", unreadDelta = 1)
        // The second touch of c1 for me takes lastMessage and time from this call and adds its
        // unreadDelta, giving 1 + 1 = 2. The assertion below expects the first name, Анна, to
        // stay.
        chats.touchChatWithMessage("c1", "me", name = "Другое", lastMessage = "как дела", time = "10:01", unreadDelta = 1)
        // The same chat id under the account second is a separate row and leaves me's row
        // unchanged.
        chats.touchChatWithMessage("c1", "second", lastMessage = "моё", time = "10:02")

        val mine = chats.getChatsForAccountFlow("me").first().single()
        assertEquals(listOf("Анна", "как дела", "10:01", 2), listOf(mine.name, mine.lastMessage, mine.lastMessageTime, mine.unreadCount))
        assertEquals("моё", chats.getChatsForAccountFlow("second").first().single().lastMessage)

        // Only the c1 row of me is reset, from 2 to 0.
        chats.resetUnreadCountForAccount("c1", "me")
        assertEquals(0, chats.getChatByIdAndAccount("c1", "me")!!.unreadCount)

        // A second chat named «Избранное» goes; the account's own saved chat and a namesake of Анна stay.
        for ((id, name) in listOf("saved_me" to "Избранное", "self" to "Избранное", "c2" to "Анна"))
            chats.touchChatWithMessage(id, "me", name = name, lastMessage = "…", time = "10:03")
        // Expected survivors are c1 and c2, although both are named Анна, and saved_me, whose id
        // is saved_ followed by the account id. self is the one row removed.
        chats.deleteDuplicateSavedChats("me")
        assertEquals(setOf("c1", "c2", "saved_me"), chats.getChatsForAccountFlow("me").first().map { it.id }.toSet())
    }

    @Test
    fun messagesAreFoundByServerIdReplacedMarkedReadAndDeleted() = runBlocking {
        val messages = open().messageDao()
        // insertMessage returns the new row's id, which the later lines use to rename, find and
        // delete this row.
        val mine = messages.insertMessage(MessageEntity(chatId = "c1", accountUserId = "me", text = "привет", senderName = "Я",
            senderId = "me", isFromMe = true, timestamp = "10:00", createdAtMs = 1_000))
        messages.insertMessage(MessageEntity(chatId = "c1", accountUserId = "me", text = "ответ", senderName = "Анна",
            senderId = "anna", isFromMe = false, timestamp = "10:01", status = "DELIVERED", createdAtMs = 2_000))
        messages.updateMessageHash(mine, "srv_7")

        // Storing a known row again replaces it.
        val stored = messages.getMessageByHash("srv_7")!!
        messages.insertMessage(stored.copy(isDeleted = true))
        // There are still two rows: mine, now deleted, and Анна's, unchanged. So the copy replaced
        // the row with the same id instead of adding a third.
        assertEquals(listOf(true, false), messages.getAllMessagesForChat("c1").map { it.isDeleted })
        // Анна's row has createdAtMs 2 000. A probe at 11 000 (9 000 ms later) must find it, and
        // one at 12 000 (10 000 ms later) must not.
        assertNotNull(messages.findRecentDuplicate("c1", "anna", "ответ", 11_000))
        assertNull(messages.findRecentDuplicate("c1", "anna", "ответ", 12_000))

        // Only the row with isFromMe changes: mine becomes READ, while Анна's keeps DELIVERED
        // until the incoming call below.
        messages.markMyMessagesAsRead("c1")
        assertEquals(listOf("READ", "DELIVERED"), messages.getAllMessagesForChat("c1").map { it.status })
        messages.markIncomingMessagesAsRead("c1")
        assertEquals(listOf("READ", "READ"), messages.getAllMessagesForChat("c1").map { it.status })

        // Both rows have createdAtMs below 3 000, yet only mine, the own row carrying the server
        // hash srv_7, is expected to remain.
        messages.applyServerHistoryReset("c1", "me", 3_000)
        assertEquals(listOf(mine), messages.getAllMessagesForChat("c1").map { it.id })
        messages.deleteMessage(mine)
        assertEquals(emptyList<MessageEntity>(), messages.getAllMessagesForChat("c1"))
    }

    @Test
    fun aVersion7DatabaseIsMigratedWithItsRows() = runBlocking {
        // The parent folder is created first because SQLiteDatabase.openOrCreateDatabase does not
        // create missing directories.
        val file = context.getDatabasePath("privitec_native.db").apply { parentFile?.mkdirs() }
        // Writes the chats, messages and users tables in their version 7 layout, with one row in
        // each.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE chats (chatId TEXT NOT NULL PRIMARY KEY, ownerUserId TEXT NOT NULL, name TEXT NOT NULL, " +
                "username TEXT NOT NULL, bio TEXT NOT NULL, avatarUrl TEXT, lastMessage TEXT NOT NULL, time TEXT NOT NULL, " +
                "unreadCount INTEGER NOT NULL, isOnline INTEGER NOT NULL, lastSeen TEXT NOT NULL, phone TEXT NOT NULL, " +
                "streakDays INTEGER NOT NULL, streakActive INTEGER NOT NULL, streakMyCount INTEGER NOT NULL, streakTheirCount INTEGER NOT NULL)")
            old.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, chatId TEXT NOT NULL, " +
                "accountUserId TEXT NOT NULL, text TEXT NOT NULL, senderName TEXT NOT NULL, senderId TEXT NOT NULL, " +
                "isFromMe INTEGER NOT NULL, timestamp TEXT NOT NULL, status TEXT NOT NULL, mediaUrl TEXT, mediaType TEXT NOT NULL, " +
                "fileName TEXT, fileSize TEXT, isPinned INTEGER NOT NULL, isEdited INTEGER NOT NULL, replyToId INTEGER, " +
                "replyToText TEXT, replyToSender TEXT, sha256Hash TEXT, isEncrypted INTEGER NOT NULL, reaction TEXT)")
            old.execSQL("CREATE TABLE users (userId TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, phone TEXT NOT NULL, " +
                "username TEXT NOT NULL, bio TEXT NOT NULL, status TEXT NOT NULL, avatarUrl TEXT, active INTEGER NOT NULL, " +
                "login TEXT NOT NULL, password TEXT NOT NULL, updatedAt INTEGER NOT NULL)")
            old.execSQL("INSERT INTO chats VALUES ('c1', 'me', 'Анна', '', '', NULL, 'привет', '10:00', 2, 1, '', '', 0, 0, 0, 0)")
            old.execSQL("INSERT INTO messages (chatId, accountUserId, text, senderName, senderId, isFromMe, timestamp, status, " +
                "mediaType, isPinned, isEdited, isEncrypted) VALUES ('c1', 'me', 'привет', 'Анна', 'anna', 0, '10:00', 'READ', 'TEXT', 0, 0, 0)")
            old.execSQL("INSERT INTO users VALUES ('me', 'Я', '', '@me', '', 'Доступен', NULL, 1, 'me', 'pw', 1)")
            // Setting SQLite's user_version to 7 makes Room run its migrations from version 7 when
            // open() opens this same file.
            old.version = 7
        }

        val migrated = open()
        val chat = migrated.chatDao().getChatByIdAndAccount("c1", "me")!!
        // The version 7 chats table has no equippedFrame column, so the migrated row is expected
        // to hold none.
        assertEquals(listOf("привет", 2, "none"), listOf(chat.lastMessage, chat.unreadCount, chat.equippedFrame))
        assertEquals("привет", migrated.messageDao().getAllMessagesForChat("c1").single().text)
        assertEquals("me", migrated.userDao().getUserProfile()!!.id)
        // The version 7 chats table keyed rows by chatId alone. A second c1 row under another
        // account, giving a count of 2, shows that the migrated table separates chats by account.
        migrated.chatDao().touchChatWithMessage("c1", "second", lastMessage = "моё", time = "10:02")
        assertEquals(2, migrated.chatDao().getChatCount())
    }
}
