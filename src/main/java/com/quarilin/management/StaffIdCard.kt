/*
 * Renders a staff card JSON object as a 1200x760 bitmap, places it on a one-page A4 PDF, and shows
 * both in a Compose dialog with save and share actions. The bitmap is drawn first, and the PDF is
 * built from it. The two text helpers share one Paint with cardBitmap, so each call sets its own
 * size and typeface before drawing. The dialog caches the bitmap by the card's JSON text and the
 * PDF by the bitmap, so both are rebuilt only when the card's content changes. Save and share
 * errors appear as a message line under the buttons.
 */
package com.quarilin.management

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject

/**
 * Every position is an absolute pixel on the 1200x760 canvas. Missing fields come back from
 * optString as blank text, so the layout stays fixed.
 */
private fun cardBitmap(context: Context, card: JSONObject): Bitmap {
    val width = 1200
    val height = 760
    val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val c = Canvas(image)
    c.drawColor(Color.WHITE)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)

    p.color = Color.rgb(23, 75, 181)
    c.drawRect(0f, 0f, width.toFloat(), 155f, p)
    // decodeResource can return null, and then the logo is skipped and only the header text is
    // drawn.
    val logo = BitmapFactory.decodeResource(context.resources, R.drawable.management_icon)
    if (logo != null) {
        c.drawBitmap(logo, null, RectF(35f, 24f, 140f, 129f), p)
    }
    cardBitmapText(p, c, "CEDAR LINE", 165f, 76f, 48f, Color.WHITE, bold = true)
    cardBitmapText(p, c, "STAFF IDENTITY CARD", 165f, 124f, 27f, Color.WHITE)

    p.color = Color.rgb(239, 243, 250)
    c.drawRoundRect(RectF(45f, 200f, 300f, 500f), 18f, 18f, p)
    // If the photo is missing or fails to decode, this is null, either because decodeByteArray
    // returns null or because runCatching catches the exception. The PHOTO placeholder is then
    // drawn in the frame.
    val photo = runCatching {
        val photoBytes = Base64.decode(card.optString("photo"), Base64.DEFAULT)
        BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.size)
    }.getOrNull()
    if (photo != null) {
        // Centre-crop the photo to the 255x300 frame's aspect ratio.
        val factor = minOf(photo.width / 255f, photo.height / 300f)
        val cropWidth = (255f * factor).toInt()
        val cropHeight = (300f * factor).toInt()
        val left = (photo.width - cropWidth) / 2
        val top = (photo.height - cropHeight) / 2
        c.drawBitmap(
            photo,
            Rect(left, top, left + cropWidth, top + cropHeight),
            RectF(45f, 200f, 300f, 500f),
            p,
        )
    } else {
        cardBitmapText(p, c, "PHOTO", 95f, 355f, 30f)
    }

    // The name wraps to at most 2 lines spaced 58 px apart (48 + 10), with baselines at 250 and
    // 308.
    cardBitmapWrapped(p, c, card.optString("name"), 345f, 250f, 800f, 48f, 2, bold = true)
    cardBitmapText(p, c, card.optString("designation"), 345f, 375f, 36f, Color.rgb(23, 75, 181), bold = true)
    cardBitmapText(p, c, "Staff ID: ${card.optString("staff_id")}", 345f, 445f, 34f, bold = true)
    cardBitmapText(p, c, "Mobile: ${card.optString("mobile")}", 345f, 505f, 30f)
    cardBitmapText(p, c, "Address", 45f, 565f, 25f, bold = true)
    // The address lines fall at 610, 647 and 684, which keeps all 3 above the footer band that
    // starts at 718.
    cardBitmapWrapped(p, c, card.optString("address"), 45f, 610f, 1100f, 27f, 3)

    p.color = Color.rgb(185, 21, 72)
    c.drawRect(0f, 718f, width.toFloat(), height.toFloat(), p)
    cardBitmapText(p, c, "CEDAR LINE MANAGEMENT", 45f, 747f, 22f, Color.WHITE, bold = true)
    return image
}

/**
 * Colour, size and typeface are all reset on each call because the Paint is shared. Otherwise the
 * previous call's bold or colour would carry into this text.
 */
private fun cardBitmapText(
    p: Paint,
    c: Canvas,
    value: String,
    x: Float,
    y: Float,
    size: Float,
    color: Int = Color.rgb(24, 38, 63),
    bold: Boolean = false,
) {
    p.color = color
    p.textSize = size
    p.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
    c.drawText(value, x, y, p)
}

/**
 * Wraps greedily, word by word, within width and always uses the default text colour. Lines beyond
 * maxLines are cut, and the last kept line gets an ellipsis.
 */
