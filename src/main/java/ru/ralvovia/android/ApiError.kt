package ru.ralvovia.android

import java.io.IOException

/**
 * Ошибка вызова RalvoVia API с HTTP-кодом ответа [status].
 * [gate] — признак того, что ответ сервера был сигналом ворот.
 */
class ApiError(val status: Int, val gate: Boolean = false) : IOException()
