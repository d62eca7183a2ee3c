/*
 * Checks attachments end to end between two accounts. Анна uses the app's UI and shared database,
 * while Борис is a second repository over an in-memory Room database, so what reaches him can be
 * read straight from his tables. The first test sends a captioned photo, a file, a saved sticker
 * and a sticker made from a gallery photo. It also cancels an upload that GatedMediaStore holds
 * open, then lists the shared media. The second test has Борис send two photos and works the
 * viewer's zoom, pan and swipe. Construction order matters: accounts are registered and Анна
 * signed in before Boris's repository is created and the rule opens Анна's chat with him.
 */
package ru.privitec.messenger.ui.screens

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.data.stickers.PrivitecStickerManager
import ru.privitec.messenger.ui.components.PanelTab
import ru.privitec.messenger.ui.components.PrivitecSticker
import ru.privitec.messenger.ui.components.TestMediaStore
import ru.privitec.messenger.ui.components.insertDevicePhoto
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/** Анна в приложении шлёт Борису вложения; Борис — второй репозиторий над своей базой. */
@RunWith(RobolectricTestRunner::class)
class ConversationAttachmentsTest {
    private val app = ApplicationProvider.getApplicationContext<PrivitecApplication>()
    /**
     * Runs before accounts and registrations, because property initializers and init blocks
     * execute in declaration order.
     */
    init { newProcess() }
    private val accounts = StubAccounts(app)
    private val anna = accounts.register("anna")
    private val boris = accounts.register("boris")
    /**
     * Boris's own in-memory database, kept apart from the app's shared one that Анна uses.
     */
    private val borisDb = Room.inMemoryDatabaseBuilder(app, PrivitecDatabase::class.java).build()

    init {
        // Анна must be signed in before the rule below opens her chat with Борис.
        runBlocking { assertTrue(app.repository.login(anna.username!!, "pw").success) }
    }
    /**
     * Created only after Анна's login, following the declaration order.
     */
    private val borisRepo = accounts.secondDevice(boris, borisDb)

    @get:Rule
    val composeRule = appOpenOnChat(app, boris.userId)

    /**
     * Closes both repositories' sockets so that one test's connections do not carry into the next.
     */
    @After
    fun disconnect() = listOf(borisRepo, app.repository).forEach { it.socketService.disconnect() }

