/*
 * Encodes the image URIs among the chosen ones into base64 strings in their original order.
 * Non-image URIs, including those with no type, are skipped. Each image that encodeImage cannot
 * read is dropped and adds 1 to failures: 3 images with one unreadable give 2 strings.
 */
package com.example.messapp

import android.net.Uri
import java.util.concurrent.atomic.AtomicInteger

/**
 * Кодирование выбранных картинок в base64 для альбомной отправки.
 *
 * @param uris выбранные Uri
 * @param activity — читающая сторона
 * @param failures счётчик изображений, которые не удалось закодировать
 * @return список base64-строк
 */
internal class ImageBase64Encoder(
    private val uris: List<Uri>,
    private val activity: ChatActivity,
    private val failures: AtomicInteger
) {

    fun encode(): List<String> = uris.mapNotNull { uri ->
        val mime = activity.contentResolver.getType(uri) ?: ""
        if (mime.startsWith("image/")) {
            val b64 = activity.encodeImage(uri)
            if (b64 == null) failures.incrementAndGet()  // нечитабельная картинка — учитывается в failures
            b64
        } else null
    }
}
