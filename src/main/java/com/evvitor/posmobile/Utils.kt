package com.evvitor.posmobile

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.widget.Toast
import java.io.File
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class Utils() {
    val separator = "-----"
    val printItemsSeparator = "-------------"

    /**
     * Parse a UTC date-time string, with or without fractional seconds.
     *
     * @param ts The date-time string.
     * @return The parsed date.
     */

    fun parseDateTime(ts: String): Date {
        // Any '.' in the string selects the fractional-seconds pattern, read to the millisecond
        // (SimpleDateFormat would take six digits of microseconds as milliseconds). Otherwise the
        // plain seconds pattern is used.
        val format: SimpleDateFormat

        if (ts.contains('.')) {
            format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
        } else {
            format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        }
        // Without this, the text would be read in the device's default time zone instead of UTC.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Throws ParseException when the text matches neither pattern.
        return format.parse(if (ts.contains('.')) ts.substringBefore('.') + "." + ts.substringAfter('.').takeWhile { it.isDigit() }.padEnd(3, '0').take(3) else ts)
    }

    fun parseDate(ts: String): Date {
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.parse(ts)
    }

    /**
     * Returns a double value formatted as currency according to the current locale
     * @param value double value to format
     * @return formatted value
     */

    fun formatMoney(value: Double): String {
        // A new formatter on each call picks up the locale that is current at call time.
        val formatter = NumberFormat.getCurrencyInstance()
        return formatter.format(value)
    }

    fun showAlert(context: Context, title: String, message: String) {
        // Dialogs and toasts must be shown on the main thread. Callers on any thread return before
        // anything is shown.
        GlobalScope.launch(Dispatchers.Main) {
            if (context is Activity) {
                // Otherwise a "Unable to add window -- token android.os.BinderProxy@d9a75f7 is not valid; is your activity running?" error will be thrown
                if (context.isFinishing || context.isDestroyed) {
                    return@launch
                }

                AlertDialog.Builder(
                    context,
                    AlertDialog.THEME_HOLO_DARK
                )
                    .setTitle(title)
                    .setMessage(message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            } else {
                // A non-Activity context cannot host the dialog window, so only the message is
                // shown and the title is dropped.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun textToBitmap(
        text: String,
        context: Context,
        fontSize: Float = 18f,
        printRed: Boolean? = false,
        drawLogo: Boolean = false
    ): Bitmap {
        val paint = Paint()
        val typeface = Typeface.createFromAsset(context.assets, "flutter_assets/fonts/droid_sans_mono.ttf")

        paint.typeface = typeface
        paint.textSize = fontSize
        paint.textAlign = Paint.Align.LEFT

        if (printRed == true) {
            paint.color = Color.RED
        }

        val textRows = text.split("\n").ifEmpty {
            "--\n".split("\n")
        }

        // The height starts at fontSize because the first baseline sits at fontSize, matching
        // textY below.
        var bitmapHeight = fontSize.toInt()
        var bitmapWidth = 1

        for (textRow in textRows) {
            val textBounds = Rect()
            // An empty row is measured as a single space so it still takes up a row's height.
            val tempText = textRow.ifEmpty { " " }
            // All white space is considered to be leading whitespace by getTextBounds, ugly fix below
            paint.getTextBounds(tempText.replace(" ", "_"), 0, tempText.length, textBounds)

            // Add 15px spacing for separators
            bitmapHeight += textBounds.height() + 15
            if (textRow.trim() == separator || textRow.trim() == printItemsSeparator) {
                bitmapHeight += 15
            }

            // The bitmap width is the widest row, measured with spaces turned into underscores.
            if (textBounds.width() > bitmapWidth) {
                bitmapWidth = textBounds.width()
            }
        }

        if(drawLogo) {
            // 128 px are reserved at the top for the logo.
            bitmapHeight += 128
        }

        val logoFile = File(context.filesDir.toString() + "/company_logo")

        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        // Without this, the area not drawn on would stay transparent instead of white.
        bitmap.eraseColor(Color.WHITE)
        val canvas = Canvas(bitmap)

        // Baseline of the next text row
        var textY = fontSize.toInt()

        if(drawLogo && logoFile.exists()) {
            val logoBitmap = BitmapFactory.decodeFile(logoFile.absolutePath)

            canvas.drawBitmap(logoBitmap, (bitmapWidth / 2) - 64f, 0f, null)
            textY += 128
        }

        for (textRow in textRows) {
            val textBounds = Rect()
            val tempText = textRow.ifEmpty { " " }
            // ugly fix, see above
            paint.getTextBounds(tempText.replace(" ", "_"), 0, tempText.length, textBounds)

            // The original text, with real spaces, is drawn at the left edge on the current
            // baseline.
            canvas.drawText(
                tempText, 0f,
                textY.toFloat(), paint
            )

            // This must advance exactly as the height loop above does, or the last rows fall
            // outside the bitmap.
            textY += textBounds.height() + 15

            if (textRow.trim() == separator || textRow.trim() == printItemsSeparator) {
                textY += 15
            }
        }

        return bitmap
    }
}
