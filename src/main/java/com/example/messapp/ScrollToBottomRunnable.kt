/*
 * When run, only refreshes the activity's scroll-down button; it performs no scrolling.
 */
package com.example.messapp

/**
 * Runnable, обновляющий кнопку прокрутки вниз после scrollToBottom.
 */
internal class ScrollToBottomRunnable(
    private val activity: ChatActivity
) : Runnable {

    override fun run() {
        activity.updateScrollDownButton()
    }
}
