/*
 * Runnable that asks the chat activity to refresh its scroll-down button.
 */
package com.example.messapp

internal class ScrollDownButtonUpdater(
    private val activity: ChatActivity
) : Runnable {
    override fun run() {
        activity.updateScrollDownButton()
    }
}
