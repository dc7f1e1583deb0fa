package de.allaro.wachdienst.data.local

/**
 * Eine Buchung, die der Server abgelehnt hat.
 *
 * @property ownerId      Benutzer-ID, der die Buchung gehört.
 * @property reason       Grund der Ablehnung.
 * @property fremd        gehört die Buchung einem anderen Benutzer.
 * @property besitzerName Name des Besitzers.
 */
data class RejectedEntry(
    val id: Long,
    val kind: String,
    val targetId: Int,
    val reason: String,
    val createdAt: Long,
    val filePath: String? = null,
    val ownerId: Int = 0,
    val interventionId: Int = 0,
    val fremd: Boolean = false,
    val besitzerName: String? = null,
)
