/*
 * Draws one device or session row: an icon tile, the device name, a status line, an optional login
 * date and, for devices other than the current one, an end-session button. The caller extracts the
 * name and date strings and owns both state holders. The button does not remove anything itself;
 * it stores the device object in confirmDeleteDevice, and acting on that value is left to whoever
 * reads that state. While actionBusy is true the button stays disabled.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.onlineGreen
import ru.privitec.messenger.ui.theme.textDarkGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * dev is used only as the value written into confirmDeleteDevice; everything shown on screen comes
 * from isCurrent, devName and createdAt.
 */
@Composable
private fun DeviceCardContent(
    isCurrent: Boolean,
    dev: JSONObject,
    devName: String,
    createdAt: String,
    actionBusy: MutableState<Boolean>,
    confirmDeleteDevice: MutableState<JSONObject?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The current device gets a yellow tile with a black icon, and other devices get a dark
        // tile with a white icon, so the current row stands out.
        Box(
            modifier = Modifier.size(46.dp).clip(RoundedCornerShape(14.dp))
                .background(if (isCurrent) neonYellow else Color(0xFF242735)),
            contentAlignment = Alignment.Center
        ) {
            // Desktop-like device names get a laptop icon, everything else a phone
            Icon(
                imageVector = if (devName.contains("Windows") || devName.contains("PC")) Icons.Default.Laptop else Icons.Default.Smartphone,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (isCurrent) Color.Black else textWhite
            )
        }
        Spacer(modifier = Modifier.width(14.dp))
        // weight(1f) gives the text column all the width left over after the tile and spacer,
        // which pushes the button to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = devName,
                    color = textWhite,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(modifier = Modifier.height(3.dp))
            // The status line and its colour depend only on isCurrent.
            Text(
                text = if (isCurrent) "Это устройство • Текущий сеанс" else "Активен в сети",
                color = if (isCurrent) neonYellow else onlineGreen,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // A blank date hides this line. take(10) keeps at most the first ten characters, so a
            // 25-character value shows only its first ten and a shorter one shows in full.
            if (createdAt.isNotBlank()) {
                Text(
                    text = "Вход: " + createdAt.take(10),
                    color = textDarkGray,
                    fontSize = 11.sp
                )
            }
        }
        // The current device has no button, so its own session cannot be ended from this row.
        if (!isCurrent) {
            // A click only records which device was picked. enabled reads actionBusy.value, so the
            // button greys out while the shared flag is true.
            Button(
                onClick = { confirmDeleteDevice.value = dev },
                enabled = !actionBusy.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0x33FF4455)),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) { Text("Завершить") }
        }
    }
}
