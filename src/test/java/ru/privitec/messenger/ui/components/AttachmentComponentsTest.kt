/*
 * Tests the attachment widgets one composable at a time. Each test replaces MainActivity's content
 * with a single component and feeds it data from a fake media store, from files on Robolectric's
 * external storage, from a shadow media player or from the sticker manager. It then clicks through
 * the component and checks the values its callbacks receive. TestMediaStore answers the media
 * authority: it keeps inserted image rows in memory to answer queries and maps ids to files for
 * openFile. insertDevicePhoto writes a real JPEG and lists it there.
 */
package ru.privitec.messenger.ui.components

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.children
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.File
import kotlinx.coroutines.runBlocking
import com.airbnb.lottie.LottieCompositionFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.privitec.messenger.data.media.PrivitecAudioPlayerManager
import ru.privitec.messenger.data.stickers.PrivitecStickerManager
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.data.local.MessageEntity

@RunWith(RobolectricTestRunner::class)
class AttachmentComponentsTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun galleryPickerListsDevicePhotosAndSendsThePickWithCaptionAndCompressionChoice() {
        // Registering under MediaStore.AUTHORITY routes the picker's media queries to
        // TestMediaStore.
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        composeRule.activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            // Id 7 becomes the last path segment of the URI the picker reports, as asserted below.
            put(MediaStore.Images.Media._ID, 7L)
            put(MediaStore.Images.Media.DISPLAY_NAME, "beach.jpg")
            put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Камера")
            put(MediaStore.Images.Media.DATE_ADDED, 1_700_000_000L)
        })
        var sent: Triple<List<GalleryMediaItem>, String, Boolean>? = null
        composeRule.activity.setContent {
            PrivitecGalleryPicker(onDismiss = {}, onSendMedia = { items, caption, compressed -> sent = Triple(items, caption, compressed) })
        }
        // The picker fills its grid asynchronously, so the test waits for the photo's tile.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithContentDescription("beach.jpg").fetchSemanticsNodes().isNotEmpty() }

        composeRule.onNodeWithContentDescription("beach.jpg").performClick()
        // The caption field is the only node here that accepts text input.
        composeRule.onNode(hasSetTextAction()).performTextInput("Закат")
        // Choosing to send as a file makes the picker report compressed as false.
        composeRule.onNodeWithText("Отправить как файл").performClick()
        composeRule.onNodeWithText("Отправить в Fragment").performClick()

        val (items, caption, compressed) = sent!!
        assertEquals(listOf("content://media/external/images/media/7"), items.map { it.uri })
        assertEquals("Закат", caption)
        assertEquals(false, compressed)
    }

    @Test
    fun sharedMediaDialogPutsAPhotoUnderMediaAndAFileUnderFiles() {
        val photo = MessageEntity(id = 1, chatId = "c", text = "", senderName = "A", isFromMe = true, timestamp = "10:00",
            mediaUrl = "http://media/p.jpg", mediaType = "IMAGE")
        val file = photo.copy(id = 2, mediaUrl = "http://media/doc.pdf", mediaType = "FILE", fileName = "doc.pdf")
        var opened: Pair<String, String>? = null
        var fileClicked: Pair<String, String>? = null
        composeRule.activity.setContent {
            ChatSharedMediaDialog(listOf(photo, file), onDismiss = {},
                onMediaClick = { url, type, _, _ -> opened = url to type }, onFileClick = { name, url -> fileClicked = name to url })
        }

        // The media tab is shown first, so the file is not listed yet.
        assertEquals(0, composeRule.onAllNodesWithText("doc.pdf").fetchSemanticsNodes().size)
        composeRule.onNodeWithContentDescription("Фото").performClick()
        assertEquals("http://media/p.jpg" to "IMAGE", opened)

        composeRule.onNodeWithText("Файлы").performClick()
        // On the files tab the photo thumbnail is gone and the file name is listed.
        assertEquals(0, composeRule.onAllNodesWithContentDescription("Фото").fetchSemanticsNodes().size)
        composeRule.onNodeWithText("doc.pdf").performClick()
        assertEquals("doc.pdf" to "http://media/doc.pdf", fileClicked)
    }

    @Test
    fun fileExplorerAsksHowToSendAPhotoAndSendsOtherFilesAsTheyAre() {
        // Robolectric's external storage directory is created first so the explorer has a root to
        // list.
        val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        // Ten zero bytes are enough, since the test only needs a file with a .jpg name.
        File(root, "pic.jpg").writeBytes(ByteArray(10))
        File(root, "note.txt").writeText("hi")
        var media: Triple<String, String, Boolean>? = null
        var sentFile: Triple<String, String, String>? = null
        composeRule.activity.setContent {
            PrivitecFileExplorer(onDismiss = {}, onSendFile = { n, p, s -> sentFile = Triple(n, p, s) },
                onSendMedia = { n, p, v -> media = Triple(n, p, v) })
        }
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("pic.jpg").fetchSemanticsNodes().isNotEmpty() }

        composeRule.onNodeWithText("pic.jpg").performClick()
        composeRule.onNodeWithText("Отправить: pic.jpg").performClick()
        // The photo option passes the name, the absolute path and false to onSendMedia.
        composeRule.onNodeWithText("Как фото (со сжатием)").performClick()
        assertEquals(Triple("pic.jpg", File(root, "pic.jpg").absolutePath, false), media)

        composeRule.onNodeWithText("note.txt").performClick()
        composeRule.onNodeWithText("Отправить: note.txt").performClick()
        // A file without the photo prompt goes straight to onSendFile, with its size formatted
        // from the two bytes of "hi".
        assertEquals(Triple("note.txt", File(root, "note.txt").absolutePath, "2 Б"), sentFile)
    }

    @Test
    fun audioPlayerWidgetShowsThePlayingTrackExpandsAndCyclesSpeed() {
        val url = "http://media/voice.ogg"
        // Gives the shadow player a 60000 ms track with zero preparation delay, so playing this
        // URL succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(60_000, 0))
        composeRule.activity.setContent { PrivitecAudioPlayerWidget() }
        // Play, and the later speed and stop calls, run on the UI thread through the rule.
        composeRule.runOnUiThread { PrivitecAudioPlayerManager.play(composeRule.activity, url, "Голос Анны") }
        composeRule.waitForIdle()
        assertEquals(true, PrivitecAudioPlayerManager.isPlaying.value)

        composeRule.onNodeWithText("Голос Анны").assertExists()
        composeRule.onNodeWithContentDescription("Развернуть").performClick()
        composeRule.onNodeWithText("PRIVITEC AUDIO").assertExists()
        composeRule.onNodeWithText("1x").assertExists()
        // cycleSpeed moves the speed from 1x to 1.5x, and the label follows.
        composeRule.runOnUiThread { PrivitecAudioPlayerManager.cycleSpeed() }
        composeRule.onNodeWithText("1.5x").assertExists()
        composeRule.runOnUiThread { PrivitecAudioPlayerManager.stop() }
        composeRule.waitForIdle()
        // After stop, the widget no longer shows the track title.
        assertEquals(0, composeRule.onAllNodesWithText("Голос Анны").fetchSemanticsNodes().size)
    }

    @Test
    fun mediaViewerPlaysEachVideoStickerItIsGiven() {
        // This is Compose state, so assigning a new URL below recomposes the same viewer.
        var sticker by mutableStateOf("http://media/one.mp4")
        composeRule.activity.setContent { PrivitecMediaViewerDialog(mediaUrl = sticker, mediaType = "STICKER", onDismiss = {}) }
        // Searches the view tree depth-first for the first VideoView.
        fun View.video(): VideoView? = this as? VideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.video() }
        // Reads the URI given to the shadow VideoView in the latest dialog's window, once Compose
        // is idle.
        fun playing() = composeRule.runOnIdle { shadowOf(ShadowDialog.getLatestDialog().window!!.decorView.video()!!).videoURIString }
        assertEquals("http://media/one.mp4", playing())
        sticker = "http://media/two.mp4" // the next one, in the same viewer
        assertEquals("http://media/two.mp4", playing())
    }

    @Test
    fun stickerPanelSendsASavedStickerAndDeletesItOnLongPress() {
        runBlocking {
            // Saved as custom, so it lands in customStickers and shows in the panel's sticker tab.
            PrivitecStickerManager.saveSticker(composeRule.activity, PrivitecSticker("s1", "Котик", "http://media/cat.webp", isCustom = true))
        }
        var sent: Pair<String, String>? = null
        var closed = false
        composeRule.activity.setContent {
            PrivitecEmojiStickerPanel(onEmojiClick = {}, onSendSticker = { url, name -> sent = url to name }, onClose = { closed = true })
        }
        composeRule.onNodeWithText(PanelTab.STICKERS.title).performClick()
        composeRule.onNodeWithContentDescription("Котик").performClick()
        assertEquals("http://media/cat.webp" to "Котик", sent)
        // Sending a sticker also closes the panel.
        assertEquals(true, closed)

        // A long press opens the delete prompt; the deletion finishes asynchronously, hence the
        // wait below.
        composeRule.onNodeWithContentDescription("Котик").performTouchInput { longClick() }
        composeRule.onNodeWithText("Удалить").performClick()
        composeRule.waitUntil(5_000) { PrivitecStickerManager.customStickers.value.isEmpty() }
    }

    @Test
    fun everyRegistryLottieAssetIsAnAnimationThatLoads() {
        PrivitecLottieRegistry.animatedEmojis.forEach { emoji ->
            val path = PrivitecLottieRegistry.getAssetForEmoji(emoji)!!
            // fromAssetSync yields a null value when the asset cannot be loaded; the path serves
            // as the failure message.
            assertNotNull(path, LottieCompositionFactory.fromAssetSync(composeRule.activity, path).value)
        }
        // Pins the registry size, so adding or removing an emoji animation means changing this
        // count.
        assertEquals(21, PrivitecLottieRegistry.animatedEmojis.size)
    }
}

