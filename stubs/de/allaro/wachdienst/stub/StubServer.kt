// Stand-in für das REST-Backend der Firma (die API hinter ApiService), benutzt von den Tests und
// vom Startbefehl: ein kleiner HTTP-Server im Speicher auf 127.0.0.1 (freier Port), Zustand in
// StubState, Anfangsdaten aus stubs/seed.json. Jede Antwort wird aus Zustand und Anfrage berechnet.
package de.allaro.wachdienst.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import okhttp3.MultipartReader
import okio.Buffer

/** Alle Bereiche des Servers; jeder trägt in seiner Datei seine Routen ein. Neue Bereiche hier anhängen. */
private val BEREICHE: List<StubServer.() -> Unit> = listOf(
    StubServer::authEndpunkte,
    StubServer::nachrichtenEndpunkte,
    StubServer::radioEndpunkte,
    StubServer::dashboardEndpunkte,
    StubServer::schichtEndpunkte,
    StubServer::interventionEndpunkte,
    StubServer::dienstplanEndpunkte,
    StubServer::rundgangEndpunkte,
    StubServer::adminEndpunkte,
    StubServer::ereignisEndpunkte,
)

/** Präfix, unter dem die App die API erwartet; Routenmuster ohne führendes "/" gelten relativ dazu. */
private const val API_PRAEFIX = "/api/v1/"

/**
 * Der Server. [seedDatei] ist relativ zum Arbeitsverzeichnis (bei `mvn test` das Projektverzeichnis)
 * und wird beim Anlegen gelesen, sodass Tests den Zustand schon vor [start] ändern können.
 */
class StubServer(seedDatei: File = File("stubs/seed.json")) {
    val state: StubState = StubState.aus(seedDatei)
    private val routen = mutableListOf<Route>()
    private var server: HttpServer? = null

    /** z. B. "http://127.0.0.1:41234/api/v1/"; erst nach [start] gültig. */
    val baseUrl: String
        get() = "http://127.0.0.1:${checkNotNull(server) { "StubServer nicht gestartet" }.address.port}$API_PRAEFIX"

    init {
        BEREICHE.forEach { it(this) }
    }

    /**
     * Trägt eine Route ein. [muster] wie in ApiService ("rundgaenge/{patrol}/start"), relativ zu
     * /api/v1/; mit führendem "/" absolut. Ohne [oeffentlich] braucht sie einen gültigen Token (sonst 401).
     */
    fun route(methode: String, muster: String, oeffentlich: Boolean = false, handler: (Anfrage) -> Antwort) {
        val pfad = if (muster.startsWith("/")) muster else API_PRAEFIX + muster
        routen += Route(methode.uppercase(), pfad.trim('/').split('/'), oeffentlich, handler)
    }

    fun get(muster: String, oeffentlich: Boolean = false, handler: (Anfrage) -> Antwort) = route("GET", muster, oeffentlich, handler)
    fun post(muster: String, oeffentlich: Boolean = false, handler: (Anfrage) -> Antwort) = route("POST", muster, oeffentlich, handler)
    fun patch(muster: String, oeffentlich: Boolean = false, handler: (Anfrage) -> Antwort) = route("PATCH", muster, oeffentlich, handler)
    fun delete(muster: String, oeffentlich: Boolean = false, handler: (Anfrage) -> Antwort) = route("DELETE", muster, oeffentlich, handler)

