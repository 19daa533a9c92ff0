package com.example.messapp

/**
 * Отображение транзакции звонка как обычного сообщения чата.
 * [label] — текст плашки; [missed] — для красной иконки вызова.
 */
data class CallLogInfo(val label: String, val missed: Boolean)
