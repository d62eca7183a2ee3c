package ru.privitec.messenger.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.TextGray

private fun readSelectedHat(selectedHat: MutableState<String>) = selectedHat.value

private fun writeSelectedHat(selectedHat: MutableState<String>, value: String) { selectedHat.value = value }

private fun readSelectedGlasses(selectedGlasses: MutableState<String>) = selectedGlasses.value

private fun writeSelectedGlasses(selectedGlasses: MutableState<String>, value: String) { selectedGlasses.value = value }

private fun readSelectedClothes(selectedClothes: MutableState<String>) = selectedClothes.value

private fun writeSelectedClothes(selectedClothes: MutableState<String>, value: String) { selectedClothes.value = value }

private fun readSelectedAccessory(selectedAccessory: MutableState<String>) = selectedAccessory.value

private fun writeSelectedAccessory(selectedAccessory: MutableState<String>, value: String) { selectedAccessory.value = value }

private fun readPulseScale(pulseScale: androidx.compose.runtime.State<Float>) = pulseScale.value

private fun saveWardrobe(
    prefs: SharedPreferences,
    selectedHat: MutableState<String>,
    selectedGlasses: MutableState<String>,
    selectedClothes: MutableState<String>,
    selectedAccessory: MutableState<String>
) {
    // All four keys go in one editor, so they are saved together; apply() returns before the write
    // reaches disk.
    prefs.edit()
        .putString("hat", selectedHat.value)
        .putString("glasses", selectedGlasses.value)
        .putString("clothes", selectedClothes.value)
        .putString("accessory", selectedAccessory.value)
        .apply()
}

@Composable
private fun WardrobeCategoryRow(
    categoryName: String,
    items: List<WardrobeItem>,
    selectedId: String,
    onSelect: (String) -> Unit
) {
    Column {
        Text(
            text = categoryName,
            color = TextGray,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(6.dp))

        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Items are keyed by position only, so reordering the list rebinds tiles by index.
            items(items.size) { index ->
                val item = items[index]
                // Tiles are matched by id, so items sharing an id are all highlighted at once.
                val isSelected = selectedId == item.id
                val borderColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant

                Surface(
                    modifier = Modifier
                        .size(64.dp)
                        .clickable { onSelect(item.id) },
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                    border = BorderStroke(if (isSelected) 2.dp else 1.dp, borderColor)
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(text = item.emoji, fontSize = 24.sp)
                        // One line keeps a long label from pushing the emoji out of the 64dp tile.
                        Text(text = item.label, color = TextGray, fontSize = 9.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

// Picks the Russian plural form of "day" for the given count.
private fun getDaysString(days: Int): String {
    // Kotlin's % keeps the sign of the dividend, so a negative count such as -1 gives -1 here,
    // matches no branch above else, and gets "дней".
    val lastDigit = days % 10
    val lastTwoDigits = days % 100

    return when {
        // The 11..19 check must come before the last-digit checks: 11 to 14 end in 1 to 4 yet take
        // "дней". So 21 gives "день", 12 gives "дней" and 22 gives "дня".
        lastTwoDigits in 11..19 -> "дней"
        lastDigit == 1 -> "день"
        lastDigit in 2..4 -> "дня"
        else -> "дней"
    }
}
