/*
 * Shows a short toast with the exception's message after a failed save.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast

fun showSaveError(e: Exception, context: Context) {
    Toast.makeText(context, "Ошибка сохранения: ${e.message}", Toast.LENGTH_SHORT).show()
}
