package de.allaro.wachdienst.ui.revier

import android.location.Location

import kotlinx.coroutines.channels.Channel

/**
 * Wartet auf den nächsten Standort aus dem Strom.
 */
internal suspend fun ladeStandort(strom: Channel<Location>): Location {
    // Suspends until a location arrives; if the channel is closed and empty, receive throws
    // instead of returning.
    return strom.receive()
}
