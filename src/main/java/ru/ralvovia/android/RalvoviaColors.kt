package ru.ralvovia.android

import androidx.compose.ui.graphics.Color

/**
 * Палитра приложения. navy и turquoise — фирменные цвета с постоянными
 * значениями по умолчанию; dark, accent, line, fieldLine и subtle задаются
 * темой.
 */
data class RalvoviaColors(
    val dark: Boolean,
    val accent: Color,
    val line: Color,
    val fieldLine: Color,
    val subtle: Color,
    val navy: Color = Navy,
    val turquoise: Color = Turquoise,
)
