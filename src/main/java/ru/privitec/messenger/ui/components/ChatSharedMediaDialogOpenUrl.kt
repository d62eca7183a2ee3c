/*
 * Builds a no-argument action that opens a URL with whatever activity handles a view intent.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Handle link click.
 */
internal class ChatSharedMediaDialogOpenUrl(private val url: String, private val context: Context) : Function0<Unit> {
    override fun invoke() {
        // Any exception from parsing or starting the activity, such as no app handling the link,
        // is caught and ignored, so the click does nothing.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }
}
