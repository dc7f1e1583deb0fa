/*
 * Defines the app's HTTP contract with its backend as a Retrofit interface. It covers logins, time
 * tracking and shifts, absences, vehicle handovers, patrols and their runs, incident events, site
 * documents, rosters, messages and team chat, interventions, and admin tools for shift planning
 * and checkpoints. Each method is a suspend function returning a Retrofit Response, so non-2xx
 * statuses come back as values the caller must check, while network and conversion failures are
 * thrown. Request data goes out as maps handed to the configured converter, as form-encoded
 * fields, or as multipart parts for uploads with photos. Relative paths resolve against the base
 * URL of the Retrofit instance that builds the implementation.
 */
package de.allaro.wachdienst.data.api

import de.allaro.wachdienst.data.model.AbwesenheitenDto
import de.allaro.wachdienst.data.model.AdminPatrolsResponse
import de.allaro.wachdienst.data.model.AdminSitesResponse
import de.allaro.wachdienst.data.model.AntragErgebnisDto
import de.allaro.wachdienst.data.model.ArbeitszeitHinweiseResponse
import de.allaro.wachdienst.data.model.AusweisLoginRequest
import de.allaro.wachdienst.data.model.CheckpointAngelegtDto
import de.allaro.wachdienst.data.model.CompleteRunResponse
import de.allaro.wachdienst.data.model.CurrentTimeEntryResponse
import de.allaro.wachdienst.data.model.DienstplanDto
import de.allaro.wachdienst.data.model.EventCreatedResponse
import de.allaro.wachdienst.data.model.EventTypesResponse
import de.allaro.wachdienst.data.model.HandoverCreatedResponse
import de.allaro.wachdienst.data.model.InterventionAbschliessenResponse
import de.allaro.wachdienst.data.model.InterventionAnkunftResponse
import de.allaro.wachdienst.data.model.InterventionCancelledResponse
import de.allaro.wachdienst.data.model.InterventionCatalogsDto
import de.allaro.wachdienst.data.model.InterventionDetailDto
import de.allaro.wachdienst.data.model.InterventionEventCreatedResponse
import de.allaro.wachdienst.data.model.InterventionStartResponse
import de.allaro.wachdienst.data.model.LoginRequest
import de.allaro.wachdienst.data.model.LoginResponse
import de.allaro.wachdienst.data.model.MessagesResponse
import de.allaro.wachdienst.data.model.PatrolDetailDto
import de.allaro.wachdienst.data.model.PatrolsResponse
import de.allaro.wachdienst.data.model.RadioStationsResponse
import de.allaro.wachdienst.data.model.ScanResponse
import de.allaro.wachdienst.data.model.SchichtplanungDto
import de.allaro.wachdienst.data.model.ShiftAssignmentsResponse
import de.allaro.wachdienst.data.model.ShiftObjekteResponse
import de.allaro.wachdienst.data.model.ShiftVehicleResponse
import de.allaro.wachdienst.data.model.SitesResponse
import de.allaro.wachdienst.data.model.StartRunResponse
import de.allaro.wachdienst.data.model.TagPruefungDto
import de.allaro.wachdienst.data.model.TeamMessageDto
import de.allaro.wachdienst.data.model.TeamMessagesResponse
import de.allaro.wachdienst.data.model.TeamsResponse
import de.allaro.wachdienst.data.model.TermineResponse
import de.allaro.wachdienst.data.model.TimeEntryResponse
import de.allaro.wachdienst.data.model.UserDto
import de.allaro.wachdienst.data.model.VehiclesResponse
import de.allaro.wachdienst.data.model.ZuweisungErgebnisDto

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Holds no state of its own. Retrofit generates a proxy and parses each method's annotations the
 * first time that method is used (unless eager validation is enabled), so an annotation mismatch
 * surfaces at runtime rather than at compile time.
 */
interface ApiService {

    // ----- Authentifizierung -----

    @POST("login")
    suspend fun login(@Body body: LoginRequest): Response<LoginResponse>

    /**
     * Returns the same LoginResponse as the password login, so one result path can handle both;
     * only the request body type differs.
     */
    @POST("login/ausweis")
    suspend fun loginMitMedium(@Body body: AusweisLoginRequest): Response<LoginResponse>

