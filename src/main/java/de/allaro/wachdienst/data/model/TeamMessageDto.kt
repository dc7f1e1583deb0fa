package de.allaro.wachdienst.data.model

/** Nachricht im Team-Chat. */
data class TeamMessageDto(
    val id: Int,
    val body: String?,
    val userId: Int,
    val userName: String,
    val eigene: Boolean,
    val createdAt: String,
    val photoUrl: String?,
)
