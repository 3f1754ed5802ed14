package ru.ralvovia.android

import androidx.compose.foundation.lazy.LazyListState

suspend fun LazyListState.conversationScrollToTop() {
    // Jumps without animation; it suspends, so call it from a coroutine.
    scrollToItem(0)
}