    fun start(): StubServer {
        check(server == null) { "StubServer läuft schon" }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { beantworte(it) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun beantworte(austausch: HttpExchange) {
        val antwort = try {
            val methode = austausch.requestMethod.uppercase()
            val segmente = austausch.requestURI.path.trim('/').split('/')
            // Bei mehreren passenden Mustern gewinnt das mit den meisten festen Segmenten
            // ("interventionen/kataloge" vor "interventionen/{intervention}").
            val treffer = routen.filter { it.methode == methode }
                .mapNotNull { r -> r.passt(segmente)?.let { r to it } }
                .maxByOrNull { (r, _) -> r.segmente.count { !it.startsWith("{") } }
            val token = austausch.requestHeaders.getFirst("Authorization")
                ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            val anfrage = Anfrage(
                methode = methode,
                pfad = austausch.requestURI.path.let { if (it.startsWith(API_PRAEFIX)) it.removePrefix(API_PRAEFIX) else it },
                pfadParameter = treffer?.second.orEmpty(),
                query = parameter(austausch.requestURI.rawQuery),
                kopfzeilen = austausch.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() },
                body = austausch.requestBody.readBytes(),
                token = token,
                benutzer = synchronized(state) { state.benutzerZumToken(token) },
            )
            state.anfragen += anfrage
            val a = when {
                state.wartung -> fehler(503, "Der Server wird gerade gewartet.")
                treffer == null -> fehler(404, "Nicht gefunden.")
                !treffer.first.oeffentlich && anfrage.benutzer == null -> fehler(401, "Nicht angemeldet.")
                else -> try {
                    synchronized(state) { treffer.first.handler(anfrage) }
                } catch (e: StubFehler) {
                    fehler(e.status, e.message ?: "")
                }
            }
            anfrage.status = a.status
            a
        } catch (e: Exception) {
            e.printStackTrace()
            fehler(500, "Stub-Fehler: $e")
        }
        austausch.use {
            if (antwort.body.isNotEmpty()) it.responseHeaders.set("Content-Type", antwort.typ)
            // Länge -1 = kein Body (0 hieße bei HttpServer "chunked").
            it.sendResponseHeaders(antwort.status, if (antwort.body.isEmpty()) -1 else antwort.body.size.toLong())
            if (antwort.body.isNotEmpty()) it.responseBody.write(antwort.body)
        }
    }

    private class Route(
        val methode: String,
        val segmente: List<String>,
        val oeffentlich: Boolean,
        val handler: (Anfrage) -> Antwort,
    ) {
        /** Die Pfadparameter, wenn [pfad] passt, sonst null. */
        fun passt(pfad: List<String>): Map<String, String>? {
            if (pfad.size != segmente.size) return null
            val parameter = mutableMapOf<String, String>()
            for ((muster, wert) in segmente.zip(pfad)) {
                if (muster.startsWith("{") && muster.endsWith("}")) parameter[muster.substring(1, muster.length - 1)] = wert
                else if (muster != wert) return null
            }
            return parameter
        }
    }
}

/** Eine eingegangene Anfrage; so liegt sie auch in [StubState.anfragen]. */
class Anfrage(
    val methode: String,
    /** Pfad relativ zu /api/v1/ ("rundgaenge/3/start"), außerhalb davon absolut ("/dateien/x"). */
    val pfad: String,
    val pfadParameter: Map<String, String>,
    val query: Map<String, String>,
    /** Schlüssel klein geschrieben; lesen mit [kopf]. */
    val kopfzeilen: Map<String, String>,
    val body: ByteArray,
    val token: String?,
    /** Der Benutzer des Bearer-Tokens zum Zeitpunkt der Anfrage, null ohne gültigen Token. */
    val benutzer: StubBenutzer?,
) {
    /** Status der Antwort, die der Server gab. */
    @Volatile var status: Int = 0
        internal set

    val text: String get() = body.toString(Charsets.UTF_8)

    /** Auf geschützten Routen immer gesetzt. */
    val angemeldet: StubBenutzer get() = benutzer ?: abbrechen(401, "Nicht angemeldet.")

    fun kopf(name: String): String? = kopfzeilen[name.lowercase()]

    /** Pfadparameter als Zahl; keine Zahl → 404. */
    fun zahl(name: String): Int = pfadParameter[name]?.toIntOrNull() ?: abbrechen(404, "Nicht gefunden.")

    /** Der JSON-Body als Objekt (leerer Body → leeres Objekt, kaputter → 400). */
    fun json(): JsonObject =
        if (body.isEmpty()) JsonObject()
        else runCatching { JsonParser.parseString(text).asJsonObject }.getOrElse { abbrechen(400, "Ungültiges JSON.") }

    /** Formularfelder: x-www-form-urlencoded oder die Textteile eines multipart-Bodys. */
    fun formular(): Map<String, String> =
        if (kopf("Content-Type")?.startsWith("multipart/") == true) {
            teile().filter { it.dateiname == null }.associate { it.name to it.inhalt.toString(Charsets.UTF_8) }
        } else {
            parameter(text)
        }

    /** Die Teile eines multipart-Bodys (Felder und Dateien). */
    fun teile(): List<Teil> {
        val grenze = kopf("Content-Type")?.substringAfter("boundary=", "")?.substringBefore(';')?.trim('"')
        if (grenze.isNullOrEmpty()) abbrechen(400, "Kein multipart-Body.")
        return MultipartReader(Buffer().write(body), grenze).use { leser ->
            generateSequence { leser.nextPart() }.map { teil ->
                val disposition = teil.headers["Content-Disposition"].orEmpty()
                Teil(
                    name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1).orEmpty(),
                    dateiname = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1),
                    typ = teil.headers["Content-Type"],
                    inhalt = teil.body.readByteArray(),
                )
            }.toList()
        }
    }
}

class Teil(val name: String, val dateiname: String?, val typ: String?, val inhalt: ByteArray)

class Antwort(val status: Int, val body: ByteArray = ByteArray(0), val typ: String = "application/json; charset=utf-8")

/** [wert] als JSON (Kotlin-Felder in snake_case, wie die Gson-Einstellung der App). */
fun json(wert: Any?, status: Int = 200) = Antwort(status, StubState.gson.toJson(wert).toByteArray())

/** Fehler im Format `{"message": …}`. */
fun fehler(status: Int, message: String) = json(mapOf("message" to message), status)

fun leer(status: Int = 204) = Antwort(status)

/** Bricht einen Handler mit `{"message": …}` und [status] ab. */
class StubFehler(val status: Int, message: String) : RuntimeException(message)

fun abbrechen(status: Int, message: String): Nothing = throw StubFehler(status, message)

/** Textfeld eines JSON-Objekts (fehlt oder null → null). */
fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

/** Zahlfeld eines JSON-Objekts (fehlt, null oder keine Zahl → null). */
fun JsonObject.zahl(name: String): Int? = runCatching { get(name)?.takeUnless { it.isJsonNull }?.asInt }.getOrNull()

private fun parameter(roh: String?): Map<String, String> =
    roh.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }
