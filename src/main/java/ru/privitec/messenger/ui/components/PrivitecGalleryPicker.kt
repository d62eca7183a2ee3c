/*
 * Loads the device's photos from MediaStore, plus its videos unless only photos are wanted, and
 * shows them in a filterable three-column grid where taps build an ordered selection.
 * addDeviceMedia runs the two loaders at the same time and appends photos before videos. The
 * picker then sorts the merged list newest first and derives the album chips and the visible
 * subset from it. It hands the selection, caption and compression state to GallerySendPanel. Two
 * dialogs depend on shared state holders: a compression explanation and a preview, each shown
 * while its holder is set.
 */
package ru.privitec.messenger.ui.components

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * Both loaders start at once with async, but photos are awaited first, so the list holds all
 * photos and then all videos whatever order the queries finish in. The result is what the last
 * addAll returns, which reports no change when the video list is empty, as it is with onlyPhotos
 * set.
 */
suspend fun CoroutineScope.addDeviceMedia(
    items: MutableList<GalleryMediaItem>,
    context: Context,
    onlyPhotos: Boolean
): Boolean {
    val photosDeferred = async {
        loadDevicePhotos(context)
    }
    val videosDeferred = async {
         loadDeviceVideos(onlyPhotos, context)
    }
    val photos = photosDeferred.await()
    items.addAll(photos)
    val videos = videosDeferred.await()
    return items.addAll(videos)
}

 /**
  * Queries image rows and turns each into a GalleryMediaItem with isVideo false and a content URI
  * built from its id. Any exception ends the scan, but the rows read before it are still returned,
  * so a failed or refused query gives a partial or empty list and not an error.
  */
 fun loadDevicePhotos(context: Context): List<GalleryMediaItem> {
    val photosList = mutableListOf<GalleryMediaItem>()
    try {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
        )
        // This order only affects the cursor; the picker sorts the merged list again.
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        val cursor: Cursor? = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, sortOrder
        )
        cursor?.use { c ->
            val idCol = c.getColumnIndex(MediaStore.Images.Media._ID)
            val nameCol = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
            val bucketCol = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            while (c.moveToNext()) {
                // A missing _ID column skips every row, because no URI can be built without an id.
                if (idCol < 0) continue
                val id = c.getLong(idCol)
                // A null or absent name falls back to one built from the id, e.g. id 42 gives
                // image_42.jpg.
                val name = if (nameCol >= 0 && !c.isNull(nameCol)) c.getString(nameCol) else "image_${id}.jpg"
                val bucket = if (bucketCol >= 0 && !c.isNull(bucketCol)) c.getString(bucketCol) else "Камера"
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                ).toString()
                // Unlike the other columns this one uses getColumnIndexOrThrow, so a missing
                // DATE_ADDED column throws here and the catch below ends the scan. MediaStore
                // stores this value in seconds since the epoch.
                val dateAdded = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                photosList.add(
                    GalleryMediaItem(
                        id = id,
                        uri = uri,
                        isVideo = false,
                        name = name,
                        bucketName = bucket,
                        dateAdded = dateAdded
                    )
                )
            }
        }
    } catch (e: Exception) {
        // A failed query keeps whatever was collected so far
    }
    return photosList
}

 /**
  * Returns an empty list without querying when onlyPhotos is true. Otherwise it reads video rows
  * the same way loadDevicePhotos reads images and adds a duration label.
  */
 fun loadDeviceVideos(
    onlyPhotos: Boolean,
    context: Context
): List<GalleryMediaItem> {
    val videosList = mutableListOf<GalleryMediaItem>()
    if (!onlyPhotos) {
        try {
            val projection = arrayOf(
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_ADDED
            )
            val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
            val cursor: Cursor? = context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, sortOrder
            )
            cursor?.use { c ->
                val idCol = c.getColumnIndex(MediaStore.Video.Media._ID)
                val nameCol = c.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME)
                val durCol = c.getColumnIndex(MediaStore.Video.Media.DURATION)
                val bucketCol = c.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                while (c.moveToNext()) {
                    if (idCol < 0) continue
                    val id = c.getLong(idCol)
                    val name = if (nameCol >= 0 && !c.isNull(nameCol)) c.getString(nameCol) else "video_${id}.mp4"
                    val bucket = if (bucketCol >= 0 && !c.isNull(bucketCol)) c.getString(bucketCol) else "Видео"
                    // A missing duration counts as 0 ms, which shows as 0:00.
                    val durationMs = if (durCol >= 0 && !c.isNull(durCol)) c.getLong(durCol) else 0L
                    // Minutes are not folded into hours: 125000 ms gives 2:05, and 3725000 ms
                    // gives 62:05.
                    val seconds = (durationMs / 1000) % 60
                    val minutes = (durationMs / 1000) / 60
                    val durationText = String.format("%d:%02d", minutes, seconds)
                    val uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id
                    ).toString()
                    val dateAdded = c.getLong(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED))
                    videosList.add(
                        GalleryMediaItem(
                            id = id,
                            uri = uri,
                            isVideo = true,
                            durationText = durationText,
                            name = name,
                            bucketName = bucket,
                            dateAdded = dateAdded
                        )
                    )
                }
            }
        } catch (e: Exception) {
            // A failed query keeps whatever was collected so far
        }
    }
    return videosList
}

