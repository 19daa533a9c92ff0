/*
 * Keeps the non-image URIs and pairs each with its MIME type from the content resolver. A URI of
 * unknown type gets application/octet-stream and is kept. ImageBase64Encoder also treats it as a
 * non-image, so each URI goes to exactly one path.
 */
package com.example.messapp

import android.net.Uri

/**
 * Подготовка file-запросов для отправки (картинки кодируются через ImageBase64Encoder).
 *
 * Параметры: [uris] список Uri файлов, которые пользователь выбрал;
 *   [activity] — ContentResolver для определения mime.
 * Возвращает [List] [Pair<Uri, String>] — файлы (не-картинки), с mime-типами.
 */
internal class FileRequestResolver(
    private val uris: List<Uri>,
    private val activity: ChatActivity
) {

    fun resolve(): List<Pair<Uri, String>> {
        return uris.mapNotNull { uri ->
            val mime = activity.contentResolver.getType(uri) ?: "application/octet-stream"
            if (!mime.startsWith("image/")) {
                uri to mime
            } else {
                null  // картинки кодируются отдельно (ImageBase64Encoder)
            }
        }
    }
}
