/*
 * Runs MessengerRepository end to end against the stub server. Accounts are registered through a
 * separate PrivitecApiClient, Анна signs in on the application's repository and database, and
 * Борис, where needed, on a second repository over an in-memory database. Socket events and server
 * replies land on other threads, so assertions poll through eventually until a row reaches the
 * expected state or 15 seconds pass. Tests cover sign-in sync, delivery and read receipts, the
 * support bot, deletes, edits, concurrent syncs, groups, adverts and REST fallback.
 */
package ru.privitec.messenger.data.repository

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.data.network.PrivitecApiClient

@RunWith(RobolectricTestRunner::class)
class MessengerRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<PrivitecApplication>()
    /**
     * The application's own repository and database, used for Анна in every test; Борис's pair is
     * built per test in twoConnected.
     */
    private val repo = app.repository
    private val db = PrivitecDatabase.getInstance(app)
    /**
     * A separate client for registering accounts, seeding server messages and reading the server's
     * copy.
     */
    private val api = PrivitecApiClient(app)

    private data class Account(val id: String, val login: String)

    private fun account(name: String): Account = runBlocking {
        val login = "${name.lowercase()}_${System.nanoTime() % 1_000_000_000}"
        Account(api.register(login, name, "", "pw").userId!!, login)
    }

    /** Polls until [probe] gives a value (the socket and the server answer on their own threads). */
    private fun <T : Any> eventually(probe: suspend () -> T?): T = runBlocking {
        withTimeout(15_000) {
            var value = probe()
            // A probe runs every 100 ms, so about 150 tries fit into the 15 000 ms limit, after
            // which withTimeout throws and fails the test.
            while (value == null) { delay(100); value = probe() }
            value
        }
    }

    private fun PrivitecDatabase.messages(chatId: String, uid: String): List<MessageEntity> = runBlocking {
        messageDao().getExistingMessagesForChatAndAccount(chatId, uid)
    }

    private data class Two(val anna: Account, val boris: Account, val borisRepo: MessengerRepository, val borisDb: PrivitecDatabase)
    /**
     * Each extra repository is kept here so that disconnect() can close its socket after the test.
     */
    private val peers = mutableListOf<MessengerRepository>()

    /** Anna signs in on the app's repository, Boris on a second one over his own database; both sockets connected. */
    /** Анна's text to Борис, once it has its server id and has reached his database. */
    private fun sentAndReceived(anna: Account, boris: Account, borisDb: PrivitecDatabase, text: String): MessageEntity {
        runBlocking { repo.sendMessage(boris.id, text, "Анна") }
        /**
         * Waiting for the srv_ prefix on the row's hash waits until the server's id has been
         * written into it. Борис's copy is awaited separately.
         */
        val sent = eventually { db.messages(boris.id, anna.id).singleOrNull()?.takeIf { it.sha256Hash!!.startsWith("srv_") } }
        eventually { borisDb.messages(anna.id, boris.id).singleOrNull() }
        return sent
    }

    private fun twoConnected(): Two {
        val anna = account("Анна")
        val boris = account("Борис")
        // Борис gets an in-memory database so that his rows never mix with Анна's in the app
        // database.
        val borisDb = Room.inMemoryDatabaseBuilder(app, PrivitecDatabase::class.java).build()
        val borisRepo = MessengerRepository(borisDb, app).also { peers += it }
        runBlocking {
            assertTrue(repo.login(anna.login, "pw").success)
            assertTrue(borisRepo.login(boris.login, "pw").success)
            repo.connectSocket(anna.id)
            borisRepo.connectSocket(boris.id)
        }
        // takeIf turns false into null, so eventually keeps polling until each socket reports
        // connected.
        eventually { repo.isSocketConnected.value.takeIf { it } }
        eventually { borisRepo.isSocketConnected.value.takeIf { it } }
        return Two(anna, boris, borisRepo, borisDb)
    }

    @After
    fun disconnect() = (peers + repo).forEach { it.socketService.disconnect() }

    @Test
    fun signInBringsTheChatsAndTheirHistoryIntoRoom() {
        val anna = account("Анна")
        val boris = account("Борис")
        // Борис writes to Анна before she signs in, so the message can reach her only through the
        // sync that login runs.
        runBlocking { api.createMessageWithServerId(anna.id, boris.id, "Привет, Анна") }

        assertTrue(runBlocking { repo.login(anna.login, "pw") }.success)

        val chat = runBlocking { db.chatDao().getChatByIdAndAccount(boris.id, anna.id) }!!
        assertEquals("Борис", chat.name)
        val message = db.messages(boris.id, anna.id).single()
        assertEquals("Привет, Анна", message.text)
        assertTrue(message.sha256Hash!!.startsWith("srv_"))
        assertEquals(anna.id, runBlocking { db.userDao().getUserProfile() }!!.id)
        // Login also creates the chat whose id is saved_ followed by the account's id.
        assertTrue(runBlocking { db.chatDao().getChatByIdAndAccount("saved_${anna.id}", anna.id) } != null)
    }

    @Test
    fun aTextArrivesAtTheOtherAccountWithItsServerIdAndTheReadReceiptComesBack() {
        val (anna, boris, borisRepo, borisDb) = twoConnected()

        runBlocking { repo.sendMessage(boris.id, "Привет, Борис", "Анна") }
        val sent = eventually { db.messages(boris.id, anna.id).singleOrNull()?.takeIf { it.sha256Hash!!.startsWith("srv_") } }
        val received = eventually { borisDb.messages(anna.id, boris.id).singleOrNull() }
        assertEquals("Привет, Борис", received.text)
        // Both sides carry the same server id in sha256Hash.
        assertEquals(sent.sha256Hash, received.sha256Hash)
        assertTrue(!received.isFromMe)
        assertTrue(ShadowLog.getLogsForTag("MessengerRepo").none { "Привет, Борис" in it.msg }) // no text in the log

        runBlocking { borisRepo.markChatAsRead(anna.id) }
        // Борис reading the chat turns Анна's own row to READ on her side.
        eventually { db.messages(boris.id, anna.id).single().takeIf { it.status == "READ" } }
    }

    @Test
    fun theSupportChatsAutoReplyComesFromTheBot() {
        val anna = account("Анна")
        assertTrue(runBlocking { repo.login(anna.login, "pw") }.success)
        val support = "93a6981e-6b95-43d6-8004-30691ffa2f37"

        runBlocking { repo.sendMessage(support, "Привет", "Анна") }

        // Any row other than Анна's own text counts as the reply. It must come from the support id
        // and must not be marked as from me.
        val reply = eventually { runBlocking { db.messageDao().getAllMessagesForChat(support) }.find { it.text != "Привет" } }
        assertEquals(listOf(support, false), listOf(reply.senderId, reply.isFromMe))
        // today: one message of Anna's and one of the bot's
        eventually { runBlocking { db.chatDao().getChatByIdAndAccount(support, anna.id) }?.takeIf { it.theirMessagesToday == 1 } }
        // Once the bot's message is counted, Анна's own count for today is 1.
        assertEquals(1, runBlocking { db.chatDao().getChatByIdAndAccount(support, anna.id) }!!.myMessagesToday)
    }

    @Test
    fun deleteForEveryoneReachesTheOtherSide() {
        val (anna, boris, borisRepo, borisDb) = twoConnected()
        // a message elsewhere first, so that the deleted one's server id is not Boris's first local id
        runBlocking { api.createMessageWithServerId(anna.id, account("Вера").id, "Вере") }
        val sent = sentAndReceived(anna, boris, borisDb, "Удалю")
        // another message of Boris's whose local id is the deleted one's server id
        val other = borisDb.messages(anna.id, boris.id).single().copy(id = sent.sha256Hash!!.removePrefix("srv_").toLong(), sha256Hash = "srv_0", text = "Останется")
        runBlocking { borisDb.messageDao().insertMessage(other) }

        runBlocking { repo.deleteMessage(sent.id, forEveryone = true, chatId = boris.id) }

        // Waits until the row that is not the planted one is marked deleted on Борис's side.
        eventually { borisDb.messages(anna.id, boris.id).single { it.id != other.id }.takeIf { it.isDeleted } }
        // a deletion is no edit, on either side, also after a further sync; the other message stays
        runBlocking { repo.syncMessagesForChat(boris.id, anna.id); borisRepo.syncMessagesForChat(anna.id, boris.id) }
        assertTrue(db.messages(boris.id, anna.id).single().let { it.isDeleted && !it.isEdited })
        assertTrue(borisDb.messages(anna.id, boris.id).none { it.isEdited || it.id == other.id && it.isDeleted })
    }

    @Test
    fun anEditReachesTheOtherSideOnItsSyncAndBothRowsAreMarkedEdited() {
        val (anna, boris, borisRepo, borisDb) = twoConnected()
        val sent = sentAndReceived(anna, boris, borisDb, "Черновик")

        runBlocking { repo.editMessage(sent.id, "Исправлено", boris.id) }
        // The sender's row is marked edited at once, before any sync.
        assertTrue(db.messages(boris.id, anna.id).single().isEdited)

        // The edit reaches Борис here through his sync of the chat; no socket event is awaited.
        runBlocking { borisRepo.syncMessagesForChat(anna.id, boris.id) }
        val received = borisDb.messages(anna.id, boris.id).single()
        assertEquals("Исправлено", received.text)
        assertTrue(received.isEdited)
    }

    @Test
    fun aPhotoWithoutCaptionArrivesWithoutText() {
        val (anna, boris) = twoConnected()
        // Борис sends a photo with empty text. StubServer.start() returns the URL already set for
        // this JVM, so the media URL points at the running server.
        runBlocking { api.createMessageWithServerId(anna.id, boris.id, "", "IMAGE", mediaUrl = "${StubServer.start()}/files/sea.jpg") }
        assertEquals("", eventually { db.messages(boris.id, anna.id).singleOrNull() }.text)
    }

    @Test
    fun overlappingSyncsOfAChatStoreEachServerMessageOnce() {
        val anna = account("Анна")
        val boris = account("Борис")
        assertTrue(runBlocking { repo.login(anna.login, "pw") }.success)
        // Closes the socket so that the syncs below, not live delivery, bring in the five
        // messages.
        repo.socketService.disconnect()
        runBlocking { repeat(5) { api.createMessageWithServerId(anna.id, boris.id, "Сообщение $it") } }

        // Чат открыт, пока синхронизируется список
        runBlocking(Dispatchers.IO) {
            (List(4) { async { repo.syncMessagesForChat(boris.id, anna.id) } } + async { repo.syncAllCloudData() }).awaitAll()
        }

        // Four syncs of this chat and one full sync ran at once on the IO dispatcher. Exactly five
        // rows means each server message was stored once.
        assertEquals(5, db.messages(boris.id, anna.id).size)
    }

    @Test
    fun aNewGroupsFirstMessageArrivesUnderTheGroupsName() {
        val (_, boris, _, borisDb) = twoConnected()
        val group = runBlocking { repo.createGroup("Новая группа", listOf(boris.id)) }!!

        runBlocking { repo.sendMessage(group.id, "Всем привет", "Анна") }

        // Борис's chat row is expected to take the group's name once the first message reaches
        // him.
        eventually { runBlocking { borisDb.chatDao().getChatByIdAndAccount(group.id, boris.id) }?.takeIf { it.name == "Новая группа" } }
    }

    @Test
    fun anIncomingAdvertIsDroppedForAPremiumAccount() {
        val (anna, boris) = twoConnected()
        runBlocking { api.createMessageWithServerId(anna.id, boris.id, "Реклама", "AD") }
        eventually { db.messages(boris.id, anna.id).singleOrNull()?.takeIf { it.isAdvertisement && it.text == "Реклама" } }

        // Marks Анна's account as premium on the app's API client. From here on, incoming adverts
        // are expected to be dropped for her.
        repo.apiClient.setPremiumAccount(anna.id, true)
        runBlocking {
            api.createMessageWithServerId(anna.id, boris.id, "Реклама для Premium", "AD")
            // This ordinary text follows the advert. Seeing it stored shows the advert before it
            // has been handled, so the count below is meaningful.
            api.createMessageWithServerId(anna.id, boris.id, "После рекламы")
        }
        eventually { db.messages(boris.id, anna.id).find { it.text == "После рекламы" } }
        // Only the first advert, received before premium, is stored.
        assertEquals(1, db.messages(boris.id, anna.id).count { it.isAdvertisement })
    }

    @Test
    fun withTheConnectionLostATextGoesOutOverRest() {
        val (anna, boris) = twoConnected()
        repo.socketService.disconnect()

        runBlocking { repo.sendMessage(boris.id, "Без сокета", "Анна") }

        val sent = eventually { db.messages(boris.id, anna.id).singleOrNull()?.takeIf { it.sha256Hash!!.startsWith("srv_") } }
        val onServer = runBlocking { api.fetchMessages(anna.id, boris.id) }.single()
        assertEquals("Без сокета", onServer.text)
        // The local row and the server's copy share the same server id.
        assertEquals(sent.sha256Hash, onServer.sha256Hash)
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
