package ru.ralvovia.android

/**
 * Монохромный глиф, который рисует SoftIcon.
 */
enum class SoftGlyph { Back, Search, Logout, Send, Hash, Pin, Mail, Check, Down }
