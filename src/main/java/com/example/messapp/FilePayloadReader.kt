/*
 * Turns each URI and MIME pair into a FilePayload through the activity's reader, one payload per
 * pair, in input order.
 */
package com.example.messapp

import android.net.Uri

internal class FilePayloadReader(
    private val fileRequests: List<Pair<Uri, String>>,
    private val activity: ChatActivity
) {

    fun read(): List<ChatActivity.FilePayload> {
        return fileRequests.map { (uri, mime) ->
            activity.readFilePayload(uri, mime)
        }
    }
}
