package de.allaro.wachdienst.data

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileOutputStream

import okhttp3.ResponseBody

import retrofit2.Response

/**
 * Speichert eine per API geladene Datei (PDF oder Bild) im App-Cache und öffnet
 * sie mit einem passenden Betrachter. Gibt `true` zurück, wenn der Betrachter
 * gestartet wurde.
 */
suspend fun openDownloadedDocument(
    context: Context,
    response: Response<ResponseBody>,
    fileName: String,
): Boolean {
    if (!response.isSuccessful) return false
    val body = response.body() ?: return false

    val dir = File(context.cacheDir, "documents").apply { mkdirs() }
    val zielDatei = File(dir, fileName)
    // An existing file with the same name is overwritten; both streams and the response are closed
    // even if copying fails.
    body.use { FileOutputStream(zielDatei).use { out -> it.byteStream().copyTo(out) } }

    // The authority must match the FileProvider declared for this package, otherwise getUriForFile
    // throws.
    val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.fileprovider",
        zielDatei,
    )
    // Only a .pdf suffix (any case) selects the PDF type; every other name is offered to image
    // viewers.
    val mime = if (fileName.endsWith(".pdf", ignoreCase = true)) {
        "application/pdf"
    } else {
        "image/*"
    }
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        // Grants the viewer read access to the content URI, since the cache file is private to the
        // app.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Required when starting an activity from a non-activity context.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    // Without an app that can show the type there is no viewer to start.
    try {
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        return false
    }
    return true
}
