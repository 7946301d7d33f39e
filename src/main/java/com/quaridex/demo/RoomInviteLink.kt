/*
 * Turns a deep-link Uri into a slug and room code, or null when any check fails.
 */
package com.quaridex.demo

import android.net.Uri

/** Room invite deep-link target. */
data class RoomInviteLink(
    val slug: String,
    val roomCode: String,
)

/** Parses `quaridexdemo://room/<slug>/<roomCode>`; anything else is null. */
fun parseRoomInviteLink(uri: Uri?): RoomInviteLink? {
    if (uri == null || uri.scheme != "quaridexdemo" || uri.host != "room") return null
    val segments = uri.pathSegments
    /**
     * Any extra, missing or whitespace-only path segment gives null.
     */
    if (segments.size != 2 || segments.any { it.isBlank() }) return null
    return RoomInviteLink(slug = segments[0], roomCode = segments[1])
}
