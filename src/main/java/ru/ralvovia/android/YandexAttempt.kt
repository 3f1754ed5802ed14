package ru.ralvovia.android

/**
 * Состояние OAuth-попытки входа через Яндекс: state и verifier.
 */
internal data class YandexAttempt(val state: String, val verifier: String)
