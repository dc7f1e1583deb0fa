// Stand-in-Backend (siehe StubServer.kt), Bereich Anmeldung: login, login/ausweis, logout, me.
package de.allaro.wachdienst.stub

fun StubServer.authEndpunkte() {
    post("login", oeffentlich = true) { a ->
        val body = a.json()
        val email = body.text("email")?.trim().orEmpty()
        val b = state.benutzer.firstOrNull {
            email.isNotEmpty() && it.email.equals(email, ignoreCase = true) && it.password == body.text("password")
        } ?: abbrechen(422, "Die Zugangsdaten sind ungültig.")
        anmeldeAntwort(b, body)
    }

    post("login/ausweis", oeffentlich = true) { a ->
        val body = a.json()
        val kennung = body.text("kennung")?.trim().orEmpty()
        val b = state.benutzer.firstOrNull { kennung.isNotEmpty() && kennung in it.ausweise }
            ?: abbrechen(422, "Dieser Ausweis ist nicht gültig.")
        anmeldeAntwort(b, body)
    }

    // Beendet nur die Sitzung des mitgeschickten Tokens.
    post("logout") { a ->
        state.tokens.remove(a.token)
        leer()
    }

    get("me") { a -> json(state.userDto(a.angemeldet)) }
}

private fun StubServer.anmeldeAntwort(b: StubBenutzer, body: com.google.gson.JsonObject): Antwort {
    val geraetName = body.text("device_name")?.takeIf { it.isNotBlank() }
        ?: abbrechen(422, "Der Gerätename fehlt.")
    val sitzung = state.anmelden(b, geraetName, body.text("device_id"), body.text("platform"))
    return json(mapOf("token" to sitzung.token, "user" to state.userDto(b)))
}

/** Der Benutzer als UserDto-JSON der App. */
fun StubState.userDto(b: StubBenutzer): Map<String, Any?> = mapOf(
    "id" to b.id,
    "name" to b.name,
    "email" to b.email,
    "tenant_id" to tenant.id,
    "is_administrator" to b.isAdministrator,
    "app_access" to b.appAccess,
    "ops_center" to b.opsCenter,
    "branding" to tenant.branding,
    // Ungelesene zählt der Ersatzserver nicht; die App wertet die Zahl nicht aus.
    "unread_messages" to 0,
)
