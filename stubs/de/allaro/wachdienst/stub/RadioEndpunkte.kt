// Stand-in-Backend (siehe StubServer.kt), Bereich Radio: die Senderliste.
package de.allaro.wachdienst.stub

class StubSender(val group: String = "", val name: String = "", val url: String = "")

fun StubServer.radioEndpunkte() {
    get("radio/sender") { a ->
        if (!a.angemeldet.appAccess.radio) abbrechen(403, "Kein Zugriff auf das Radio.")
        json(mapOf("data" to state.radioSender))
    }
}
