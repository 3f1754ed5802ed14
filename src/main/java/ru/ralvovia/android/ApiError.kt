package ru.ralvovia.android

import java.io.IOException

/**
 * Ошибка вызова RalvoVia API с HTTP-кодом ответа [status].
 * [gate] — ответ 401 с preview_login_required: сначала нужен вход в превью.
 */
class ApiError(val status: Int, val gate: Boolean = false) : IOException()