    /**
     * A Response<Unit> throws the body away, so success is judged by the status code alone.
     * Declaring no body makes Retrofit post an empty one.
     */
    @POST("logout")
    suspend fun logout(): Response<Unit>

    @GET("me")
    suspend fun me(): Response<UserDto>

    @GET("zeiterfassung/aktuell")
    suspend fun currentTimeEntry(): Response<CurrentTimeEntryResponse>

    @POST("zeiterfassung/einstempeln")
    suspend fun clockIn(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<TimeEntryResponse>

    /**
     * Shares its path with clockOutMitZeit. This variant declares no body, so Retrofit posts an
     * empty one and sends no time.
     */
    @POST("zeiterfassung/ausstempeln")
    suspend fun clockOut(): Response<TimeEntryResponse>

    // Ausstempeln mit Zeitangabe im Body.
    @POST("zeiterfassung/ausstempeln")
    suspend fun clockOutMitZeit(@Body body: Map<String, @JvmSuppressWildcards Any?>): Response<TimeEntryResponse>

    @GET("schichten")
    suspend fun shiftAssignments(): Response<ShiftAssignmentsResponse>

    // Arbeitszeit-Hinweise abrufen und als gelesen markieren.
    @GET("zeiterfassung/hinweise")
    suspend fun arbeitszeitHinweise(): Response<ArbeitszeitHinweiseResponse>

    /**
     * Retrofit writes the Int into the path with toString, e.g. id 42 gives
     * zeiterfassung/hinweise/42/gelesen.
     */
    @POST("zeiterfassung/hinweise/{id}/gelesen")
    suspend fun arbeitszeitHinweisGelesen(@Path("id") id: Int): Response<Unit>

    // Abwesenheiten: auflisten, beantragen, zuruecknehmen.
    @GET("dienstplan/abwesenheiten")
    suspend fun abwesenheiten(): Response<AbwesenheitenDto>

    @FormUrlEncoded
    @POST("dienstplan/abwesenheiten")
    suspend fun abwesenheitBeantragen(
        @Field("absence_type_id") artId: Int,
        @Field("start_date") von: String,
        @Field("end_date") bis: String,
        @Field("comment") bemerkung: String,
    ): Response<AntragErgebnisDto>

    /**
     * Any 2xx status counts as success here because the Unit body is discarded.
     */
    @DELETE("dienstplan/abwesenheiten/{absence}")
    suspend fun abwesenheitZuruecknehmen(@Path("absence") id: Int): Response<Unit>

    @GET("fahrzeuge")
    suspend fun fahrzeuge(): Response<VehiclesResponse>

    @GET("schichten/{shiftAssignment}/fahrzeug")
    suspend fun schichtFahrzeug(@Path("shiftAssignment") shiftAssignmentId: Int): Response<ShiftVehicleResponse>

    /**
     * Shares its path with schichtBeendenMitZeit. This one posts an empty body, the other posts
     * the caller's map, so the server can tell them apart only by the body.
     */
    @POST("schichten/{shiftAssignment}/beenden")
    suspend fun schichtBeenden(@Path("shiftAssignment") shiftAssignmentId: Int): Response<Unit>

    @POST("schichten/{shiftAssignment}/beenden")
    suspend fun schichtBeendenMitZeit(
        @Path("shiftAssignment") shiftAssignmentId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    // „Nicht möglich"-Meldung: ohne Fahrzeug oder bezogen auf ein Fahrzeug.
    @POST("fahrzeuge/nicht-moeglich")
    suspend fun fahrzeugNichtMoeglichOhneFahrzeug(
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<HandoverCreatedResponse>

    /**
     * Differs from fahrzeugNichtMoeglichOhneFahrzeug only by the vehicle id in the path. Both
     * return a HandoverCreatedResponse.
     */
    @POST("fahrzeuge/{vehicle}/nicht-moeglich")
    suspend fun fahrzeugNichtMoeglich(
        @Path("vehicle") vehicleId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<HandoverCreatedResponse>

    /**
     * Each named RequestBody becomes a form-data part under that name. Null ones
     * (shift_assignment_id, client_uuid, occurred_at, odometer_km, defect_note) are left out,
     * while type, condition_ok and ops_center_called are always sent. The photos parts carry their
     * own headers, so their annotation has no name, and an empty list adds nothing. Each entry of
     * sides becomes a separate part named sides[]; for example, three entries give three sides[]
     * parts.
     */
    @Multipart
    @POST("fahrzeuge/{vehicle}/uebergabe")
    suspend fun fahrzeugUebergabe(
        @Path("vehicle") vehicleId: Int,
        @Part("type") type: RequestBody,
        @Part("shift_assignment_id") shiftAssignmentId: RequestBody?,
        @Part("client_uuid") clientUuid: RequestBody?,
        @Part("occurred_at") occurredAt: RequestBody?,
        @Part("odometer_km") odometerKm: RequestBody?,
        @Part("condition_ok") conditionOk: RequestBody,
        @Part("defect_note") defectNote: RequestBody?,
        @Part("ops_center_called") opsCenterCalled: RequestBody,
        @Part photos: List<MultipartBody.Part>,
        @Part("sides[]") sides: List<@JvmSuppressWildcards RequestBody>,
    ): Response<HandoverCreatedResponse>

    /**
     * Takes the same assignment id as the other schichten/{shiftAssignment} endpoints.
     */
    @GET("schichten/{shiftAssignment}/objekte")
    suspend fun shiftObjekte(@Path("shiftAssignment") shiftAssignmentId: Int): Response<ShiftObjekteResponse>

    @POST("schichten/{shiftAssignment}/psa")
    suspend fun psaBestaetigen(
        @Path("shiftAssignment") shiftAssignmentId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    @GET("rundgaenge")
    suspend fun patrols(): Response<PatrolsResponse>

    /**
     * A null einteilung drops the query parameter. For example, patrolDetail(7) requests
     * rundgaenge/7, while patrolDetail(7, 3) requests rundgaenge/7?shift_assignment_id=3.
     */
    @GET("rundgaenge/{patrol}")
    suspend fun patrolDetail(
        @Path("patrol") patrolId: Int,
        @Query("shift_assignment_id") einteilung: Int? = null,
    ): Response<PatrolDetailDto>

    /**
     * The patrol-keyed actions here (abbrechen, abschliessen, pause, fortsetzen, start, scans)
     * parallel the durchgaenge endpoints further down, which take a run id in the path instead of
     * a patrol id.
     */
    @POST("rundgaenge/{patrol}/abbrechen")
    suspend fun abortPatrolForPatrol(
        @Path("patrol") patrolId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    /**
     * Returns the same CompleteRunResponse as the run-keyed completions, so the result can be
     * handled the same way whichever id was used.
     */
    @POST("rundgaenge/{patrol}/abschliessen")
    suspend fun completePatrolForPatrol(
        @Path("patrol") patrolId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<CompleteRunResponse>

    @POST("rundgaenge/{patrol}/pause")
    suspend fun pausePatrol(
        @Path("patrol") patrolId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    @POST("rundgaenge/{patrol}/fortsetzen")
    suspend fun resumePatrol(
        @Path("patrol") patrolId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    /**
     * The default empty map lets callers skip the body argument. The converter still receives an
     * empty map, so a body is sent rather than none.
     */
    @POST("rundgaenge/{patrol}/start")
    suspend fun startPatrol(
        @Path("patrol") patrolId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?> = emptyMap(),
    ): Response<StartRunResponse>

    /**
     * Answers with the same ScanResponse type as scanCheckpoint, which is addressed by run id.
     */
    @POST("rundgaenge/{patrol}/scans")
    suspend fun scanCheckpointForPatrol(
        @Path("patrol") patrolId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ScanResponse>

    /**
     * Both ids go into the path and the tag identifier into a form field. adminTagErsetzen, by
     * contrast, addresses the checkpoint without a patrol.
     */
    @FormUrlEncoded
    @POST("rundgaenge/{patrol}/kontrollpunkte/{checkpoint}/tag-zuordnen")
    suspend fun tagZuordnen(
        @Path("patrol") patrolId: Int,
        @Path("checkpoint") checkpointId: Int,
        @Field("tag_identifier") tagIdentifier: String,
    ): Response<Unit>

    // Patrouillen-GPS-Spur senden.
    @POST("rundgaenge/{patrol}/spur")
    suspend fun sendePatrolSpur(
        @Path("patrol") patrolId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    /**
     * Shares its path with completePatrolRunMitZeit. Here no body is declared, so an empty one is
     * posted.
     */
    @POST("durchgaenge/{patrolRun}/abschliessen")
    suspend fun completePatrolRun(@Path("patrolRun") patrolRunId: Int): Response<CompleteRunResponse>

    @POST("durchgaenge/{patrolRun}/abschliessen")
    suspend fun completePatrolRunMitZeit(
        @Path("patrolRun") patrolRunId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<CompleteRunResponse>

    /**
     * Abort, pause and resume for a run all take the caller's map as body and return Unit, so only
     * the status code reports the outcome.
     */
    @POST("durchgaenge/{patrolRun}/abbrechen")
    suspend fun abortPatrolRun(
        @Path("patrolRun") patrolRunId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    @POST("durchgaenge/{patrolRun}/pause")
    suspend fun pausePatrolRun(
        @Path("patrolRun") patrolRunId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    @POST("durchgaenge/{patrolRun}/fortsetzen")
    suspend fun resumePatrolRun(
        @Path("patrolRun") patrolRunId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    /**
     * Returns ScanResponse like scanCheckpointForPatrol; the two differ in which id fills the
     * path.
     */
    @POST("durchgaenge/{patrolRun}/scans")
    suspend fun scanCheckpoint(
        @Path("patrolRun") patrolRunId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<ScanResponse>

    /**
     * A null objektId leaves out the objekt query parameter, so the request goes to plain
     * ereignisarten.
     */
    @GET("ereignisarten")
    suspend fun eventTypes(@Query("objekt") objektId: Int? = null): Response<EventTypesResponse>

    /**
     * Only event_type_id is always sent. The other named parts are dropped when null; for example,
     * an event without a location sends no latitude, longitude or accuracy_meters parts. Numbers
     * reach the server as whatever text the caller puts into each RequestBody.
     */
    @Multipart
    @POST("ereignisse")
    suspend fun createEvent(
        @Part("client_uuid") clientUuid: RequestBody?,
        @Part("event_type_id") eventTypeId: RequestBody,
        @Part("site_id") siteId: RequestBody?,
        @Part("checkpoint_id") checkpointId: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part("quantity") quantity: RequestBody?,
        @Part("occurred_at") occurredAt: RequestBody?,
        @Part("device") device: RequestBody?,
        @Part("latitude") latitude: RequestBody?,
        @Part("longitude") longitude: RequestBody?,
        @Part("accuracy_meters") accuracyMeters: RequestBody?,
        @Part photos: List<MultipartBody.Part>,
    ): Response<EventCreatedResponse>

    @GET("termine")
    suspend fun termine(): Response<TermineResponse>

    /**
     * Null omits the parameter; true sends nur_alarmobjekte=true and false sends
     * nur_alarmobjekte=false.
     */
    @GET("objekte")
    suspend fun sites(@Query("nur_alarmobjekte") alarmObjectsOnly: Boolean? = null): Response<SitesResponse>

    @GET("objekte/{site}/alarmplan")
    @Streaming
    suspend fun alarmplan(@Path("site") siteId: Int): Response<ResponseBody>

    /**
     * Streamed like alarmplan, so the same duty to read and close the body applies.
     */
    @GET("objekte/{site}/mobile-dienstanweisung")
    @Streaming
    suspend fun mobileDienstanweisung(@Path("site") siteId: Int): Response<ResponseBody>

    /**
     * Streamed; the caller reads and closes the returned body.
     */
    @GET("objekte/{site}/dienstanweisung")
    @Streaming
    suspend fun dienstanweisung(@Path("site") siteId: Int): Response<ResponseBody>

    /**
     * Takes no site id, unlike the other document downloads, and is streamed like them.
     */
    @GET("dienstanweisung-allgemein")
    @Streaming
    suspend fun dienstanweisungAllgemein(): Response<ResponseBody>

    /**
     * Both the site id and the plan id go into the path, e.g. site 5 and plan 2 give
     * objekte/5/plaene/2.
     */
    @GET("objekte/{site}/plaene/{plan}")
    @Streaming
    suspend fun baustellenplan(
        @Path("site") siteId: Int,
        @Path("plan") planId: Int,
    ): Response<ResponseBody>

    /**
     * Null omits monat, so the request carries no month filter.
     */
    @GET("dienstplan")
    suspend fun dienstplan(@Query("monat") monat: String? = null): Response<DienstplanDto>

    @GET("mitteilungen")
    suspend fun mitteilungen(): Response<MessagesResponse>

    /**
     * The message id fills the path; success is read from the status only.
     */
    @POST("mitteilungen/{message}/gelesen")
    suspend fun mitteilungGelesen(@Path("message") messageId: Int): Response<Unit>

    @GET("teams")
    suspend fun teams(): Response<TeamsResponse>

    /**
     * A null nach leaves out the query parameter; a value such as 15 is sent as nach=15.
     */
    @GET("teams/{team}/nachrichten")
    suspend fun teamNachrichten(
        @Path("team") teamId: Int,
        @Query("nach") nach: Int? = null,
    ): Response<TeamMessagesResponse>

    /**
     * The body part is always sent. A null photo is left out, and the photo part needs its own
     * name and headers because its annotation has none.
     */
    @Multipart
    @POST("teams/{team}/nachrichten")
    suspend fun sendeTeamNachricht(
        @Path("team") teamId: Int,
        @Part("body") body: RequestBody,
        @Part photo: MultipartBody.Part?,
    ): Response<TeamMessageDto>

    @Streaming
    @GET
    suspend fun teamNachrichtBild(@Url url: String): Response<ResponseBody>

    // Einsatzberichte (Interventionen)
    @GET("interventionen/{intervention}")
    suspend fun intervention(@Path("intervention") interventionId: Int): Response<InterventionDetailDto>

    /**
     * The map is passed to the converter as the body; the result is an
     * InterventionCancelledResponse rather than Unit.
     */
    @POST("interventionen/{intervention}/abbrechen")
    suspend fun interventionAbbrechen(
        @Path("intervention") interventionId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<InterventionCancelledResponse>

    /**
     * A null reason omits grund from the query.
     */
    @GET("interventionen/kataloge")
    suspend fun interventionCatalogs(@Query("grund") reason: String? = null): Response<InterventionCatalogsDto>

    /**
     * The path id is a site id, although the path begins with interventionen; the later
     * intervention endpoints take an intervention id in that position.
     */
    @POST("interventionen/{site}/start")
    suspend fun startIntervention(
        @Path("site") siteId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<InterventionStartResponse>

    /**
     * Sent as PATCH with the caller's map as the body.
     */
    @PATCH("interventionen/{intervention}/ankunft")
    suspend fun interventionAnkunft(
        @Path("intervention") interventionId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<InterventionAnkunftResponse>

    /**
     * finding is always sent. client_uuid, note and occurred_at are dropped when null, and an
     * empty photos list adds no parts.
     */
    @Multipart
    @POST("interventionen/{intervention}/feststellung")
    suspend fun interventionFeststellung(
        @Path("intervention") interventionId: Int,
        @Part("client_uuid") clientUuid: RequestBody?,
        @Part("finding") finding: RequestBody,
        @Part("note") note: RequestBody?,
        @Part("occurred_at") occurredAt: RequestBody?,
        @Part photos: List<MultipartBody.Part>,
    ): Response<InterventionEventCreatedResponse>

    /**
     * Null parts (photo, signature and the texts) are left out of the request.
     */
    @Multipart
    @POST("interventionen/{intervention}/abschliessen")
    suspend fun completeIntervention(
        @Path("intervention") interventionId: Int,
        @Part("finding") finding: RequestBody?,
        @Part("situation_description") situationDescription: RequestBody?,
        @Part("measures_taken") measuresTaken: RequestBody?,
        @Part("object_locked_on_departure") objectLockedOnDeparture: RequestBody?,
        @Part("departed_at") departedAt: RequestBody?,
        @Part photo: MultipartBody.Part?,
        @Part signature: MultipartBody.Part?,
    ): Response<InterventionAbschliessenResponse>

    /**
     * Streamed; the intervention id and the photo id both fill the path.
     */
    @GET("interventionen/{intervention}/fotos/{photo}")
    @Streaming
    suspend fun interventionEventPhoto(
        @Path("intervention") interventionId: Int,
        @Path("photo") photoId: Int,
    ): Response<ResponseBody>

    // ----- Admin: Schichtplanung -----

    @GET("admin/schichtplanung")
    suspend fun adminSchichtplanung(
        @Query("von") von: String? = null,
        @Query("bis") bis: String? = null,
    ): Response<SchichtplanungDto>

    @GET("admin/objekte")
    suspend fun adminObjekte(): Response<AdminSitesResponse>

    /**
     * dates[] is repeated for each list entry, so two dates give two dates[] pairs. An empty list
     * sends no dates field, but shift_id and user_id are still sent.
     */
    @FormUrlEncoded
    @POST("admin/schichtplanung")
    suspend fun adminZuweisen(
        @Field("shift_id") shiftId: Int,
        @Field("user_id") userId: Int,
        @Field("dates[]") dates: List<String>,
    ): Response<ZuweisungErgebnisDto>

    /**
     * The assignment id fills the path, and no body is sent.
     */
    @DELETE("admin/schichtplanung/{assignment}")
    suspend fun adminZuweisungEntfernen(@Path("assignment") assignmentId: Int): Response<Unit>

    // ----- Admin: Kontrollpunkte / NFC -----

    @GET("admin/kontrollpunkte/tag")
    suspend fun adminTagPruefen(@Query("tag") tag: String): Response<TagPruefungDto>

    /**
     * The checkpoint id goes into the path and the new identifier into a form field of a PATCH
     * request.
     */
    @FormUrlEncoded
    @PATCH("admin/kontrollpunkte/{checkpoint}/tag")
    suspend fun adminTagErsetzen(
        @Path("checkpoint") checkpointId: Int,
        @Field("tag_identifier") tagIdentifier: String,
    ): Response<Unit>

    @GET("admin/rundgaenge")
    suspend fun adminRundgaenge(): Response<AdminPatrolsResponse>

    @FormUrlEncoded
    @POST("admin/rundgaenge/{patrol}/kontrollpunkte")
    suspend fun adminCheckpointAnlegen(
        @Path("patrol") patrolId: Int,
        @Field("name") name: String,
        @Field("mandatory") mandatory: Int,
        @Field("position") position: Int?,
        @Field("area_time_action") areaTimeAction: String,
        @Field("latitude") latitude: Double?,
        @Field("longitude") longitude: Double?,
        @Field("tag_identifier") tagIdentifier: String,
    ): Response<CheckpointAngelegtDto>

    /**
     * Only the entries the caller puts in the map reach the converter, as the body of a PATCH
     * request.
     */
    @PATCH("admin/rundgaenge/{patrol}/kontrollpunkte/{checkpoint}")
    suspend fun adminCheckpointBearbeiten(
        @Path("patrol") patrolId: Int,
        @Path("checkpoint") checkpointId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    /**
     * The new ordering is whatever the caller puts in the map; the response carries no body.
     */
    @POST("admin/rundgaenge/{patrol}/reihenfolge")
    suspend fun adminReihenfolge(
        @Path("patrol") patrolId: Int,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Response<Unit>

    @HTTP(method = "DELETE", path = "admin/rundgaenge/{patrol}/kontrollpunkte/{checkpoint}", hasBody = false)
    suspend fun adminCheckpointEntfernen(
        @Path("patrol") patrolId: Int,
        @Path("checkpoint") checkpointId: Int,
    ): Response<Unit>

    // Kontrollpunkt direkt an einem Objekt anlegen, optional einem Rundgang zugeordnet.
    @FormUrlEncoded
    @POST("admin/objekte/{site}/kontrollpunkte")
    suspend fun adminCheckpointAmObjektAnlegen(
        @Path("site") siteId: Int,
        @Field("name") name: String,
        @Field("mandatory") mandatory: Int,
        @Field("patrol_id") patrolId: Int?,
        @Field("position") position: Int?,
        @Field("area_time_action") areaTimeAction: String,
        @Field("latitude") latitude: Double?,
        @Field("longitude") longitude: Double?,
        @Field("tag_identifier") tagIdentifier: String,
    ): Response<CheckpointAngelegtDto>

    // Funk-Sender
    @GET("radio/sender")
    suspend fun radioSender(): Response<RadioStationsResponse>
}
