/*
 * Uses PrivitecApiClient alone against the stub server. It registers accounts, creates a text and
 * a captioned photo, reads both back as a chat and as messages, and uploads a file while recording
 * the reported progress.
 */
package ru.privitec.messenger.data.network

import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.security.AuthSessionStore

@RunWith(RobolectricTestRunner::class)
class PrivitecApiClientTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val api = PrivitecApiClient(context)
    /**
     * The nanoTime suffix gives each call a new login, so repeated registrations against the same
     * server do not collide.
     */
    private fun register(name: String) = runBlocking {
        api.register("${name}_${System.nanoTime() % 1_000_000_000}", name, "", "pw")
    }

    @Test
    fun chatsAndMessagesComeFromTheServersJson() = runBlocking {
        val anna = register("Анна")
        val boris = register("Борис")
        // the token from /auth/register is kept for the account's Bearer header
        assertEquals(anna.token, AuthSessionStore(context).read(anna.userId!!))
        // The first argument is the receiving account and the second the sender: here Анна writes
        // to Борис, as the assertions below show.
        api.createMessageWithServerId(boris.userId!!, anna.userId!!, "Привет")
        api.createMessageWithServerId(boris.userId!!, anna.userId!!, "", "IMAGE", caption = "Фото", mediaUrl = "${PrivitecApiClient.BASE_URL}/files/x.jpg")

        val chat = api.fetchChats(boris.userId!!).single()
        assertEquals(anna.userId, chat.id)
        assertEquals("Анна", chat.name)
        // The photo was sent with empty text, so the chat preview shows its caption.
        assertEquals("Фото", chat.lastMessage)

        // Destructuring takes the first two messages in creation order: the text, then the photo.
        val (text, image) = api.fetchMessages(anna.userId!!, boris.userId!!)
        assertEquals("Привет", text.text)
        assertEquals("Анна", text.senderName)
        assertTrue(!text.isFromMe && text.sha256Hash!!.startsWith("srv_"))
        assertEquals("IMAGE", image.mediaType)
        assertEquals("Фото", image.text)
        assertEquals("${PrivitecApiClient.BASE_URL}/files/x.jpg", image.mediaUrl)
    }

    @Test
    fun uploadReturnsTheFilesUrlAndReportsProgress() = runBlocking {
        val uid = register("Вера").userId!!
        val file = File.createTempFile("upload", ".bin").apply { writeBytes(ByteArray(300 * 1024) { it.toByte() }) }
        val progress = mutableListOf<Long>()
        val url = api.uploadFile(context, file.path, "photo.bin", uid, { sent, total, _ -> progress += sent; assertEquals(file.length(), total) })
        // The 300 KiB file (307 200 bytes) is reported at 131 072 and 262 144 bytes and then at
        // its full length. So progress comes every 128 KiB and once more at the end.
        assertEquals(listOf(128L * 1024, 256L * 1024, file.length()), progress)
        assertTrue(url, url.startsWith("${PrivitecApiClient.BASE_URL}/files/"))
        assertEquals(file.length(), java.net.URL(url).readBytes().size.toLong())
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
