/*
 * Turns one call transaction into the chat label seen by a single viewer. callLogInfo chooses the
 * text and the red flag from the status and from whether the viewer started the call. For answered
 * calls it appends the duration, which formatCallDuration renders as M:SS.
 */
package com.example.messapp

/** Длительность разговора как М:СС. Отрицательное — как 0. */
fun formatCallDuration(durationSec: Int): String {
    // Seconds below 10 get a leading zero, so 125 becomes 2:05 and 600 becomes 10:00. Minutes are
    // never capped, so 3725 becomes 62:05, and -3 becomes 0:00.
    val total = durationSec.coerceAtLeast(0)
    val m = total / 60
    val s = total % 60
    return "$m" + (if (s < 10) ":0" else ":") + "$s"
}

/**
 * Превращает транзакцию звонка в подпись чата с точки зрения зрителя.
 *
 * [caller] — кто начал звонок.
 * [viewer] — чей чат смотрим; если это звонивший, звонок для него исходящий.
 *
 *  - answered → «Исходящий/Входящий звонок · м:сс»
 *  - missed   → «Без ответа/Пропущенный звонок» (входящий пропущенный красный)
 *  - declined → «Отклонённый звонок» (красный)
 *  - другое/пусто → «Отменённый/Пропущенный звонок» (входящий красный)
 */
fun callLogInfo(caller: String, status: String?, durationSec: Int?, viewer: String): CallLogInfo {
    // Plain string equality decides the direction, so when the viewer is not the caller the call
    // counts as incoming.
    val isOwnerCaller = viewer == caller
    // Status matches exactly and is case-sensitive, so null or any unknown value falls to the else
    // branch.
    return when (status) {
        "answered" -> {
            val base = if (isOwnerCaller) "Исходящий звонок" else "Входящий звонок"
            // A null duration drops the suffix entirely, while a duration of 0 still adds " ·
            // 0:00".
            val dur = durationSec?.let { " · ${formatCallDuration(it)}" } ?: ""
            CallLogInfo(base + dur, missed = false)
        }
        "missed" -> CallLogInfo(
            if (isOwnerCaller) "Без ответа" else "Пропущенный звонок",
            missed = !isOwnerCaller
        )
        "declined" -> CallLogInfo("Отклонённый звонок", missed = true)
        else -> CallLogInfo(
            if (isOwnerCaller) "Отменённый звонок" else "Пропущенный звонок",
            missed = !isOwnerCaller
        )
    }
}
