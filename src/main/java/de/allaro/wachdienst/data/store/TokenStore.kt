package de.allaro.wachdienst.data.store

import android.content.Context
import android.content.SharedPreferences
import de.allaro.wachdienst.data.model.AppAccess
import kotlinx.coroutines.flow.MutableStateFlow

/** Speichert in SharedPreferences: Anmeldung, Zugriffsrechte, die offene Schicht samt
 *  Fahrzeug, Kennzeichen und Kilometerstand, den aktuellen Rundgang, die offene
 *  Intervention sowie aufbewahrte Übertragungs-Tokens. */
class TokenStore(context: Context) {

    /**
     * MODE_PRIVATE keeps the file readable only by this app's UID.
     */
    private val prefs = context.getSharedPreferences("wachdienst_auth", Context.MODE_PRIVATE)
    /**
     * Kept in a separate file, so clear() and server rejection leave held tokens for other users
     * untouched.
     */
    private val uebertragung = context.getSharedPreferences("wachdienst_uebertragung", Context.MODE_PRIVATE)

    /** Zählt hoch, sobald der Server das gespeicherte Token abweist; ein zählendes Signal
     *  lässt sich von Beobachtern nicht verpassen. */
    val abgemeldet = MutableStateFlow(0)

    /** Wird aufgerufen, bevor ein vom Server abgewiesenes Token verworfen wird; Fehler
     *  darin werden verschluckt. */
    var beimAbweisen: (() -> Unit)? = null

    /** Bewahrt ein Token samt Name für einen anderen Benutzer auf, ohne die eigene
     *  Anmeldung zu berühren; mehrere Benutzer bleiben nebeneinander gespeichert. */
    fun uebertragungsTokenAufbewahren(userId: Int, token: String, name: String) {
        // Keys carry the user ID, so each user has one slot. Storing again for the same ID
        // overwrites both token and name.
        uebertragung.edit()
            .putString("token_$userId", token)
            .putString("name_$userId", name)
            .apply()
    }

    /**
     * Returns null if nothing is held for this ID.
     */
    fun uebertragungsToken(userId: Int): String? = uebertragung.getString("token_$userId", null)
    fun uebertragungsName(userId: Int): String? = uebertragung.getString("name_$userId", null)

    /** Verwirft das aufbewahrte Token samt Name. */
    fun uebertragungsTokenVerwerfen(userId: Int) {
        // Removes both keys together, so aufbewahrteBesitzer() no longer lists this ID.
        uebertragung.edit().remove("token_$userId").remove("name_$userId").apply()
    }

    /** Alle Benutzer-IDs, für die noch ein Token aufbewahrt ist. Die ID steckt im
     *  Schlüssel hinter dem Präfix "token_". */
    fun aufbewahrteBesitzer(): List<Int> = uebertragung.all.keys
        .filter { it.startsWith("token_") }
        .mapNotNull { it.removePrefix("token_").toIntOrNull() }

    /** Der Server hat das Token abgewiesen: Rückruf auslösen, Anmeldung und offene
     *  Schichtdaten verwerfen und [abgemeldet] hochzählen. */
    fun vomServerAbgewiesen() {
        // Several requests can be rejected at once. Only the first one triggers the callback and
        // the counter; later calls find the token already null and return.
        if (token == null) return               // keine Anmeldung mehr offen
        // The callback runs before anything is cleared, so it can still read the token and the
        // open shift data. A failure inside it is swallowed, and logout goes ahead.
        runCatching { beimAbweisen?.invoke() } // Fehler im Rückruf verhindern das Abmelden nicht
        token = null
        activeShiftAssignmentId = null
        activeShiftName = null
        activePatrolId = null
        activeInterventionId = null
        offenesFahrzeugId = null
        offenesFahrzeugKennzeichen = null
        offenesFahrzeugKm = null
        // A StateFlow does not emit a value equal to its current one, so incrementing guarantees
        // every rejection is a new value. userName, userId, access rights, the ops center and
        // schichtStartIso are kept here, unlike the shift fields above.
        abgemeldet.value = abgemeldet.value + 1
    }

