// Stand-in für die Karte von maps-compose (GoogleMap): der echte Kartenzeichner braucht Play services'
// Kartenmodul, das auf dem Host fehlt; unter Robolectric entsteht keine Karte (geprüft: onMapLoaded
// kommt nie, maps-compose wirft NoClassDefFoundError für MapsApiSettings). Derselbe Klassenname
// (GoogleMapKt) liegt in target/test-classes vor der AAR-Klasse und ersetzt sie beim Lauf. Gleiche
// Parameter wie das Original; gezeichnet wird nur eine Fläche, die das Kameraziel als Zustandstext
// trägt, und ein Ziehen darauf ist eine Geste: CameraMoveStartedReason.GESTURE, die Kamera wandert.
// Der Inhalt (Marker) wird nicht gezeichnet.
package com.google.maps.android.compose

import android.location.Location
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.LocationSource
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PointOfInterest

/**
 * None of the callbacks is ever called here, onMapLoaded included, and properties and uiSettings
 * are ignored; the real map applies them.
 */
@Composable
fun GoogleMap(
    modifier: Modifier = Modifier,
    mergeDescendants: Boolean = false,
    cameraPositionState: CameraPositionState = rememberCameraPositionState(),
    contentDescription: String? = null,
    googleMapOptionsFactory: () -> GoogleMapOptions = { GoogleMapOptions() },
    properties: MapProperties = DefaultMapProperties,
    locationSource: LocationSource? = null,
    uiSettings: MapUiSettings = DefaultMapUiSettings,
    indoorStateChangeListener: IndoorStateChangeListener = DefaultIndoorStateChangeListener,
    onMapClick: ((LatLng) -> Unit)? = null,
    onMapLongClick: ((LatLng) -> Unit)? = null,
    onMapLoaded: (() -> Unit)? = null,
    onMyLocationButtonClick: (() -> Boolean)? = null,
    onMyLocationClick: ((Location) -> Unit)? = null,
    onPOIClick: ((PointOfInterest) -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(),
    mapColorScheme: ComposeMapColorScheme? = null,
    content: @Composable @GoogleMapComposable () -> Unit = {},
) {
    val ziel = cameraPositionState.position.target
    Box(modifier.semantics {
        this.contentDescription = contentDescription ?: "Karte"
        stateDescription = "%.5f, %.5f".format(java.util.Locale.ROOT, ziel.latitude, ziel.longitude)
    }.pointerInput(cameraPositionState) {
        detectDragGestures(onDragStart = {
            // Wie die echte Karte: der Grund wird vor der Bewegung gemeldet (Setter ist modul-intern).
            CameraPositionState::class.java.getMethod("setCameraMoveStartedReason\$maps_compose_release", CameraMoveStartedReason::class.java)
                .invoke(cameraPositionState, CameraMoveStartedReason.GESTURE)
        }) { _, weg ->
            val p = cameraPositionState.position
            // A 100-pixel drag moves the target by 0.001 degrees at any zoom, unlike the real map.
            cameraPositionState.position = CameraPosition.fromLatLngZoom(LatLng(p.target.latitude + weg.y / 100_000.0, p.target.longitude - weg.x / 100_000.0), p.zoom)
        }
    })
}
