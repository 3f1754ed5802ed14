package ru.ralvovia.android

/**
 * Состояние OAuth-попытки входа через Яндекс: state и verifier.
 */
private data class YandexAttempt(val state: String, val verifier: String)