    /**
     * Writing null through putString removes the key, so the getter returns null again and
     * isLoggedIn() becomes false.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    var userName: String?
        get() = prefs.getString(KEY_USER_NAME, null)
        set(value) = prefs.edit().putString(KEY_USER_NAME, value).apply()

    /**
     * Zero stands for "not set": null is written as 0, and any stored value of 0 or below reads
     * back as null. The same rule holds for all Int IDs below.
     */
    var userId: Int?
        get() = prefs.getInt(KEY_USER_ID, 0).takeIf { it > 0 }
        set(value) = prefs.edit().putInt(KEY_USER_ID, value ?: 0).apply()

    var isAdministrator: Boolean
        get() = prefs.getBoolean(KEY_IS_ADMIN, false)
        set(value) = prefs.edit().putBoolean(KEY_IS_ADMIN, value).apply()

    /** Telefonnummer der Leitstelle des Nutzers */
    var opsCenterPhone: String?
        get() = prefs.getString(KEY_OPS_PHONE, null)
        set(value) = prefs.edit().putString(KEY_OPS_PHONE, value).apply()

    /** Name der zugeordneten Leitstelle */
    var opsCenterName: String?
        get() = prefs.getString(KEY_OPS_NAME, null)
        set(value) = prefs.edit().putString(KEY_OPS_NAME, value).apply()

    /** Welche Mobile-Funktionen dem Nutzer freigeschaltet sind; ohne gespeicherten Stand
     *  sind Revier, Kfz und Nachrichten frei. */
    var appAccess: AppAccess
        get() = AppAccess(
            intervention = prefs.getBoolean(KEY_ACCESS_INTERVENTION, false),
            revier = prefs.getBoolean(KEY_ACCESS_REVIER, true),
            kfz = prefs.getBoolean(KEY_ACCESS_KFZ, true),
            dienstplan = prefs.getBoolean(KEY_ACCESS_DIENSTPLAN, false),
            schichtplaner = prefs.getBoolean(KEY_ACCESS_SCHICHTPLANER, false),
            nachrichten = prefs.getBoolean(KEY_ACCESS_NACHRICHTEN, true),
            teamChat = prefs.getBoolean(KEY_ACCESS_TEAM_CHAT, false),
            radio = prefs.getBoolean(KEY_ACCESS_RADIO, false),
            admin = prefs.getBoolean(KEY_ACCESS_ADMIN, false),
        )
        set(value) = prefs.edit()
            .putBoolean(KEY_ACCESS_INTERVENTION, value.intervention)
            .putBoolean(KEY_ACCESS_REVIER, value.revier)
            .putBoolean(KEY_ACCESS_KFZ, value.kfz)
            .putBoolean(KEY_ACCESS_DIENSTPLAN, value.dienstplan)
            .putBoolean(KEY_ACCESS_SCHICHTPLANER, value.schichtplaner)
            .putBoolean(KEY_ACCESS_NACHRICHTEN, value.nachrichten)
            .putBoolean(KEY_ACCESS_TEAM_CHAT, value.teamChat)
            .putBoolean(KEY_ACCESS_RADIO, value.radio)
            .putBoolean(KEY_ACCESS_ADMIN, value.admin)
            .apply()

    /** ID einer offenen Intervention */
    var activeInterventionId: Int?
        get() = prefs.getInt(KEY_ACTIVE_INTERVENTION, 0).takeIf { it > 0 }
        set(value) = prefs.edit().putInt(KEY_ACTIVE_INTERVENTION, value ?: 0).apply()

