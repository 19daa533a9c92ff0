/*
 * Shows one image, given by its URL in the IMAGE_URL extra, over the whole screen. A tap anywhere
 * or the close button returns to the chat.
 */
package com.example.messapp

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import coil.load

class FullscreenImageActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_image)
        val url = intent.getStringExtra("IMAGE_URL")
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        findViewById<ImageView>(R.id.imageFullscreen).load(url) {
            error(R.mipmap.ic_launcher_round)
        }
        findViewById<View>(R.id.rootFullscreen).setOnClickListener { finish() }
        findViewById<View>(R.id.buttonClose).setOnClickListener { finish() }
    }
}
