package ru.ralvovia.android

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ConversationSendContent(
    private val active: Boolean,
    private val model: MessengerModel,
    private val palette: RalvoviaColors,
    private val enabled: Boolean,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun invoke() {
        // The spinner needs both an active conversation and an ongoing send; otherwise the send
        // icon shows, dimmed when not enabled.
        if (active && model.sending)
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = palette.accent,
                strokeWidth = 2.dp,
            )
        else SoftIcon(
            glyph = SoftGlyph.Send,
            color = if (enabled) palette.navy else colors.onSurfaceVariant,
            size = 20,
        )
    }
}
