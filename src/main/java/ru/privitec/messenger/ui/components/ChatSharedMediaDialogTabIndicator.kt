package ru.privitec.messenger.ui.components

import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.neonYellow

/**
 * Tab indicator: a 2.5dp neon yellow underline under the selected tab. Renders nothing when the selected index has no tab position.
 */
internal fun chatSharedMediaDialogTabIndicator(selectedTab: MutableIntState): @Composable (List<TabPosition>) -> Unit = { tabPositions ->
    with(tabPositions) {
        // The check keeps the lookup below in bounds: a selected index past the last tab, such as
        // 3 with three tabs, draws no underline.
        if (selectedTab.intValue < size) {
            TabRowDefaults.SecondaryIndicator(
                modifier = with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTab.intValue]) }, height = 2.5f.dp, color = neonYellow
            )
        }
    }
}
