/*
 * Builds the tab row content: one Material 3 tab per title, with the selected tab in bold neon
 * yellow text and the others in medium-weight gray. The selected index is held in the passed
 * MutableIntState, so anything else reading that state follows the tab clicks.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray

/**
 * Tab row.
 */
internal fun chatSharedMediaDialogTabs(tabs: List<String>, selectedTab: MutableIntState): @Composable () -> Unit = {
    tabs.forEachIndexed { idx, title ->
        val isSelected = selectedTab.intValue == idx
        // Selection is matched by list position, so tab order must stay in step with whatever the
        // index selects.
        Tab(
            selected = isSelected,
            onClick = remember(idx) {
                {
                    // Writing the index is all a click does; remember(idx) keeps one lambda per
                    // tab across recompositions.
                    selectedTab.intValue = idx
                }
            },
            text = {
                Text(text = title, color = if (selectedTab.intValue == idx) neonYellow else textGray, fontSize = 13.sp, fontWeight = if (selectedTab.intValue == idx) FontWeight.Bold else FontWeight.Medium)
            },
        )
    }
}
