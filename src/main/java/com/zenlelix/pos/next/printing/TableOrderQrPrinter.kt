/*
 * Prints a one-page table-ordering QR slip on 58 or 80 mm paper through the Android print
 * framework. print checks its inputs and sizes the page, then hands PrintManager an adapter whose
 * onLayout reports one page and whose onWrite draws the slip into a PdfDocument. Drawing uses
 * fixed 80 mm coordinates, scaled down for 58 mm paper.
 */
package com.zenlelix.pos.next.printing

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import com.zenlelix.pos.next.core.webpos.WebTableOrderQr
import java.io.FileOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

internal object TableOrderQrPrinter {
    /**
     * Formats expiry times in the Asia/Bangkok zone, whatever zone the device uses.
     */
    private val bangkok = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        .withZone(ZoneId.of("Asia/Bangkok"))

    fun print(context: Context, data: WebTableOrderQr, bitmap: Bitmap, branch: String, paperMm: Int = 80) {
        // Each require throws IllegalArgumentException before any print job starts; a non-ISO
        // expiresAt makes Instant.parse throw instead.
        require(paperMm == 80 || paperMm == 58)
        require(bitmap.width > 0 && bitmap.height > 0)
        require(Instant.parse(data.expiresAt).isAfter(Instant.now())) { "table_qr_expired" }
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // Sizes are in points: 80 mm gives scale 1 and a 227 x 345 page, while 58 mm gives 0.725,
        // so ceil(164.575)=165 by ceil(250.125)=251.
        val scale = paperMm / 80f
        val page = ceil(227f * scale).toInt()
        val pageHeight = ceil(345f * scale).toInt()
        // MediaSize takes mils, truncated: 80 mm gives 80*1000/25.4 = 3149 wide, and a 345 pt page
        // gives 345*1000/72 = 4791 tall.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize("ZENLELIX_QR_$paperMm", "Table QR $paperMm mm", (paperMm * 1000 / 25.4f).toInt(), (pageHeight * 1000 / 72f).toInt()))
            .setResolution(PrintAttributes.Resolution("ZENLELIX_QR_203", "203 dpi", 203, 203))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .build()
        manager.print("ZenleLix-QR-${data.tableCode}", object : PrintDocumentAdapter() {
            override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal, callback: LayoutResultCallback, extras: Bundle?) {
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }
                // Layout counts as changed whenever the attribute objects differ, and the document
                // is always one page.
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder("table-order-qr.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(),
                    oldAttributes != newAttributes,
                )
            }

            // The requested page ranges are ignored; the single page is written and reported as
            // ALL_PAGES.
            override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal, callback: WriteResultCallback) {
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
                val document = PdfDocument()
                try {
                    val pdfPage = document.startPage(PdfDocument.PageInfo.Builder(page, pageHeight, 1).create())
                    val canvas = pdfPage.canvas
                    canvas.save()
                    // After this scale, every coordinate below is in the 80 mm layout, so the same
                    // numbers fit 58 mm paper.
                    canvas.scale(scale, scale)
                    val heading = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.BLACK
                        typeface = Typeface.create("sans-serif", Typeface.BOLD)
                        textSize = 13f
                    }
                    val info = Paint(heading).apply {
                        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        textSize = 9f
                    }
                    // Centers text horizontally on the 80 mm layout width.
                    fun centered(canvas: Canvas, text: String, y: Float, paint: Paint) {
                        canvas.drawText(text, (227f - paint.measureText(text)) / 2f, y, paint)
                    }
                    centered(canvas, "ZenleLix", 26f, heading)
                    // The branch name is cut to its first 28 characters.
                    centered(canvas, branch.take(28), 46f, info)
                    // Uses tableCode when tableName is blank.
                    centered(canvas, "โต๊ะ ${if (data.tableName.isBlank()) data.tableCode else data.tableName}", 71f, heading)
                    centered(canvas, "สแกน QR เพื่อสั่งอาหาร", 91f, info)
                    // A 185-unit square, leaving 21 units on each side of the 227 width.
                    val target = Rect(21, 102, 206, 287)
                    // With filtering off, QR modules stay hard-edged when the bitmap is stretched
                    // to the target.
                    canvas.drawBitmap(bitmap, null, target, Paint().apply { isFilterBitmap = false })
                    centered(canvas, "หมดอายุ: ${bangkok.format(Instant.parse(data.expiresAt))}", 310f, info)
                    centered(canvas, "เมื่อชำระเงิน/ปิดบิล QR จะหยุดทำงาน", 327f, info)
                    canvas.restore()
                    document.finishPage(pdfPage)
                    FileOutputStream(destination.fileDescriptor).use(document::writeTo)
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (exception: Exception) {
                    callback.onWriteFailed(exception.message ?: "Unable to print table QR")
                } finally {
                    document.close()
                }
            }
        }, attributes)
    }
}
