package ru.privitec.messenger.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textDarkGray

/**
 * Both constructor arguments belong to the caller; this class only reads indexing and launches the
 * picker, and never writes either one.
 */
internal class EmptyFolderContent(private val systemPickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val indexing: MutableState<Boolean>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope){
        //Empty folder or indexing still running
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 50.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                Icon(Icons.Default.FolderOpen, null, modifier = Modifier.size(46.dp), tint = textDarkGray)
                Spacer(Modifier.height(8.dp))
                // Reading indexing.value here subscribes this composition to the flag, so the text
                // recomposes by itself when indexing finishes, for example going from the
                // searching notice to the empty-folder notice.
                Text(
                    if (indexing.value) "Ищем файлы…" else "В этой папке нет файлов",
                    color = textDarkGray, fontSize = 14.sp
                )
                Spacer(Modifier.height(12.dp))
                OutlinedButton(
                    onClick = { systemPickerLauncher.launch("*/*") },
                    border = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(neonYellow)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = neonYellow)
                ) { Text("Выбрать через системный плеер") }
            }
        }
    }
}
