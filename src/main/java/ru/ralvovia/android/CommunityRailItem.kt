package ru.ralvovia.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import org.json.JSONObject

class CommunityRailItem(
    private val items: List<JSONObject>,
    private val page: Screen,
    private val palette: RalvoviaColors,
    private val active: Boolean,
    private val model: MessengerModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // getString throws if "community_id" is absent, so every rail entry needs one.
        val selected = group.getString("community_id") == page.id
        val title = group.optString("title")
        // optInt gives 0 when the count is missing, which hides the badge below.
        val unread = group.optInt("unread_count")
        // Keyed on model and group so the click lambda is rebuilt only when either changes.
        val clickAction = remember(model, group) { group.communityRailClick(model) }
        val semanticsAction = remember(selected, title) { selected.communityRailSemantics(title) }
        Box(
            modifier = Modifier
                .size(54.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else palette.subtle)
                .clickable(enabled = active && !selected, role = Role.Button, onClick = clickAction)
                .semantics(mergeDescendants = false, properties = semanticsAction),
            contentAlignment = Alignment.Center,
        ) {
            ChatAvatar(group, model, 39)
            if (unread > 0) Box(Modifier.align(Alignment.TopEnd)) { Unread(unread) }
        }
    }
}
