package com.quaridex.demo

/** Room invite deep-link target. */
data class RoomInviteLink(
    val slug: String,
    val roomCode: String,
)
