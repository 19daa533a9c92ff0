/*
 * When run, refreshes the activity's scroll-down button and does no scrolling itself.
 */
package com.example.messapp

/**
 * Runnable, обновляющий кнопку прокрутки вниз после restoreScrollPosition.
 */
internal class RestoreScrollRunnable(
    private val activity: ChatActivity
) : Runnable {

    override fun run() {
        activity.updateScrollDownButton()
    }
}
