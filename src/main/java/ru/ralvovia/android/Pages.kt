/*
 * Draws the signed-in pages from a MessengerModel. A header shows a back or logout button
 * depending on the page depth, followed by the model's error with a retry button and, at depth 2,
 * a rail of communities. Below them is a spinner until model.rows holds rows for the page, then
 * chat bubbles at depth 3 or tappable rows at depths 1 and 2. At depth 3 a composer sits at the
 * bottom and keeps its draft in model.drafts under the page id. Taps go back to the model through
 * open, back, logout, retry, switchCommunity or the send action, and avatars load through
 * model.communityAvatar.
 */
package ru.ralvovia.android

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** A page after sign-in: 1 the community list, 2 a community's contexts, 3 a context's messages. */
@Composable
internal fun Page(page: Screen, model: MessengerModel) {
    // Null means the rows for this page have not arrived yet and selects the spinner below. An
    // empty list is not null, so it draws an empty list instead.
    val items = model.rows[page]
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back is offered only below the community list (depths 2 and 3), and logout only on
            // the list itself, so the two never show together.
            if (page.depth > 1) SoftIconAction(SoftGlyph.Back, "Назад") { model.back() }
            Text(
                page.title,
                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                style = MaterialTheme.typography.titleLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (page.depth == 1) SoftIconAction(SoftGlyph.Logout, "Выйти") { model.logout() }
        }
        // The error sits above whatever content the page has, so rows already loaded stay visible
        // under it.
        model.error?.let { message ->
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                SoftPrimary("Повторить", enabled = true) { model.retry() }
            }
        }
        // The rail appears only on a community's page, where it lets the user jump to a sibling
        // community without going back.
        if (page.depth == 2) CommunityRail(page, model)
        when {
            // Each branch takes weight(1f) so the list fills the height left over and the composer
            // stays pinned at the bottom.
            items == null -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Messages is a ColumnScope extension so it can take the remaining weight like the
            // other branches.
            page.depth == 3 -> Messages(page, items, model)
            else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 4.dp)) {
                items(items) { row -> Entry(row, page, model) }
            }
        }
        // The composer shows even while the messages are still loading, so a draft can be typed
        // before they arrive.
        if (page.depth == 3) Composer(page, model)
    }
}

@Composable
private fun CommunityRail(page: Screen, model: MessengerModel) {
    val groups = model.communities
    // One item renderer is built for the whole rail and receives whether this page is the model's
    // current screen. The lazy row calls it for each index.
    val item = CommunityRailItem(groups, page, Palette, page == model.screen, model)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are keyed by community_id, so two communities with the same id would break the
        // lazy row. getString throws when the id is missing.
        items(
            count = groups.size,
            key = CommunityRailItemKey({ it.getString("community_id") }, groups),
            contentType = CommunityRailItemContentType({ "community" }, groups),
        ) { index -> item(this, index) }
    }
}

