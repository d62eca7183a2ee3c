package ru.privitec.messenger.ui.components

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Starts the photo and video queries together. Returns true only when at least one video was
 * added, so it is always false with onlyPhotos.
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
    // Awaiting photos first keeps photos ahead of videos in items, whichever query finishes first.
    val photos = photosDeferred.await()
    items.addAll(photos)
    val videos = videosDeferred.await()
    return items.addAll(videos)
}

 fun loadDevicePhotos(context: Context): List<GalleryMediaItem> {
    val photosList = mutableListOf<GalleryMediaItem>()
    try {
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED
        )
        // Newest first within this list only; photos and videos are not merged by date.
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        val cursor: Cursor? = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection, null, null, sortOrder
        )
        cursor?.use { c ->
            val idCol = c.getColumnIndex(MediaStore.Images.Media._ID)
            val nameCol = c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)
            val bucketCol = c.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
            var count = 0
            while (c.moveToNext()) {
                // Without an _ID column every row is skipped and the result is empty.
                if (idCol < 0) continue
                val id = c.getLong(idCol)
                // A null or missing name falls back to one built from the id, e.g. image_42.jpg.
                val name = if (nameCol >= 0 && !c.isNull(nameCol)) c.getString(nameCol) else "image_${id}.jpg"
                val bucket = if (bucketCol >= 0 && !c.isNull(bucketCol)) c.getString(bucketCol) else "Камера"
                val uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id
                ).toString()
                // A missing DATE_ADDED column throws here, and the catch returns the rows
                // collected before it.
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
                count++
            }
        }
    } catch (e: Exception) {
        // A failed query keeps whatever was collected so far
    }
    return photosList
}

 fun loadDeviceVideos(
    onlyPhotos: Boolean,
    context: Context
): List<GalleryMediaItem> {
    val videosList = mutableListOf<GalleryMediaItem>()
    // With onlyPhotos no query runs and an empty list is returned.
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
                var count = 0
                while (c.moveToNext()) {
                    if (idCol < 0) continue
                    val id = c.getLong(idCol)
                    val name = if (nameCol >= 0 && !c.isNull(nameCol)) c.getString(nameCol) else "video_${id}.mp4"
                    val bucket = if (bucketCol >= 0 && !c.isNull(bucketCol)) c.getString(bucketCol) else "Видео"
                    // A missing or null duration counts as zero and shows as 0:00.
                    val durationMs = if (durCol >= 0 && !c.isNull(durCol)) c.getLong(durCol) else 0L
                    val seconds = (durationMs / 1000) % 60
                    // Minutes are not wrapped into hours: 125000 ms gives 2:05, and 3725000 ms
                    // gives 62:05.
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
                            duration = durationText,
                            name = name,
                            bucketName = bucket,
                            dateAdded = dateAdded
                        )
                    )
                    count++
                }
            }
        } catch (e: Exception) {
            // A failed query keeps whatever was collected so far
        }
    }
    return videosList
}
