/*
 * Renders a horizontal strip of story bubbles: a fixed own-story tile first, then one bubble per
 * author group of other users' stories. The story list is filtered and grouped inside remember,
 * and each group's bubble is built from its first story, while the whole group goes to
 * StoryRingDrawer. The strip never handles a story itself: taps reach the caller's lambdas, either
 * directly on the own tile or through StoryClickCallback and StoryLongClickCallback objects bound
 * to a group's first story.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.OledBlack
import ru.privitec.messenger.ui.theme.TextGray
import ru.privitec.messenger.ui.theme.TextWhite

/**
 * Полоса историй: первый элемент — добавление своей истории, далее — истории контактов.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StoriesStrip(
    privitecStories: List<PrivitecApiClient.PrivitecStory>,
    currentUser: UserEntity?,
    onMyStoriesClick: () -> Unit,
    onStoryClick: (PrivitecApiClient.PrivitecStory) -> Unit,
    onAddStory: () -> Unit,
    onStoryLongClick: (PrivitecApiClient.PrivitecStory) -> Unit,
    modifier: Modifier = Modifier
) {
    val contactGroups = remember(privitecStories, currentUser?.id) {
        // Own stories are excluded. The team is the author's username; stories with a blank one
        // share the key "_single_". groupBy keeps first-appearance order, so bubble order follows
        // privitecStories. remember recomputes only when the keys change by equality.
        privitecStories.filter { it.userId != currentUser?.id }.groupBy { it.username.ifBlank { "_single_" } }.toList()
    }

    // Only the LazyRow sits in this Row, and weight(1f) gives it all the width left after the
    // Row's padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LazyRow(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 1. Плюсик ("Добавить историю"); при своих историях плитка открывает их, а «+» добавляет новую
            item {
                // The tile's action is chosen from the unfiltered privitecStories, so own stories
                // that the filter removed from contactGroups still make a tap open them instead of
                // adding a new one.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.width(62.dp).clickable(onClick = if (privitecStories.any { it.userId == currentUser?.id }) onMyStoriesClick else onAddStory),
                ) {
                    Box(
                        modifier = Modifier.size(58.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f)).border(1.5.dp, NeonYellow, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar is used only when its URL is neither null nor blank;
                        // otherwise the first letter of the name is shown uppercased, for example
                        // "anna" gives "A", and "Я" appears when there is no current user or no
                        // name.
                        if (!currentUser?.avatarUrl.isNullOrBlank()) AsyncImage(model = currentUser?.avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                        else Text(text = currentUser?.name?.take(1)?.uppercase() ?: "Я", color = TextWhite, fontWeight = FontWeight.Bold, fontSize = 19.sp)
                        // The badge is declared after the avatar so it draws on top. Its OledBlack
                        // border separates it from the image. Its tap area is the badge alone: the
                        // usual 48dp minimum would take most taps on the tile.
                        val viewConfiguration = LocalViewConfiguration.current
                        // The object delegates every other setting to the current
                        // ViewConfiguration, so only the minimum touch target changes, and only
                        // for content inside this provider.
                        CompositionLocalProvider(LocalViewConfiguration provides object : ViewConfiguration by viewConfiguration { override val minimumTouchTargetSize = DpSize.Zero }) {
                            // A tap on the badge is taken by its own clickable rather than the
                            // Column's, so it always calls onAddStory, even when a tap elsewhere
                            // on the tile would open own stories; clip comes before clickable so
                            // the press feedback stays inside the circle.
                            Box(modifier = Modifier.align(Alignment.BottomEnd).size(21.dp).clip(CircleShape).clickable(onClick = onAddStory).background(NeonYellow).border(2.dp, OledBlack, CircleShape), contentAlignment = Alignment.Center) {
                                Icon(imageVector = Icons.Default.Add, contentDescription = "Добавить историю", tint = OledBlack, modifier = Modifier.size(15.dp))
                            }
                        }
                    }
                    Text(text = "Моя история", color = TextGray, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
                }
            }

            // 2. Круги всех контактов, разбитые на отдельные моментальные пузырьки
            items(contactGroups.size, key = StoriesItemKey({ it.first }, contactGroups), contentType = StoriesItemContentType(StoriesStripNullContentType, contactGroups)) { index ->
                    val (teamName, contactStories) = contactGroups[index]
                    // groupBy never produces an empty list, so first() cannot fail here; the
                    // group's first story supplies the avatar, the fallback name and the target of
                    // both click callbacks.
                    val story = contactStories.first()
                    val storyCount = contactStories.size
                    // The shared "_single_" group can hold stories from several authors, and it is
                    // labelled with the first story's name only.
                    val displayName = if (teamName == "_single_") {
                        story.name
                    } else {
                        // A named group shows its size only when it holds more than one story, for
                        // example username "alex" with 3 stories gives "alex (3)", with 1 story
                        // just "alex".
                        if (storyCount > 1) "$teamName ($storyCount)" else teamName
                    }

                    // Both tap and long press pass the group's first story, never a later one in
                    // the same group.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.width(62.dp).combinedClickable(onLongClick = StoryLongClickCallback(onStoryLongClick, story), onClick = StoryClickCallback(onStoryClick, story)),
                    ) {
                        Box(
                            modifier = Modifier.size(58.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f)).drawBehind(StoryRingDrawer(contactStories)),
                            contentAlignment = Alignment.Center
                        ) {
                            // The 48dp avatar inside the 58dp circle leaves a 5dp band on each
                            // side, where whatever drawBehind paints on the outer box stays
                            // visible.
                            Box(modifier = Modifier.size(48.dp).clip(CircleShape), contentAlignment = Alignment.Center) {
                                if (!story.avatarUrl.isNullOrBlank()) AsyncImage(model = story.avatarUrl, contentDescription = null, modifier = Modifier.fillMaxSize().clip(CircleShape), contentScale = ContentScale.Crop)
                                else Text(text = story.name.take(1).uppercase(), color = TextWhite, fontWeight = FontWeight.Bold, fontSize = 19.sp)
                            }
                        }
                        // Long team labels with their count are cut to one line with an ellipsis,
                        // within the 62dp column width.
                        Text(text = displayName, color = TextGray, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp))
                    }
            }
        }
    }
}
