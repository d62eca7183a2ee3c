/*
 * Draws the inside of an update button as a row: a black download icon, an 8dp gap, then a bold
 * label. The label reads the shared update state, so it recomposes when a check stores new info.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.privitec.messenger.data.update.AppUpdateInfo

@Composable
fun RowScope.UpdateButtonContent(updateInfo: androidx.compose.runtime.MutableState<AppUpdateInfo?>) {
    Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.Black)
    Spacer(modifier = Modifier.width(8.dp))
    // Read once, so the null check and isNewer use the same value.
    val remoteInfo = updateInfo.value
    // With versionName "2.1" and isNewer true the label names v2.1; null info or isNewer false
    // gives the generic APK download text.
    val text = if (remoteInfo != null && remoteInfo.isNewer) "Обновить до v${remoteInfo.versionName}" else "Скачать свежую сборку APK"
    Text(text, color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
}
