package de.allaro.wachdienst.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.JsonParser
import de.allaro.wachdienst.data.sync.SyncJobService
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lokaler Speicher:
 *  - outbox: ausstehende Aktionen, die noch gesendet werden müssen
 *  - intervention_cache: letzter bekannter Stand je Einsatz
 *  - cache: generischer Schlüssel/Wert-Speicher
 *  - rejected: beim Senden abgelehnte Einträge
 */
class LocalStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    private val appContext = context.applicationContext
    private val _pendingCount = MutableStateFlow(0)
    val pendingCount: StateFlow<Int> = _pendingCount.asStateFlow()

    /** Liefert den aktuellen Besitzer (den angemeldeten Benutzer); null, solange keiner bekannt ist. */
    var besitzerLieferant: () -> Int? = { null }

    /** Zuletzt bekannter Besitzer; neue Einträge ohne aktuellen Besitzer werden ihm zugerechnet. */
    @Volatile
    private var zuletztBekannterBesitzer: Int? = null

    /**
     * Falls back to the last owner seen and then to 0, so an entry queued while no owner is known
     * still gets an owner. Calling this also refreshes the remembered owner whenever the supplier
     * returns one.
     */
    private fun besitzerOderZuletzt(): Int {
        val aktuell = besitzerLieferant()
        if (aktuell != null) {
            zuletztBekannterBesitzer = aktuell
            return aktuell
        }
        // 0 stands for "no owner" throughout the outbox, for example in besitzerNachtragen and in
        // the owner_id = 0 filters.
        return zuletztBekannterBesitzer ?: 0
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE $TABLE_OUTBOX (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                kind TEXT NOT NULL,
                intervention_id INTEGER NOT NULL,
                target_id INTEGER NOT NULL DEFAULT 0,
                payload TEXT,
                file_path TEXT,
                created_at INTEGER NOT NULL,
                attempts INTEGER NOT NULL DEFAULT 0,
                last_error TEXT,
                owner_id INTEGER NOT NULL DEFAULT 0
            )"""
        )
        db.execSQL(
            "CREATE TABLE $TABLE_CACHE (" +
                "intervention_id INTEGER PRIMARY KEY, json TEXT NOT NULL, updated_at INTEGER NOT NULL)"
        )
        db.execSQL(CREATE_GENERIC_CACHE)
        db.execSQL(CREATE_REJECTED)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE $TABLE_OUTBOX ADD COLUMN target_id INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 3) {
            db.execSQL(CREATE_GENERIC_CACHE)
        }
        if (oldVersion < 4) {
            db.execSQL(CREATE_REJECTED)
        }
        if (oldVersion < 5) {
            // Besitz-Spalte nachrüsten; zuvor gemerkten Besitzer (alter Speicher) übernehmen.
            db.execSQL("ALTER TABLE $TABLE_OUTBOX ADD COLUMN owner_id INTEGER NOT NULL DEFAULT 0")
            // Copies the owner kept in the key/value table into existing outbox rows, but only
            // where the key is present with a non-empty value. Without the EXISTS guard the
            // subquery would yield NULL and break the NOT NULL constraint on owner_id.
            db.execSQL(
                "UPDATE $TABLE_OUTBOX SET owner_id = (SELECT CAST(json AS INTEGER) FROM $TABLE_KV " +
                    "WHERE cache_key = 'outbox:besitzer_id') WHERE owner_id = 0 AND EXISTS " +
                    "(SELECT 1 FROM $TABLE_KV WHERE cache_key = 'outbox:besitzer_id' AND json <> '')"
            )
        }
        // Runs only when upgrading from v4 or v5, since those versions created the rejected table
        // without these columns. Older databases get the table from CREATE_REJECTED at the v4
        // step, which already contains both columns, so adding them again would fail with a
        // duplicate column error.
        if (oldVersion < 6 && oldVersion >= 4) {
            // Besitzer und Einsatz der abgelehnten Einträge nachrüsten (ab v4 ohne diese Spalten angelegt).
            db.execSQL("ALTER TABLE $TABLE_REJECTED ADD COLUMN owner_id INTEGER NOT NULL DEFAULT 0")
            db.execSQL("ALTER TABLE $TABLE_REJECTED ADD COLUMN intervention_id INTEGER NOT NULL DEFAULT 0")
        }
    }

    // ---------- Outbox ----------

    /** Neue Aktion in die Warteschlange stellen (owner = aktueller Benutzer, Zeit = jetzt). */
    fun enqueue(kind: String, interventionId: Int, payload: String? = null, filePath: String? = null, targetId: Int = 0): Long {
        val values = ContentValues().apply {
            put("kind", kind)
            put("intervention_id", interventionId)
            put("target_id", targetId)
            put("owner_id", besitzerOderZuletzt())
            put("payload", payload)
            put("file_path", filePath)
            put("created_at", System.currentTimeMillis())
        }
        // insert returns -1 on failure. In that case the count is still refreshed and a sync is
        // still scheduled.
        val id = writableDatabase.insert(TABLE_OUTBOX, null, values)
        refreshPendingCount()
        // Sofort einen Sync einplanen.
        runCatching { SyncJobService.schedule(appContext) }
        return id
    }

    /** Offene Sende-Einträge (älteste zuerst). Mit [ownerId] nur Einträge genau dieses Benutzers. */
    fun pending(limit: Int = GRENZE, ownerId: Int? = null): List<OutboxEntry> {
        val liste = mutableListOf<OutboxEntry>()
        val sql = "SELECT id, kind, intervention_id, payload, file_path, attempts, target_id, owner_id " +
            "FROM $TABLE_OUTBOX ${if (ownerId != null) "WHERE owner_id = ? " else ""}ORDER BY id ASC LIMIT ?"
        val args = if (ownerId != null) arrayOf(ownerId.toString(), limit.toString()) else arrayOf(limit.toString())
        readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                liste += OutboxEntry(
                    id = c.getLong(0),
                    kind = c.getString(1),
                    interventionId = c.getInt(2),
                    payload = c.getString(3),
                    filePath = c.getString(4),
                    attempts = c.getInt(5),
                    targetId = c.getInt(6),
                    ownerId = c.getInt(7),
                )
            }
        }
        return liste
    }

    /**
     * Offene Einträge je Art. Bei [nurEigene] nur Einträge ohne Besitzer oder des aktuellen
     * Benutzers (ohne bekannten Besitzer alle).
     */
    fun pendingByKind(nurEigene: Boolean = false): Map<String, Int> {
        // Without a known owner there is no filter, so every entry is counted. With an owner, rows
        // with owner 0 count as the caller's own.
        val besitzer = if (nurEigene) besitzerLieferant() else null
        val sql = "SELECT kind, COUNT(*) FROM $TABLE_OUTBOX " +
            (if (besitzer != null) "WHERE owner_id = 0 OR owner_id = ? " else "") +
            "GROUP BY kind ORDER BY MIN(id)"
        val result = linkedMapOf<String, Int>()
        readableDatabase.rawQuery(sql, besitzer?.let { arrayOf(it.toString()) }).use { c ->
            while (c.moveToNext()) result[c.getString(0)] = c.getInt(1)
        }
        return result
    }

    /**
     * Alle Besitzer (Benutzer) mit ausstehenden Einträgen, nach Alter (älteste zuerst). Enthält
     * auch `0` (Altbestand ohne Besitzer).
     */
    fun owners(): List<Int> {
        val liste = mutableListOf<Int>()
        // The result can include 0 for old entries that have no owner. Groups are ordered by their
        // oldest entry, so the oldest backlog comes first.
        readableDatabase.rawQuery("SELECT owner_id FROM $TABLE_OUTBOX GROUP BY owner_id ORDER BY MIN(id)", emptyArray()).use { c ->
            while (c.moveToNext()) liste += c.getInt(0)
        }
        return liste
    }

    /** Ausstehende Einträge genau dieses Benutzers. */
    fun pendingFor(ownerId: Int, limit: Int = GRENZE): List<OutboxEntry> = pending(limit, ownerId)

    /** Trägt einen Benutzer in alte Einträge ohne Besitzer nach. */
    fun besitzerNachtragen(ownerId: Int) {
        // Only fills rows that have owner 0. Rows already assigned to another user are
        // left alone.
        writableDatabase.execSQL("UPDATE $TABLE_OUTBOX SET owner_id = ? WHERE owner_id = 0", arrayOf<Any>(ownerId))
    }

    /** Anzahl ausstehender Einträge (nur dieses Benutzers). */
    fun pendingCountFor(ownerId: Int): Int =
        readableDatabase.rawQuery("SELECT COUNT(*) FROM $TABLE_OUTBOX WHERE owner_id = ?", arrayOf(ownerId.toString())).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }

    /**
     * Ausstehende Einträge des angemeldeten Benutzers, einschließlich derer ohne Besitzer.
     * Ohne bekannten Besitzer alle.
     */
    fun pendingCountEigene(): Int {
        val besitzer = besitzerLieferant()
        // Uses the same rule as pendingByKind: entries without an owner count as the caller's own,
        // and without a known owner everything is counted.
        val sql = "SELECT COUNT(*) FROM $TABLE_OUTBOX" + if (besitzer != null) " WHERE owner_id = 0 OR owner_id = ?" else ""
        return readableDatabase.rawQuery(sql, besitzer?.let { arrayOf(it.toString()) }).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    /** Anzahl der beim Senden abgelehnten Einträge dieses Einsatzes. */
    fun rejectedForIntervention(interventionId: Int): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_REJECTED WHERE intervention_id = ?",
            arrayOf(interventionId.toString()),
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    /** Ausstehende Einträge eines Einsatzes (aus den ältesten 500 der Outbox). */
    fun pendingForIntervention(interventionId: Int): List<OutboxEntry> =
        pending(GRENZE * 10).filter { it.interventionId == interventionId }

    /** Eintrag als erfolgreich gesendet entfernen. */
    fun delete(id: Long) {
        writableDatabase.delete(TABLE_OUTBOX, "id = ?", arrayOf(id.toString()))
        refreshPendingCount()
    }

    /**
     * Eintrag dauerhaft ablehnen: samt Grund und Zeitstempel in [TABLE_REJECTED] ablegen,
     * dann aus der Outbox löschen.
     */
    fun reject(entry: OutboxEntry, grund: String) {
        // Inserting before delete() ensures the entry is copied into the rejected table before it
        // leaves the outbox. Reversing the order would lose the entry if the insert failed.
        writableDatabase.execSQL(
            "INSERT INTO $TABLE_REJECTED (kind, target_id, payload, file_path, reason, created_at, " +
                "owner_id, intervention_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf<Any?>(
                entry.kind,
                entry.targetId,
                entry.payload,
                entry.filePath,
                grund,
                System.currentTimeMillis(),
                entry.ownerId,
                entry.interventionId,
            ),
        )
        delete(entry.id)
    }

    /** Abgelehnte Einträge, neueste zuerst. */
    fun rejected(limit: Int = GRENZE): List<RejectedEntry> {
        // Without a known owner, 0 is used here, so every row with a non-zero owner is treated as
        // foreign.
        val aktuelle = besitzerLieferant() ?: 0
        val liste = mutableListOf<RejectedEntry>()
        readableDatabase.rawQuery(
            "SELECT id, kind, target_id, reason, created_at, file_path, owner_id, intervention_id " +
                "FROM $TABLE_REJECTED ORDER BY id DESC LIMIT ?",
            arrayOf(limit.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val eigner = c.getInt(6)
                // Nur bei echt fremdem Benutzer ein Name — eigene (inkl. Altbestand) bleiben neutral.
                val fremd = eigner != 0 && eigner != aktuelle
                // A label is looked up only for foreign rows. A blank stored name becomes null.
                val label = if (!fremd) null else get("outbox:name_$eigner")?.takeIf { it.isNotBlank() }
                liste += RejectedEntry(
                    id = c.getLong(0),
                    kind = c.getString(1),
                    targetId = c.getInt(2),
                    reason = c.getString(3),
                    createdAt = c.getLong(4),
                    filePath = c.getString(5),
                    ownerId = eigner,
                    interventionId = c.getInt(7),
                    fremd = fremd,
                    besitzerName = label,
                )
            }
        }
        return liste
    }

    /** Einen abgelehnten Eintrag löschen — samt seiner Datei und der im Payload genannten Bilder. */
    fun deleteRejected(id: Long) {
        // Uses the same rule as rejected(): rows whose owner is 0 or the current user may
        // be deleted.
        val aktuelle = besitzerLieferant() ?: 0
        readableDatabase.rawQuery(
            "SELECT payload, file_path, owner_id FROM $TABLE_REJECTED WHERE id = ?",
            arrayOf(id.toString()),
        ).use { c ->
            if (c.moveToFirst()) {
                // Einträge eines fremden Benutzers bleiben samt Dateien unangetastet.
                val eigner = c.getInt(2)
                // Returning here also skips the row delete at the end, so a foreign rejected entry
                // stays in the table as well as keeping its files.
                if (eigner != 0 && eigner != aktuelle) return
                // Each file delete sits in runCatching, so a missing or locked file does not stop
                // the row from being deleted.
                c.getString(1)?.let { runCatching { File(it).delete() } }
                c.getString(0)?.let { json ->
                    runCatching { JsonParser.parseString(json).asJsonObject.getAsJsonArray("photos") }
                        .getOrNull()?.forEach { foto ->
                            val pfad = runCatching { if (foto.isJsonObject) foto.asJsonObject["path"].asString else foto.asString }.getOrNull()
                            if (pfad != null) runCatching { File(pfad).delete() }
                        }
                }
            }
        }
        writableDatabase.delete(TABLE_REJECTED, "id = ?", arrayOf(id.toString()))
    }

    /** Einen abgelehnten Eintrag erneut senden: zurück in die Outbox (mit seinem Payload), Zähler neu. */
    fun requeueRejected(eintrag: RejectedEntry) {
        writableDatabase.execSQL(
            "INSERT INTO $TABLE_OUTBOX (kind, intervention_id, target_id, owner_id, payload, file_path, created_at) " +
                "SELECT kind, intervention_id, target_id, owner_id, payload, file_path, ? FROM $TABLE_REJECTED WHERE id = ?",
            arrayOf<Any?>(System.currentTimeMillis(), eintrag.id),
        )
        writableDatabase.delete(TABLE_REJECTED, "id = ?", arrayOf(eintrag.id.toString()))
        refreshPendingCount()
        runCatching { SyncJobService.schedule(appContext) }
    }

    /** Versuch fehlgeschlagen. Bei [zaehlen] = false wird nur der Fehlertext gespeichert,
     *  ohne den Versuch mitzuzählen. */
    fun markFailed(id: Long, error: String, zaehlen: Boolean = true) {
        // With zaehlen = false the attempt counter is left unchanged and only last_error is
        // overwritten.
        val sql = if (zaehlen) {
            "UPDATE $TABLE_OUTBOX SET attempts = attempts + 1, last_error = ? WHERE id = ?"
        } else {
            "UPDATE $TABLE_OUTBOX SET last_error = ? WHERE id = ?"
        }
        writableDatabase.execSQL(sql, arrayOf(error, id.toString()))
    }

    /**
     * Counts every outbox row regardless of owner, unlike pendingCountEigene.
     */
    fun refreshPendingCount() {
        _pendingCount.value = readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_OUTBOX", null,
        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    // ---------- Cache ----------

    fun cacheIntervention(interventionId: Int, json: String) {
        val values = ContentValues().apply {
            put("intervention_id", interventionId)
            put("json", json)
            put("updated_at", System.currentTimeMillis())
        }
        // With CONFLICT_REPLACE a later call for the same intervention replaces the whole row, so
        // only the most recent JSON and time are kept.
        writableDatabase.insertWithOnConflict(
            TABLE_CACHE, null, values, SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    fun cachedIntervention(interventionId: Int): String? {
        readableDatabase.rawQuery(
            "SELECT json FROM $TABLE_CACHE WHERE intervention_id = ?",
            arrayOf(interventionId.toString()),
        ).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    /** Schlüsselwert (JSON) im generischen Speicher ablegen. */
    fun put(key: String, json: String) {
        val values = ContentValues().apply {
            put("cache_key", key)
            put("json", json)
            put("updated_at", System.currentTimeMillis())
        }
        // This is keyed by cache_key, so put on an existing key replaces its value and timestamp.
        writableDatabase.insertWithOnConflict(
            TABLE_KV, null, values, SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /** Alle im generischen Speicher abgelegten Werte mit gegebenem Schlüssel-Präfix. */
    fun alleWerteMitPraefix(praefix: String): List<String> {
        val werte = mutableListOf<String>()
        // The prefix is passed straight into LIKE, so any % or _ it contains act as wildcards.
        // Matching may also ignore ASCII case.
        readableDatabase.rawQuery(
            "SELECT json FROM $TABLE_KV WHERE cache_key LIKE ?", arrayOf("$praefix%"),
        ).use { c ->
            while (c.moveToNext()) werte += c.getString(0)
        }
        return werte
    }

    /** Einen Schlüsselwert aus dem generischen Speicher entfernen. */
    fun remove(key: String) {
        writableDatabase.delete(TABLE_KV, "cache_key = ?", arrayOf(key))
    }

    /** Schlüsselwert aus dem generischen Speicher lesen. */
    fun get(key: String): String? {
        readableDatabase.rawQuery(
            "SELECT json FROM $TABLE_KV WHERE cache_key = ?", arrayOf(key),
        ).use { c ->
            return if (c.moveToFirst()) c.getString(0) else null
        }
    }

    /** Lokalen Cache eines Einsatzes entfernen. */
    fun clearCache(interventionId: Int) {
        writableDatabase.delete(
            TABLE_CACHE, "intervention_id = ?", arrayOf(interventionId.toString()),
        )
    }

    companion object {
        /** Standardgrenze für die Anzahl abgefragter Einträge. */
        const val GRENZE = 50

        private const val DB_NAME = "wachdienst.db"
        /**
         * Raising this number requires a matching step in onUpgrade. The onCreate schema must
         * always equal the result of all upgrade steps.
         */
        private const val DB_VERSION = 6
        private const val TABLE_OUTBOX = "outbox"
        private const val TABLE_CACHE = "intervention_cache"
        private const val TABLE_KV = "cache"
        private const val TABLE_REJECTED = "rejected"
        private const val CREATE_REJECTED =
            "CREATE TABLE IF NOT EXISTS $TABLE_REJECTED (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, " +
                "target_id INTEGER NOT NULL DEFAULT 0, payload TEXT, file_path TEXT, " +
                "reason TEXT NOT NULL, created_at INTEGER NOT NULL, " +
                "owner_id INTEGER NOT NULL DEFAULT 0, intervention_id INTEGER NOT NULL DEFAULT 0)"
        /**
         * Uses IF NOT EXISTS so the same statement can serve both onCreate and the v3 upgrade
         * step.
         */
        private const val CREATE_GENERIC_CACHE =
            "CREATE TABLE IF NOT EXISTS $TABLE_KV (" +
                "cache_key TEXT PRIMARY KEY, json TEXT NOT NULL, updated_at INTEGER NOT NULL)"
    }
}