/** Placeholder text colour of the send panel. */
internal val charcoal = Color(0xFF5A5A5A)

/** Text style shorthand used by the send panel. */
internal fun galleryTextStyle(size: TextUnit, color: Color, weight: FontWeight = FontWeight.Normal) =
    TextStyle(fontSize = size, color = color, fontWeight = weight)

/**
 * Галерея устройства: фото и видео из MediaStore, фильтр по типу и альбому, выбор нескольких,
 * внизу GallerySendPanel. onSendMedia получает выбранное, подпись и "со сжатием".
 * onlyPhotos прячет видео, подпись и выбор сжатия (аватары, обои).
 */
@Composable
fun PrivitecGalleryPicker(
    onDismiss: () -> Unit,
    onSendMedia: (List<GalleryMediaItem>, String, Boolean) -> Unit,
    onlyPhotos: Boolean = false,
    selectionMode: Boolean = false,
) {
    val context = LocalContext.current
    // Holds the sorted device media. It stays empty until the load finishes, and the album chips
    // and the visible grid are computed from it.
    var allItems by remember { mutableStateOf<List<GalleryMediaItem>>(emptyList()) }
    // Turns false when the first load finishes and is never set back, so a later reload keeps
    // showing the old grid and not the spinner.
    var isLoading by remember { mutableStateOf(true) }
    var typeFilter by remember { mutableStateOf(GalleryMediaTypeFilter.ALL) }
    // Holds an album name. The ALL entry's title doubles as the value meaning no album filter.
    var bucketFilter by remember { mutableStateOf(GalleryMediaTypeFilter.ALL.title) }
    // Keeps tap order; an item's position here plus one is the number drawn on its tile. The list
    // is not cleared when filters change, so items hidden by a filter stay selected.
    val selectedItems = remember { mutableStateListOf<GalleryMediaItem>() }
    // These holders go as objects to GallerySendPanel, which can read and change them. A non-null
    // previewVideoItem opens the preview dialog at the bottom.
    val captionText = remember { mutableStateOf("") }
    val sendCompressed = remember { mutableStateOf(true) }
    val showCompressionInfo = remember { mutableStateOf(false) }
    val previewVideoItem = remember { mutableStateOf<GalleryMediaItem?>(null) }

    // The system back gesture acts like the close button.
    BackHandler(onBack = onDismiss)

    // Keyed on onlyPhotos, so the load runs on first composition and again if that flag changes.
    // Both the MediaStore queries and the sort run on Dispatchers.IO.
    LaunchedEffect(onlyPhotos) {
        // Photos and videos come as two lists; the comparators merge them newest first.
        allItems = withContext(Dispatchers.IO) {
            val items = mutableListOf<GalleryMediaItem>()
            addDeviceMedia(items, context, onlyPhotos)
            // Sorts by dateAdded descending and breaks ties by larger id first: two items dated
            // 100 with ids 5 and 9 come out as 9, then 5.
            items.sortedWith(IdDescendingAfter(DateAddedDescending()))
        }
        isLoading = false
    }

    // The ALL title comes first, then each album name once, in order of first appearance in the
    // newest-first list, so the album holding the newest item is second.
    val buckets = remember(allItems) { listOf(GalleryMediaTypeFilter.ALL.title) + allItems.map { it.bucketName }.distinct() }
    // Recomputed only when the items or either filter change. The ALL type passes every item,
    // VIDEOS passes only videos, and any other type keeps only items with isVideo false.
    val visibleItems = remember(allItems, typeFilter, bucketFilter) {
        allItems.filter { item ->
            (typeFilter == GalleryMediaTypeFilter.ALL || item.isVideo == (typeFilter == GalleryMediaTypeFilter.VIDEOS)) &&
                (bucketFilter == GalleryMediaTypeFilter.ALL.title || item.bucketName == bucketFilter)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF070707)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = textWhite)
                }
                Text(
                    text = if (onlyPhotos) "Фото" else "Галерея",
                    style = galleryTextStyle(18.sp, textWhite, FontWeight.Bold),
                    modifier = Modifier.weight(1f)
                )
                if (selectedItems.isNotEmpty()) {
                    Text("Выбрано: ${selectedItems.size}", style = galleryTextStyle(13.sp, neonYellow, FontWeight.SemiBold), modifier = Modifier.padding(end = 12.dp))
                }
            }
            // The type switch is hidden in photo-only mode, where typeFilter stays ALL.
            if (!onlyPhotos) {
                LiquidGlassSegmentedControl(
                    GalleryMediaTypeFilter.entries.map { it.title },
                    typeFilter.ordinal,
                    { index -> typeFilter = GalleryMediaTypeFilter.entries[index] },
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp)
                )
            }
            // Chips appear only with at least two distinct albums, since one album plus the ALL
            // entry gives size 2.
            if (buckets.size > 2) {
                LazyRow(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    items(buckets) { bucket ->
                        val active = bucket == bucketFilter
                        Text(
                            text = bucket,
                            style = galleryTextStyle(12.sp, if (active) Color.Black else textGray, FontWeight.SemiBold),
                            modifier = Modifier
                                .padding(horizontal = 4.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(if (active) neonYellow else Color(0xFF1A1A1A))
                                .clickable { bucketFilter = bucket }
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                        )
                    }
                }
            }
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The empty text also shows when the filters exclude every item, not only when the
                // device has no media.
                if (isLoading) {
                    CircularProgressIndicator(color = neonYellow)
                } else if (visibleItems.isEmpty()) {
                    Text("Нет фото и видео", style = galleryTextStyle(14.sp, textGray))
                } else {
                    // Keys are item URIs. Photos and videos are built on different MediaStore
                    // content URIs, so a photo and a video with the same id still get distinct
                    // keys. Every cell spans one column, and the content type groups cells by
                    // isVideo.
                    LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize()) {
                        items(
                            count = visibleItems.size,
                            key = { index -> visibleItems[index].uri },
                            span = GalleryItemsSpan({ _, _ -> GridItemSpan(1) }, visibleItems),
                            contentType = GalleryItemsContentType({ (it as GalleryMediaItem).isVideo }, visibleItems)
                        ) { index ->
                            val item = visibleItems[index]
                            // 0 means not selected. Removing an earlier pick renumbers the rest:
                            // picks A, B, C show 1, 2, 3, and after A is unselected B shows 1 and
                            // C shows 2.
                            val number = selectedItems.indexOf(item) + 1
                            // A tap toggles the item: a selected item is removed, any other is
                            // appended to the end of the selection.
                            Box(
                                modifier = Modifier
                                    .aspectRatio(1f)
                                    .padding(1.dp)
                                    .background(Color(0xFF161616))
                                    .clickable { if (number > 0) selectedItems.remove(item) else selectedItems.add(item) }
                            ) {
                                AsyncImage(
                                    model = item.uri,
                                    contentDescription = item.name,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                                if (item.isVideo) {
                                    Row(
                                        modifier = Modifier.align(Alignment.BottomStart).padding(4.dp)
                                            .clip(RoundedCornerShape(6.dp)).background(Color(0x99000000))
                                            .padding(horizontal = 4.dp, vertical = 1.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Icon(Icons.Default.Videocam, null, tint = textWhite, modifier = Modifier.size(12.dp))
                                        Text(item.durationText, style = galleryTextStyle(10.sp, textWhite))
                                    }
                                }
                                // The circle is always drawn; it fills with the accent colour and
                                // shows the number only when the item is selected.
                                Box(
                                    modifier = Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp)
                                        .clip(CircleShape)
                                        .background(if (number > 0) neonYellow else Color(0x55000000))
                                        .border(1.5.dp, Color.White, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    if (number > 0) Text("$number", style = galleryTextStyle(11.sp, Color.Black, FontWeight.Bold))
                                }
                            }
                        }
                    }
                }
            }
            // The send panel is shown while anything is selected and hidden when the selection
            // becomes empty.
            AnimatedVisibility(visible = selectedItems.isNotEmpty()) {
                // The value GallerySendPanel returns is remembered and then invoked, so it is
                // built again only when one of these four arguments changes. The state holders
                // need no keys because each is one remembered object kept across recompositions.
                remember(onlyPhotos, selectionMode, onSendMedia, onDismiss) {
                    GallerySendPanel(
                        onlyPhotos, selectionMode, onSendMedia, onDismiss, captionText,
                        sendCompressed, showCompressionInfo, selectedItems, previewVideoItem
                    )
                }()
            }
        }
    }

    // The flag is also handed to GallerySendPanel. Both dismissing the dialog and its button set
    // it back to false.
    if (showCompressionInfo.value) {
        AlertDialog(
            onDismissRequest = { showCompressionInfo.value = false },
            confirmButton = {
                TextButton(onClick = { showCompressionInfo.value = false }) { Text("Понятно", color = neonYellow) }
            },
            title = { Text("Сжатие") },
            text = {
                Text("Со сжатием фото и видео уменьшаются и уходят быстрее. Как файл отправляется оригинал без потери качества.")
            }
        )
    }

    // While previewVideoItem holds an item, a dialog shows it in a black 9:16 box. Dismissing
    // clears the holder, which removes the dialog.
    previewVideoItem.value?.let { item ->
        Dialog(onDismissRequest = { previewVideoItem.value = null }) {
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(9f / 16f).background(Color.Black), contentAlignment = Alignment.Center) {
                if (item.isVideo) {
                    // The factory sets the URI when the view is created. The prepared listener
                    // turns on looping and starts playback.
                    AndroidView(
                        factory = { ctx ->
                            VideoView(ctx).apply {
                                setVideoURI(Uri.parse(item.uri))
                                setOnPreparedListener { mp -> mp.isLooping = true; mp.start() }
                            }
                        },
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    // Items that are not videos use Fit, so the whole picture stays visible,
                    // unlike the cropped grid tiles.
                    AsyncImage(model = item.uri, contentDescription = item.name, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                }
            }
        }
    }
}
