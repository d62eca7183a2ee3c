/*
 * Shows a story upload progress card while the given StoryUpload state is active: a label with the
 * percentage, a cancel button that calls onCancel, an optional megabyte counter and a progress bar
 * driven by the same percent.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextGray
import ru.privitec.messenger.ui.theme.TextWhite
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

@Composable
fun StoryUploadProgress(
    state: MessengerViewModel.StoryUpload,
    onCancel: () -> Unit
) {
    // An inactive upload emits no UI at all, so the card leaves the layout instead of showing zero
    // progress.
    if (!state.active) return
    Surface(
        color = Color(0xEE252A35),
        shape = RoundedCornerShape(22.dp),
        modifier = Modifier.fillMaxWidth().padding(8.dp)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${state.label} · ${state.percent}%", color = TextWhite, modifier = Modifier.weight(1f))
                TextButton(onClick = onCancel) { Text("✕", color = Color(0xFFFF7AA2)) }
            }
            // Bytes are divided by 1048576 (1024×1024), so 5242880 of 10485760 reads "5.0 / 10.0"
            // with the default locale's decimal separator; a zero total hides this line.
            if (state.total > 0) {
                Text(String.format(Locale.getDefault(), "%.1f / %.1f МБ", state.bytes / 1048576.0, state.total / 1048576.0), color = TextGray)
            }
            // The progress lambda is rebuilt only when state changes, mapping percent 45 to 0.45.
            val animProgress = remember(state) {
                { state.percent / 100f }
            }
            LinearProgressIndicator(
                progress = animProgress,
                modifier = Modifier.fillMaxWidth(),
                color = NeonYellow
            )
        }
    }
}
