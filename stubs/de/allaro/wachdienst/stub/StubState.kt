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
    val mitteilungen: MutableList<StubMitteilung> = abschnitt("mitteilungen")
    val teams: MutableList<StubTeam> = abschnitt("teams")
    val teamNachrichten: MutableList<StubTeamNachricht> = abschnitt("team_nachrichten")
    val termine: MutableList<StubTermin> = abschnitt("termine")
    val radioSender: MutableList<StubSender> = abschnitt("radio_sender")
    val schichten: MutableList<StubSchicht> = abschnitt("schichten")
    val fahrzeuge: MutableList<StubFahrzeug> = abschnitt("fahrzeuge")
    val zeiten: MutableList<StubZeiteintrag> = abschnitt("zeiterfassung")
    val uebergaben: MutableList<StubUebergabe> = abschnitt("fahrzeug_uebergaben")
    val arbeitszeitHinweise: MutableList<StubArbeitszeitHinweis> = abschnitt("arbeitszeit_hinweise")
    val appFassungen: MutableList<StubAppFassung> = abschnitt("app_fassungen")
    val objekte: MutableList<StubObjekt> = abschnitt("objekte")
    val einsatzGruende: MutableList<StubKatalogEintrag> = abschnitt("einsatz_gruende")
    val einsatzFeststellungen: MutableList<StubFeststellungsgruppe> = abschnitt("einsatz_feststellungen")
    val interventionen: MutableList<StubIntervention> = abschnitt("interventionen")
    val einsatzFotos: MutableMap<Int, ByteArray> = mutableMapOf()
    val planSchichten: MutableList<StubPlanSchicht> = abschnitt("dienstplan_schichten")
    val abwesenheitsarten: MutableList<StubAbwesenheitsart> = abschnitt("abwesenheitsarten")
    val abwesenheiten: MutableList<StubAbwesenheit> = abschnitt("abwesenheiten")
    val urlaubskonten: MutableList<StubUrlaubskonto> = abschnitt("urlaubskonten")
    val rundgaenge: MutableList<StubRundgang> = abschnitt("rundgaenge")
    val durchgaenge: MutableList<StubDurchgang> = CopyOnWriteArrayList(abschnitt<StubDurchgang>("durchgaenge"))
    val dokumente: MutableList<StubDokument> = abschnitt("dokumente")
    val adminObjekte: MutableList<StubAdminObjekt> = abschnitt("admin_objekte")
    val adminPunkte: MutableList<StubAdminPunkt> = abschnitt("admin_kontrollpunkte")
    val adminRundgaenge: MutableList<StubAdminRundgang> = abschnitt("admin_rundgaenge")
    val rundgangPunkte: MutableList<StubRundgangPunkt> = abschnitt("admin_rundgang_punkte")
    val adminSchichten: MutableList<StubAdminSchicht> = abschnitt("admin_schichten")
    val adminZuweisungen: MutableList<StubAdminZuweisung> = abschnitt("admin_zuweisungen")
    val ereignisarten: MutableList<StubEreignisart> = abschnitt("ereignisarten")
    val ereignisse: MutableList<StubEreignis> = CopyOnWriteArrayList()
    val spurpunkte: MutableList<StubSpurpunkt> = CopyOnWriteArrayList()

    /** Gültige Tokens → ihre Sitzung. */
    val tokens: MutableMap<String, Sitzung> = ConcurrentHashMap()

    /** Wartungsbetrieb: solange gesetzt, antwortet jede Route mit 503. */
    @Volatile var wartung: Boolean = false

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

/** Ein „Arbeitszeit beendet"-Hinweis an [userId]; [abmelden] verlangt die Abmeldung in der App. */
class StubArbeitszeitHinweis(
    val id: Int = 0,
    val userId: Int = 0,
    val startedAt: String = "",
    val endedAt: String = "",
    val text: String = "",
    val abmelden: Boolean = false,
    var gelesen: Boolean = false,
)

/** Eine veröffentlichte App-Fassung; ihre APK hat [groesse] Bytes. */
class StubAppFassung(val versionCode: Int = 0, val versionName: String = "", val notes: String? = null, val groesse: Int = 0)
/** Ein Objekt wie SiteDto der App. */
class StubObjekt(
    val id: Int = 0,
    val name: String = "",
    val objectNumber: String? = null,
    val address: String? = null,
    val customer: String? = null,
    val isAlarmObject: Boolean = false,
    val keyNumber: String? = null,
    val emaCode: String? = null,
    val einsatzhinweis: String? = null,
    val nslName: String? = null,
    val nslPhone: String? = null,
    val hasDienstanweisung: Boolean = false,
    val dienstanweisungName: String? = null,
    val hasAlarmPlan: Boolean = false,
    val alarmPlanName: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)

class StubKatalogEintrag(val key: String = "", val label: String = "")

class StubFeststellung(val key: String = "", val label: String = "", val icon: String? = null, val critical: Boolean = false)

/** Eine Gruppe von Feststellungen für die Alarmgründe [gruende] (leer: für alle). */
class StubFeststellungsgruppe(val group: String = "", val gruende: List<String> = emptyList(), val items: List<StubFeststellung> = emptyList())

class StubIntervention(
    val id: Int = 0,
    val benutzerId: Int = 0,
    val siteId: Int = 0,
    val clientUuid: String? = null,
    val alarmReason: String = "",
    val alarmReceivedAt: String = "",
    var arrivedAt: String? = null,
    var departedAt: String? = null,
    var cancelledAt: String? = null,
    var cancelReason: String? = null,
    val events: MutableList<StubEinsatzEreignis> = mutableListOf(),
    var signatur: ByteArray? = null,
)

class StubEinsatzEreignis(
    val id: Int = 0,
    val type: String = "",
    val label: String = "",
    val note: String? = null,
    val photoIds: MutableList<Int> = mutableListOf(),
    val occurredAt: String = "",
    val clientUuid: String? = null,
)

class StubPlanSchicht(
    val id: Int = 0,
    val benutzerId: Int = 0,
    val date: String = "",
    val shiftName: String = "",
    val abbreviation: String? = null,
    val color: String? = null,
    val customer: String? = null,
    val site: String? = null,
    val startTime: String = "00:00",
    val endTime: String = "00:00",
    val breakMinutes: Int = 0,
    val note: String? = null,
    val feiertag: Boolean = false,
)

/** [urlaub]: zählt für das Urlaubskonto. */
class StubAbwesenheitsart(
    val id: Int = 0,
    val name: String = "",
    val color: String? = null,
    val paid: Boolean = true,
    val requiresApproval: Boolean = false,
    val urlaub: Boolean = false,
)

/** [status]: pending, approved, rejected oder withdrawn. */
class StubAbwesenheit(
    val id: Int = 0,
    val benutzerId: Int = 0,
    val artId: Int = 0,
    val startDate: String = "",
    val endDate: String = "",
    var status: String = "pending",
    val comment: String? = null,
)

class StubUrlaubskonto(val benutzerId: Int = 0, val anspruch: Double = 0.0)
