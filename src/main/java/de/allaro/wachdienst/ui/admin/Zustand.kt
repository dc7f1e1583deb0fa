package de.allaro.wachdienst.ui.admin

import androidx.compose.runtime.MutableState

import de.allaro.wachdienst.data.model.AdminCheckpointDto
import de.allaro.wachdienst.data.model.AdminPatrolDto

// Setzer für den Zustand der Admin-Seiten, wie ihre Klick-Handler und Helfer sie aufrufen.

internal fun setArbeitet(arbeitet: MutableState<Boolean>, wert: Boolean) { arbeitet.value = wert }

internal fun setFehler(fehler: MutableState<String?>, wert: String?) { fehler.value = wert }

internal fun setGewaehlt(gewaehlt: MutableState<AdminPatrolDto?>, wert: AdminPatrolDto?) { gewaehlt.value = wert }

internal fun setPunkte(punkte: MutableState<List<AdminCheckpointDto>>, wert: List<AdminCheckpointDto>) { punkte.value = wert }

internal fun setBearbeitet(bearbeitet: MutableState<AdminCheckpointDto?>, wert: AdminCheckpointDto?) { bearbeitet.value = wert }

internal fun setLoeschen(loeschen: MutableState<AdminCheckpointDto?>, wert: AdminCheckpointDto?) { loeschen.value = wert }
