/*
 * Fixed list of intervention reasons, mapping each hyphenated or plain key to its German display
 * text; being a LinkedHashMap, iteration returns the nine entries in declared order.
 */
package de.allaro.wachdienst.data

import java.util.LinkedHashMap

object InterventionReasons {
    /** Schlüssel → Anzeigetext (deutsch). */
    val OPTIONS: LinkedHashMap<String, String> = linkedMapOf(
        "einbruchalarm" to "Einbruchalarm",
        "ueberfallalarm" to "Überfallalarm",
        "brandalarm" to "Brandalarm / BMA",
        "aufzugsbefreiung" to "Aufzugsbefreiung",
        "scharf-unscharf" to "Scharf/Unscharf",
        "routinekontrolle" to "Routinekontrolle",
        "sonderfahrt" to "Sonderfahrt",
        "technische-stoerung" to "Techn. Störung",
        "sonstiges" to "Sonstiges",
    )
}