    /**
     * Cleared together with the shift name, the vehicle fields, the patrol and the intervention
     * when the server rejects the token.
     */
    var activeShiftAssignmentId: Int?
        get() = prefs.getInt(KEY_ACTIVE_SHIFT, 0).takeIf { it > 0 }
        set(value) = prefs.edit().putInt(KEY_ACTIVE_SHIFT, value ?: 0).apply()

    /** Fahrzeug der offenen Schicht */
    var offenesFahrzeugId: Int?
        get() = prefs.getInt(KEY_OFFENES_FAHRZEUG, 0).takeIf { it > 0 }
        set(value) = prefs.edit().putInt(KEY_OFFENES_FAHRZEUG, value ?: 0).apply()

    /**
     * Null removes the key, unlike the Int fields, which store 0.
     */
    var offenesFahrzeugKennzeichen: String?
        get() = prefs.getString(KEY_OFFENES_FAHRZEUG_KENNZEICHEN, null)
        set(value) = prefs.edit().putString(KEY_OFFENES_FAHRZEUG_KENNZEICHEN, value).apply()

    /**
     * A stored mileage of exactly 0 reads back as null, the same as "no mileage". Only positive
     * readings survive.
     */
    var offenesFahrzeugKm: Int?
        get() = prefs.getInt(KEY_OFFENES_FAHRZEUG_KM, 0).takeIf { it > 0 }
        set(value) = prefs.edit().putInt(KEY_OFFENES_FAHRZEUG_KM, value ?: 0).apply()

    var activeShiftName: String?
        get() = prefs.getString(KEY_ACTIVE_SHIFT_NAME, null)
        set(value) = prefs.edit().putString(KEY_ACTIVE_SHIFT_NAME, value).apply()

    /** ID des laufenden Rundgangs */
    var activePatrolId: Int?
        get() = prefs.getInt(KEY_ACTIVE_PATROL, 0).takeIf { it > 0 }
        set(value) = prefs.edit().putInt(KEY_ACTIVE_PATROL, value ?: 0).apply()

    /** Beginn der offenen Schicht (ISO-Zeit) */
    var schichtStartIso: String?
        get() = prefs.getString("schicht_start_iso", null)
        set(value) = prefs.edit().putString("schicht_start_iso", value).apply()

    /**
     * Checks only that a token is present, not whether the server still accepts it.
     */
    fun isLoggedIn(): Boolean = token != null

    /**
     * Wipes only the login file, including access rights, so appAccess falls back to its defaults.
     * Held transfer tokens remain, and abgemeldet is not incremented.
     */
    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val KEY_ACCESS_INTERVENTION = "access_intervention"
        private const val KEY_ACCESS_REVIER = "access_revier"
        private const val KEY_ACCESS_KFZ = "access_kfz"
        private const val KEY_ACCESS_DIENSTPLAN = "access_dienstplan"
        private const val KEY_ACCESS_SCHICHTPLANER = "access_schichtplaner"
        private const val KEY_ACCESS_NACHRICHTEN = "access_nachrichten"
        private const val KEY_ACCESS_TEAM_CHAT = "access_team_chat"
        private const val KEY_ACCESS_RADIO = "access_radio"
        private const val KEY_ACCESS_ADMIN = "access_admin"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_IS_ADMIN = "is_administrator"
        private const val KEY_OPS_PHONE = "ops_center_phone"
        private const val KEY_OPS_NAME = "ops_center_name"
        private const val KEY_ACTIVE_INTERVENTION = "active_intervention_id"
        private const val KEY_ACTIVE_SHIFT = "active_shift_assignment_id"
        private const val KEY_OFFENES_FAHRZEUG = "offenes_fahrzeug"
        private const val KEY_OFFENES_FAHRZEUG_KENNZEICHEN = "offenes_fahrzeug_kennzeichen"
        private const val KEY_OFFENES_FAHRZEUG_KM = "offenes_fahrzeug_km"
        private const val KEY_ACTIVE_SHIFT_NAME = "active_shift_name"
        private const val KEY_ACTIVE_PATROL = "active_patrol_id"
    }
}
