package de.allaro.wachdienst.ui.revier

import android.location.Location
import de.allaro.wachdienst.data.model.CheckpointDto

/**
 * Vergleicher, der zwei Checkpoints nach ihrer Entfernung zum aktuellen Standort sortiert.
 */
class DistanzVergleich(private val location: Location) : Comparator<CheckpointDto> {
    /**
     * Both checkpoints need latitude and longitude; a null coordinate throws on the non-null
     * assertion. Distance is recomputed on every comparison, against the location fixed at
     * construction.
     */
    override fun compare(
        a: CheckpointDto, b: CheckpointDto
    ) = compareValues(
        distanceInMeters(location.latitude, location.longitude, a.latitude!!, a.longitude!!),
        distanceInMeters(location.latitude, location.longitude, b.latitude!!, b.longitude!!)
    )

}
