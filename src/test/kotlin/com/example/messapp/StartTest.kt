/*
 * The manifest's launcher comes up under MessApp and, without a session, opens the login screen.
 */
package com.example.messapp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Checks that the manifest's launcher entry is ChatListActivity and that, with no session after
 * resetAll, it hands over to LoginActivity and finishes.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before fun setUp() = resetAll()

    @Test
    fun launcherWithoutSessionOpensLogin() {
        assertTrue(app is MessApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(ChatListActivity::class.java.name, launch.component!!.className)
        val list = controller(ChatListActivity::class.java, launch).setup().get()
        var next: Intent? = null
        // The handover may happen in asynchronous code, so the started intent is polled for.
        waitUntil(message = "login screen") { shadowOf(list).nextStartedActivity?.also { next = it } != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        // Finishing keeps the chat list from staying behind the login screen.
        assertTrue(list.isFinishing)
    }
}
