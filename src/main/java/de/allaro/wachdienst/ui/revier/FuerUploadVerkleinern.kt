package de.allaro.wachdienst.ui.revier

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Verkleinert ein Foto für den Upload in place: die längere Kante höchstens [maxKante] Pixel, JPEG
 * mit Qualität 80. Liefert false, wenn die Datei kein lesbares Bild ist.
 */
fun File.fuerUploadVerkleinern(maxKante: Int = 1600): Boolean = runCatching {
    val masse = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Only the size is read in this pass; no pixels are decoded yet.
    BitmapFactory.decodeFile(path, masse)
    if (masse.outWidth <= 0 || masse.outHeight <= 0) return false
    var stufe = 1
    // Keeps halving while the next halving still stays at or above maxKante. For example, with
    // 4000 px and 1600, the step becomes 2 and the decode is 2000 px.
    while (maxOf(masse.outWidth, masse.outHeight) / (stufe * 2) >= maxKante) stufe *= 2
    val bild = BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = stufe }) ?: return false
    // Capped at 1 so smaller images are never enlarged; the 2000 px decode is scaled to 1600.
    val faktor = minOf(1f, maxKante.toFloat() / maxOf(bild.width, bild.height))
    val klein = Bitmap.createScaledBitmap(bild, (bild.width * faktor).toInt().coerceAtLeast(1), (bild.height * faktor).toInt().coerceAtLeast(1), true)
    // Overwrites the source file. Any exception makes the result false.
    outputStream().use { klein.compress(Bitmap.CompressFormat.JPEG, 80, it) }
}.isSuccess
