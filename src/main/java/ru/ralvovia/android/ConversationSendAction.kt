package ru.ralvovia.android

/**
 * Wraps model.send as a plain () -> Unit for click handlers.
 */
class ConversationSendAction(
    private val model: MessengerModel,
) : () -> Unit {
    override fun invoke() {
        model.send()
    }
}