/** A community (depth 1) with its avatar, or a context (depth 2) with its hash. */
@Composable
private fun Entry(row: JSONObject, page: Screen, model: MessengerModel) {
    // The padding comes after clickable, so the whole padded row, not just its content, reacts to
    // a tap.
    Row(
        Modifier.fillMaxWidth().clickable { model.open(row) }.padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Depth 1 rows are communities and get a 44 dp avatar. Depth 2 rows are contexts and get
        // the hash glyph. Depth 3 never reaches Entry.
        if (page.depth == 1) ChatAvatar(row, model, 44) else SoftIcon(SoftGlyph.Hash, Palette.accent)
        Text(row.optString("title"), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        // optInt yields 0 when unread_count is absent, which hides the badge.
        val unread = row.optInt("unread_count")
        if (unread > 0) Unread(unread)
    }
}

@Composable
private fun ColumnScope.Messages(page: Screen, items: List<JSONObject>, model: MessengerModel) {
    val list = rememberLazyListState()
    // The list is newest first, so the first item is the latest message. The effect is keyed on
    // its id, so edits to the same message do not re-run it, and only a new top message by this
    // user scrolls.
    val newest = items.firstOrNull()
    // The user's own message on top means a send went through: bring it into view.
    LaunchedEffect(newest?.optString("message_id")) {
        if (newest?.optString("author_id") == model.userId) list.conversationScrollToTop()
    }
    LazyColumn(Modifier.weight(1f), state = list, contentPadding = PaddingValues(12.dp)) {
        // Keys are message ids, so each id must be unique in the list. A row without message_id
        // throws here.
        items(items, key = { it.getString("message_id") }) { message ->
            Bubble(message, own = message.optString("author_id") == model.userId)
            // The marker is drawn inside the item of the first unread message, just after its
            // bubble. With no entry for the page in firstUnread, no id matches and no marker
            // shows.
            if (message.getString("message_id") == model.firstUnread[page]) {
                Text(
                    "Новые сообщения",
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    color = Palette.accent,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun Bubble(message: JSONObject, own: Boolean) {
    // A message without content or blocks yields an empty list, so its bubble shows only the
    // author name, or nothing for the user's own message.
    val blocks = message.optJSONObject("content")?.objects("blocks").orEmpty()
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = if (own) Alignment.CenterEnd else Alignment.CenterStart) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(
                    if (own) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
                    RoundedCornerShape(14.dp),
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            // Only other people's messages name their author. The user's own messages are told
            // apart by colour and end alignment.
            if (!own) Text(message.optString("author_name"), color = Palette.accent, style = MaterialTheme.typography.labelSmall)
            // Each block becomes its own Text line, and a block without text gives an empty line.
            blocks.forEach { Text(it.optString("text"), style = MaterialTheme.typography.bodyLarge) }
        }
    }
}

@Composable
private fun Composer(page: Screen, model: MessengerModel) {
    // Drafts are kept per page id, so switching contexts keeps each one apart. A missing draft
    // reads as "".
    val draft = model.drafts[page.id].orEmpty()
    // A draft of only spaces counts as blank, and a send in flight disables the button, so a
    // second tap cannot start an overlapping send.
    val enabled = draft.isNotBlank() && !model.sending
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Each keystroke stores the whole field text as the draft.
        SoftField(draft, { model.drafts[page.id] = it }, "Сообщение", Modifier.weight(1f), lines = 4)
        IconButton(
            onClick = ConversationSendAction(model),
            modifier = Modifier.semantics { contentDescription = "Отправить" },
            enabled = enabled,
        ) {
            ConversationSendContent(page == model.screen, model, Palette, enabled, MaterialTheme.colorScheme)()
        }
    }
}

/** The community's avatar as the backend serves it, its first letter until one comes. */
@Composable
internal fun ChatAvatar(group: JSONObject, model: MessengerModel, size: Int) {
    val id = group.optString("community_id")
    val version = group.optString("avatar_version")
    // The load restarts whenever the community id, its avatar_version or model.sessionEpoch
    // changes, and the value starts as null. So the initial letter shows until communityAvatar
    // returns a bitmap, and stays if it returns null.
    val bitmap by produceState<Bitmap?>(null, id, version, model.sessionEpoch) {
        value = model.communityAvatar(id, version)
    }
    // The corner radius is a third of the size with integer division: 44 gives 14 dp.
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape((size / 3).dp)).background(Palette.subtle),
        contentAlignment = Alignment.Center,
    ) {
        // Reading the delegated state into a local once lets the null check smart-cast it.
        val loaded = bitmap
        if (loaded != null) {
            Image(loaded.asImageBitmap(), null, Modifier.size(size.dp), contentScale = ContentScale.Crop)
        } else {
            // take(1) gives "" for a missing title, leaving the box empty.
            Text(group.optString("title").take(1), color = Palette.accent, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** The unread badge. */
@Composable
internal fun Unread(count: Int) {
    // The count is shown as is, with no upper cap on its digits.
    Text(
        "$count",
        Modifier.background(Palette.accent, CircleShape).padding(horizontal = 7.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.background,
        style = MaterialTheme.typography.labelSmall,
    )
}

/**
 * The returned handler captures this row and hands it to switchCommunity on each tap.
 */
internal fun JSONObject.communityRailClick(model: MessengerModel): () -> Unit = { model.switchCommunity(this) }

/**
 * The receiving Boolean becomes the selected state, and the title becomes the content description
 * that finds a rail item by name.
 */
internal fun Boolean.communityRailSemantics(title: String): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = title
    selected = this@communityRailSemantics
}