/** A photo on the device: a JPEG in the app's cache, listed in the media store (a TestMediaStore) under [id] and [name]. */
fun insertDevicePhoto(context: Context, id: Long, name: String): File = File(context.cacheDir, name).apply {
    // A real 64x48 JPEG at quality 80, so code that decodes the file gets an image.
    outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
    context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put(MediaStore.Images.Media._ID, id); put(MediaStore.Images.Media.DISPLAY_NAME, name)
        // DATE_ADDED grows with the id, so larger ids are newer. DATA points at the file, so
        // openFile serves it.
        put(MediaStore.Images.Media.DATE_ADDED, 1_700_000_000L + id); put(MediaStore.Images.Media.DATA, path)
    })
}

/** The device's media store as far as the app reads and writes it: image rows the test inserts, files by id. */
open class TestMediaStore : ContentProvider() {
    /**
     * Image rows in insertion order, which is the order query returns them in.
     */
    private val images = mutableListOf<ContentValues>()
    /**
     * Files by media id, the lookup openFile uses.
     */
    private val files = mutableMapOf<Long, File>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // A row without an id (a new download) gets one, and a file of its own.
        val id = values!!.getAsLong(MediaStore.MediaColumns._ID) ?: (1000L + files.size)
        // Without a DATA path, the file is media_<id> in the app's cache directory.
        files[id] = File(values.getAsString(MediaStore.MediaColumns.DATA) ?: File(context!!.cacheDir, "media_$id").path)
        // Only inserts into the external images collection are listed by query; other inserts just
        // get a file.
        if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) images += values
        return ContentUris.withAppendedId(uri, id)
    }
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            // Each row gives the projection's columns in order, with null for columns the row
            // lacks. Selection, arguments and sort are ignored, and a query needs a projection.
            if (uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI) images.forEach { v -> addRow(projection!!.map { v.get(it) }) }
        }
    override fun getType(uri: Uri): String? = null
    /**
     * getValue throws for an id that was never inserted.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode))
    /**
     * Updates and deletes change nothing and report zero rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
