// Zustand des Stand-in-Backends (siehe StubServer.kt): im Speicher, Anfangsdaten aus stubs/seed.json.
package de.allaro.wachdienst.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Der ganze Zustand. Jeder Bereich liest seinen Abschnitt aus [seed] (ein Objekt mit benannten
 * Abschnitten: "tenant", "users", …) in eine eigene Eigenschaft. Handler laufen unter
 * `synchronized(state)`; Tests, die während laufender Anfragen ändern, sperren ebenso.
 */
class StubState(val seed: JsonObject) {
    val tenant: StubMandant = gson.fromJson(seed["tenant"], StubMandant::class.java)
    val benutzer: MutableList<StubBenutzer> = abschnitt("users")
    val adminObjekte: MutableList<StubAdminObjekt> = abschnitt("admin_objekte")
    val adminPunkte: MutableList<StubAdminPunkt> = abschnitt("admin_kontrollpunkte")
    val adminRundgaenge: MutableList<StubAdminRundgang> = abschnitt("admin_rundgaenge")
    val rundgangPunkte: MutableList<StubRundgangPunkt> = abschnitt("admin_rundgang_punkte")
    val adminSchichten: MutableList<StubAdminSchicht> = abschnitt("admin_schichten")
    val adminZuweisungen: MutableList<StubAdminZuweisung> = abschnitt("admin_zuweisungen")

    /** Gültige Tokens → ihre Sitzung. */
    val tokens: MutableMap<String, Sitzung> = ConcurrentHashMap()

    /** Jede eingegangene Anfrage in Reihenfolge, auch abgewiesene (mit [Anfrage.status]). */
    val anfragen: MutableList<Anfrage> = CopyOnWriteArrayList()

    fun benutzer(id: Int): StubBenutzer? = benutzer.firstOrNull { it.id == id }

    fun benutzerZumToken(token: String?): StubBenutzer? = token?.let { tokens[it] }?.let { benutzer(it.benutzerId) }

    /** Legt eine Sitzung mit neuem Zufallstoken an. */
    fun anmelden(b: StubBenutzer, geraetName: String, geraetId: String?, plattform: String?): Sitzung {
        val token = ByteArray(20).also { zufall.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        return Sitzung(token, b.id, geraetName, geraetId, plattform).also { tokens[token] = it }
    }

    /** Ein Listen-Abschnitt aus seed.json (fehlt → leer). */
    inline fun <reified T> abschnitt(name: String): MutableList<T> =
        seed[name]?.let { gson.fromJson<List<T>>(it, TypeToken.getParameterized(List::class.java, T::class.java).type) }
            .orEmpty().toMutableList()

    companion object {
        /** snake_case wie die App (FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES); null wird mitgeschrieben. */
        val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .serializeNulls()
            .create()
        private val zufall = SecureRandom()

        fun aus(datei: File): StubState {
            require(datei.isFile) { "Seed-Datei fehlt: ${datei.absolutePath} (Arbeitsverzeichnis muss das Projekt sein)" }
            return StubState(JsonParser.parseString(datei.readText()).asJsonObject)
        }
    }
}

// Seed-Klassen: jeder Parameter hat einen Vorgabewert, damit Gson den leeren Konstruktor nimmt und
// fehlende Felder ihre Vorgabe behalten.

class StubMandant(val id: Int = 0, val name: String = "", val branding: StubBranding? = null)

class StubBranding(val pageTitle: String? = null, val brandColor: String? = null, val hasLogo: Boolean = false)

class StubBenutzer(
    val id: Int = 0,
    val name: String = "",
    val email: String = "",
    val password: String = "",
    val isAdministrator: Boolean = false,
    val appAccess: StubAppZugriff = StubAppZugriff(),
    val opsCenter: StubLeitstelle? = null,
    /** Kennungen der Dienstausweise (der Text, den die App beim NFC-Login als `kennung` schickt). */
    val ausweise: List<String> = emptyList(),
)

/** Wie AppAccess der App, mit denselben Vorgaben. */
class StubAppZugriff(
    val intervention: Boolean = false,
    val revier: Boolean = true,
    val kfz: Boolean = true,
    val dienstplan: Boolean = false,
    val schichtplaner: Boolean = false,
    val nachrichten: Boolean = true,
    val teamChat: Boolean = false,
    val radio: Boolean = false,
    val admin: Boolean = false,
)

class StubLeitstelle(val name: String? = null, val phone: String? = null)

class Sitzung(val token: String, val benutzerId: Int, val geraetName: String, val geraetId: String?, val plattform: String?)
