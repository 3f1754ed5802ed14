package ru.ralvovia.android

/**
 * Монохромный глиф программной клавиатуры.
 */
enum class SoftGlyph { Back, Search, Logout, Send, Hash, Pin, Mail, Check, Down }