    private fun await(what: String, probe: () -> Boolean) = composeRule.await(what, probe)
    private fun shown(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Boris's copy of the chat with Анна. lastOrNull returns the latest row of that type in the
     * DAO's order, so a later sticker check sees the newest sticker.
     */
    private fun borisGot(type: String): MessageEntity? =
        runBlocking { borisDb.messageDao().getExistingMessagesForChatAndAccount(anna.userId!!, boris.userId!!) }.lastOrNull { it.mediaType == type }
    /**
     * Анна's side of the same chat, read from the app's shared database with the identifiers in
     * the opposite order.
     */
    private fun mine() = runBlocking { PrivitecDatabase.getInstance(app).messageDao().getExistingMessagesForChatAndAccount(boris.userId!!, anna.userId!!) }
    private fun pickFromGallery(name: String) {
        composeRule.onNodeWithContentDescription("Прикрепить").performClick()
        composeRule.onNodeWithText("Фото или видео").performClick()
        // Gallery thumbnails are described by file name, and they load asynchronously.
        await(name) { composeRule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithContentDescription(name).performClick()
    }

    @Test
    fun photoFileAndStickerReachTheOtherAccountACancelledUploadFailsAndSharedMediaListsThem() {
        // Installed under the MediaStore authority, so the app's gallery and file reads go through
        // the gated store.
        Robolectric.setupContentProvider(GatedMediaStore::class.java, MediaStore.AUTHORITY)
        // The photo with id 8 is used again below as the source of the custom sticker, whose
        // uploaded bytes must equal this file's.
        val sea = insertDevicePhoto(app, 8, "sea.jpg")
        // Id GATED: reading this image for upload blocks until the gate opens.
        insertDevicePhoto(app, GATED, "big.jpg")
        // Both sockets must be live before any send, because Boris's checks read only what his
        // repository receives.
        await("сокеты") { shown(boris.name!!) && borisRepo.isSocketConnected.value && app.repository.isSocketConnected.value }

        // Фото с подписью из галереи: Борис получает его по адресу на сервере; у Анны оно открывается в просмотре
        pickFromGallery("sea.jpg")
        // Matching the "Подпись" text picks the caption field rather than the chat's message
        // input.
        composeRule.onNode(hasSetTextAction() and hasText("Подпись")).performTextInput("Море")
        composeRule.onNodeWithText("Отправить в Fragment").performClick()
        await("фото у Бориса") { borisGot("IMAGE")?.text == "Море" }
        val url = borisGot("IMAGE")!!.mediaUrl!!
        // A URL under the stub's base shows that the photo was uploaded rather than sent as a
        // local path.
        assertTrue(url, url.startsWith(StubServer.start()))
        // Fetching the URL proves the server actually serves non-empty content.
        OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { assertTrue(it.body!!.bytes().isNotEmpty()) }
        composeRule.onNodeWithContentDescription("Фото").performClick()
        // The download action appears only in the full-screen viewer.
        await("просмотр") { composeRule.onAllNodesWithContentDescription("Скачать").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithContentDescription("Закрыть").performClick()

        // Файл из проводника и стикер из панели
        File(Environment.getExternalStorageDirectory().apply { mkdirs() }, "notes.txt").writeText("план")
        composeRule.onNodeWithContentDescription("Прикрепить").performClick()
        composeRule.onNodeWithText("Файл").performClick()
        await("notes.txt") { shown("notes.txt") }
        composeRule.onNodeWithText("notes.txt").performClick()
        composeRule.onNodeWithText("Отправить: notes.txt").performClick()
        await("файл у Бориса") { borisGot("FILE") != null }
        // A saved custom sticker with a URL outside the stub server. Борис must get that same URL
        // (no upload).
        runBlocking { PrivitecStickerManager.saveSticker(app, PrivitecSticker("s1", "Котик", "http://media/cat.webp", isCustom = true)) }
        composeRule.onNodeWithContentDescription("Эмодзи и стикеры").performClick()
        composeRule.onNodeWithText(PanelTab.STICKERS.title).performClick()
        composeRule.onNodeWithContentDescription("Котик").performClick()
        await("стикер у Бориса") { borisGot("STICKER")?.mediaUrl == "http://media/cat.webp" }
        // Свой стикер из фото галереи («Создать») приходит Борису адресом на сервере
        composeRule.onNodeWithContentDescription("Эмодзи и стикеры").performClick()
        composeRule.onNodeWithText(PanelTab.STICKERS.title).performClick()
        composeRule.onNodeWithText("Создать").performClick()
        // "Создать" starts a picker for result. The shadow answers it with RESULT_OK and the
        // content URI of image 8 (sea.jpg), so the new sticker is built from that photo.
        shadowOf(composeRule.activity).run { receiveResult(peekNextStartedActivityForResult().intent, Activity.RESULT_OK, Intent().setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 8))) }
        await("свой стикер") { composeRule.onAllNodesWithContentDescription("Мой стикер").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithContentDescription("Мой стикер").performClick()
        // The server prefix tells this sticker apart from the earlier one.
        await("свой стикер у Бориса") { borisGot("STICKER")?.mediaUrl?.startsWith(StubServer.start()) == true }
        // The served bytes equal sea.jpg's bytes, so the photo was uploaded unchanged as the
        // sticker.
        OkHttpClient().newCall(Request.Builder().url(borisGot("STICKER")!!.mediaUrl!!).build()).execute().use { assertArrayEquals(sea.readBytes(), it.body!!.bytes()) }

        // Загрузка, отменённая на ходу, оставляет сообщение неотправленным
        pickFromGallery("big.jpg")
        // Sends big.jpg as a file. Its upload then blocks in GatedMediaStore until the gate opens.
        composeRule.onNodeWithText("Отправить как файл").performClick()
        composeRule.onNodeWithText("Отправить в Fragment").performClick()
        // the row shows before the send has registered its upload job, which the cancel stops (the view model's
        // repository: its application is the first one the sandbox's AndroidViewModelFactory saw)
        val uploads = ViewModelProvider(composeRule.activity)[MessengerViewModel::class.java].repository.mediaUploadJobs
        // Cancelling only has an effect once the job is registered, hence the second condition.
        await("ход загрузки") { composeRule.onAllNodesWithContentDescription("Отменить загрузку").fetchSemanticsNodes().isNotEmpty() && uploads.isNotEmpty() }
        composeRule.onNodeWithContentDescription("Отменить загрузку").performClick()
        // Releases the blocked reading thread. Without this it would wait forever; the cancel
        // already made the result irrelevant.
        gate.countDown()
        // The message must be marked CANCELLED in Анна's database and shown on screen as unsent.
        await("не отправлено") { shown("Не отправлено") && mine().any { it.fileName == "big.jpg" && it.status == "CANCELLED" } }
        // The unsent row must not carry the sent mark.
        composeRule.onNode(hasText("Не отправлено")).assert(!hasContentDescription("Отправлено"))

        // Общие медиа из профиля собеседника: фото среди медиа, файл среди файлов
        composeRule.onNodeWithText(boris.name!!).performClick()
        composeRule.onNodeWithText("Медиа, файлы и ссылки").performClick()
        // Matching inside the dialog excludes the chat bubbles behind it. Exactly one photo is
        // expected, because big.jpg was sent as a file and cancelled.
        await("медиа") { composeRule.onAllNodes(hasContentDescription("Фото") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 1 }
        composeRule.onNodeWithText("Файлы").performClick()
        // Only notes.txt is expected under files.
        await("файлы") { composeRule.onAllNodes(hasText("notes.txt") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun theViewerSwipesToTheChatsOtherPhotoAndADoubleTapOrAPinchZoomsAndReturns() {
        // The plain store, with no gate, because nothing here is uploaded from Анна's side.
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        await("сокеты") { borisRepo.isSocketConnected.value && app.repository.isSocketConnected.value }
        // one after the other: the second is the newer
        listOf("Море", "Горы").forEachIndexed { i, caption ->
            runBlocking { borisRepo.sendMediaMessage(anna.userId!!, insertDevicePhoto(app, 20L + i, "$i.jpg").path, "IMAGE", caption, "$i.jpg") }
            await(caption) { shown(caption) }
        }
        composeRule.onNodeWithText("Море").performClick()
        val photo = composeRule.onNode(hasContentDescription("Фото") and hasAnyAncestor(isDialog()))
        fun inViewer(text: String) = composeRule.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()
        // the zoom as the screen shows it: the photo scaled about its centre moves its left edge left
        fun zoom() = photo.fetchSemanticsNode().let { 1 - 2 * it.positionInRoot.x / it.size.width }
        await("Море в просмотре") { inViewer("Море") }

        // A double tap zooms to 2.5x, and a second one goes back to 1x.
        photo.performTouchInput { doubleClick() }
        await("2.5x") { abs(zoom() - 2.5f) < 0.01f }
        photo.performTouchInput { doubleClick() }
        await("1x") { abs(zoom() - 1f) < 0.01f }
        // The 1x position, which must come back after the pinch in and out.
        val place = photo.fetchSemanticsNode().positionInRoot
        // on the dialog: the zoomed photo's own coordinates are scaled with it
        fun pinch(from: Float, to: Float) = composeRule.onNode(isDialog()).performTouchInput {
            pinch(center - Offset(from, 0f), center - Offset(to, 0f), center + Offset(from, 0f), center + Offset(to, 0f))
        }
        // Fingers start 20 px either side of the centre and spread to 120, so the span grows from
        // 40 to 240.
        pinch(20f, 120f)
        await("pinched in") { zoom() > 1.5f }
        // zoomed, one finger moves the photo
        val zoomedY = photo.fetchSemanticsNode().positionInRoot.y
        // A 60 px drag is accepted once the photo moves by more than 30, which leaves room for
        // touch slop.
        photo.performTouchInput { swipe(center, center + Offset(0f, 60f)) }
        await("moved") { photo.fetchSemanticsNode().positionInRoot.y > zoomedY + 30f }
        pinch(120f, 10f)
        // Pinching back must reset both the zoom and the pan, so the photo returns to the exact
        // spot it had at 1x.
        await("pinched back to 1x in its place") { photo.fetchSemanticsNode().positionInRoot == place }
        // At 1x a swipe changes the photo instead of panning, and left leads to the newer one.
        photo.performTouchInput { swipeLeft() }
        await("Горы в просмотре") { inViewer("Горы") && !inViewer("Море") }
        // a single tap still hides the controls
        photo.performClick()
        await("без подписи") { !inViewer("Горы") }
    }

    companion object {
        /**
         * Media id of big.jpg. GatedMediaStore compares it with the URI's last path segment.
         */
        const val GATED = 9L
        /** Opened only once the test lets it: the upload of that image is still on its way when cancelled. */
        val gate = CountDownLatch(1)
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}

/**
 * Returns the parent's file and then may block on the gate. The stack check keeps gallery
 * thumbnails of the same id from waiting.
 */
class GatedMediaStore : TestMediaStore() {
    override fun openFile(uri: Uri, mode: String) = super.openFile(uri, mode).also {
        // only the upload's copy waits, not the gallery's thumbnails
        if (uri.lastPathSegment == ConversationAttachmentsTest.GATED.toString() &&
            Thread.currentThread().stackTrace.any { it.className.endsWith("PrivitecFileStorage") }) ConversationAttachmentsTest.gate.await()
    }
}