private fun cardBitmapWrapped(
    p: Paint,
    c: Canvas,
    value: String,
    x: Float,
    y: Float,
    width: Float,
    size: Float,
    maxLines: Int,
    bold: Boolean = false,
) {
    // These are set before measuring so that breakText and measureText use the same font the lines
    // are drawn with.
    p.textSize = size
    p.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
    val clean = value.replace('\n', ' ').trim()
    var start = 0
    var line = 0
    while (start < clean.length && line < maxLines) {
        // breakText gives how many characters fit in width. Forcing at least 1 keeps the loop
        // moving when one character is wider than width.
        val count = p.breakText(clean, start, clean.length, true, width, null).coerceAtLeast(1)
        var end = (start + count).coerceAtMost(clean.length)
        // Prefer breaking at the last space that fits.
        if (end < clean.length) {
            // The search runs backward and includes index end, so a space that is the first
            // character not fitting still counts. Requiring breakAt > start avoids an empty line,
            // which means a word wider than width is split mid-word.
            val breakAt = clean.lastIndexOf(' ', end)
            if (breakAt > start) end = breakAt
        }
        var text = clean.substring(start, end).trim()
        // Ellipsize the last allowed line when text remains.
        if (line == maxLines - 1 && end < clean.length) {
            // Characters are trimmed until the text plus "…" fits. If none fit, the line is just
            // "…".
            while (text.isNotEmpty() && p.measureText("$text…") > width) text = text.dropLast(1)
            text = "$text…"
        }
        cardBitmapText(p, c, text, x, y + line * (size + 10f), size, bold = bold)
        start = end
        // Spaces after the break are skipped so the next line does not start with one.
        while (start < clean.length && clean[start] == ' ') start++
        line += 1
    }
}

/**
 * The page is 595x842 points. The card area is 242.6x153.6 points, which is 85.6x54.2 mm at 72
 * points per inch and keeps the bitmap's 1200:760 ratio. That is why printing must be at 100%.
 */
private fun cardPdf(bitmap: Bitmap): ByteArray {
    val document = PdfDocument()
    try {
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = document.startPage(pageInfo)
        page.canvas.drawColor(Color.WHITE)
        page.canvas.drawBitmap(
            bitmap,
            null,
            RectF(50f, 60f, 292.6f, 213.6f),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        val note = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 10f
        }
        page.canvas.drawText("Print at Actual Size / 100%. Cut along the card boundary.", 50f, 245f, note)
        document.finishPage(page)
        // writeTo runs while the document is open, and the finally block closes it even if writing
        // throws.
        return ByteArrayOutputStream().use { output ->
            document.writeTo(output)
            output.toByteArray()
        }
    } finally {
        document.close()
    }
}

@Composable
fun StaffIdCardDialog(card: JSONObject, onClose: () -> Unit) {
    val context = LocalContext.current
    // The key is the JSON text rather than the object, so a new JSONObject with the same content
    // reuses the cached bitmap. A new bitmap in turn rebuilds the PDF.
    val bitmap = remember(card.toString()) { cardBitmap(context, card) }
    val pdf = remember(bitmap) { cardPdf(bitmap) }
    var message by remember { mutableStateOf("") }
    // This falls back to Staff-ID.pdf when the staff_id key is absent.
    val filename = "${card.optString("staff_id", "Staff-ID")}.pdf"
    // A null uri means the picker was cancelled, and the message is left as it was.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri: Uri? ->
        if (uri != null) {
            try {
                // If openOutputStream returns null, error() turns that into an exception, so the
                // catch block shows Could not save.
                context.contentResolver.openOutputStream(uri)?.use { it.write(pdf) } ?: error("Could not save")
                message = "ID card saved"
            } catch (e: Exception) {
                message = e.message ?: "Save failed"
            }
        }
    }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text("Staff ID Card") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Staff identity card",
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("PDF prints at card size. Choose Actual Size / 100% when printing.")
                Button(onClick = { save.launch(filename) }, modifier = Modifier.fillMaxWidth()) { Text("Save PDF") }
                OutlinedButton(
                    onClick = {
                        try {
                            // Each share overwrites the same-named file in this cache subfolder.
                            // mkdirs does nothing if the folder already exists.
                            val shareDir = File(context.cacheDir, "management-documents").apply { mkdirs() }
                            val shareFile = File(shareDir, filename)
                            shareFile.writeBytes(pdf)
                            // The authority must match a FileProvider declared for this package
                            // whose paths cover this folder. Otherwise getUriForFile throws, and
                            // the catch block below shows the error.
                            val uri = FileProvider.getUriForFile(
                                context,
                                context.packageName + ".faceprovider",
                                shareFile,
                            )
                            val intent = Intent(Intent.ACTION_SEND)
                                .setType("application/pdf")
                                .putExtra(Intent.EXTRA_STREAM, uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context.startActivity(Intent.createChooser(intent, "Share ID Card"))
                        } catch (e: Exception) {
                            message = e.message ?: "Share unavailable"
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Share") }
                // The last save or share result stays visible until the next action replaces it.
                if (message.isNotBlank()) Text(message)
            }
        },
    )
}
