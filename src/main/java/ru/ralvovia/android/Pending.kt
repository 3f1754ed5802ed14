package ru.ralvovia.android

import java.util.UUID

/**
 * Сообщение, ещё не подтверждённое сервером. [id] — клиентский uuid.
 */
internal data class Pending(val text: String, val id: String = UUID.randomUUID().toString())
