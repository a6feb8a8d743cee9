package com.zenlelix.pos.next.printing

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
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
import com.zenlelix.pos.next.core.offline.DemoSaleReceipt
import com.zenlelix.pos.next.core.pos.Satang
import com.zenlelix.pos.next.core.print.printableReceiptItemNotes
import java.io.FileOutputStream
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Prints a saved sale's receipt through the system print service as one 80 mm PDF page, tall
 * enough for all its lines; the print dialog also offers saving it as a PDF.
 */
internal object DemoReceiptPrinter {
    private val bangkok = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
        .withZone(ZoneId.of("Asia/Bangkok"))

    /** One printed row: text on the left, an optional amount on the right, or a rule when both are blank. */
    private class Line(val left: String, val right: String = "", val bold: Boolean = false, val centered: Boolean = false)

    private fun money(value: Satang): String =
        DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).format(BigDecimal.valueOf(value.value, 2))

    private fun lines(receipt: DemoSaleReceipt): List<Line> = buildList {
        // Texts are cut so they stay within the 80 mm width.
        add(Line(receipt.storeName.take(28), bold = true, centered = true))
        add(Line(receipt.branchName.take(36), centered = true))
        receipt.companyAddress?.let { add(Line(it.take(40), centered = true)) }
        receipt.contactPhone?.let { add(Line("โทร $it", centered = true)) }
        add(Line(""))
        add(Line("เลขที่บิล", receipt.orderNo))
        add(Line("วันที่", bangkok.format(Instant.ofEpochMilli(receipt.createdAtMs))))
        add(Line("พนักงาน", receipt.cashierName.take(22)))
        add(Line("เครื่อง", receipt.deviceCode))
        receipt.tableName?.let { add(Line("โต๊ะ", it)) }
        if (receipt.orderTypeLabel.isNotBlank()) add(Line("โหมด", receipt.orderTypeLabel))
        add(Line(""))
        receipt.lines.forEach { item ->
            add(Line(item.name.take(26), money(item.amount), bold = true))
            add(Line("  ${item.quantity} × ${money(item.unitPrice)}"))
            printableReceiptItemNotes(item.notes)?.lineSequence()?.forEach { add(Line("  ${it.take(34)}")) }
        }
        add(Line(""))
        receipt.subtotal?.let { add(Line("รวมก่อนส่วนลด", money(it))) }
        if (receipt.discount > Satang.ZERO) add(Line("ส่วนลด", "-" + money(receipt.discount)))
        add(Line("ยอดสุทธิ", money(receipt.total), bold = true))
        add(Line(if (receipt.paymentMethod == "bank_transfer") "เงินโอน" else "เงินสด", money(receipt.received)))
        if (receipt.paymentMethod != "bank_transfer") add(Line("เงินทอน", money(receipt.change)))
    }

    fun print(context: Context, receipt: DemoSaleReceipt) {
        val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        val rows = lines(receipt)
        // 80 mm is 227 points wide; each row takes 14 points, with 20 points above and below.
        val pageWidth = 227
        val pageHeight = 40 + rows.size * 14
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize("ZENLELIX_RECEIPT_80", "Receipt 80 mm", (80 * 1000 / 25.4f).toInt(), (pageHeight * 1000 / 72f).toInt()))
            .setResolution(PrintAttributes.Resolution("ZENLELIX_RECEIPT_203", "203 dpi", 203, 203))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
            .build()
        manager.print("ZenleLix-${receipt.orderNo}", object : PrintDocumentAdapter() {
            override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes?, cancellationSignal: CancellationSignal, callback: LayoutResultCallback, extras: Bundle?) {
                if (cancellationSignal.isCanceled) {
                    callback.onLayoutCancelled()
                    return
                }
                callback.onLayoutFinished(
                    PrintDocumentInfo.Builder("receipt-${receipt.orderNo}.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(1).build(),
                    oldAttributes != newAttributes,
                )
            }

            override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal, callback: WriteResultCallback) {
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
                val document = PdfDocument()
                try {
                    val pdfPage = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create())
                    val canvas = pdfPage.canvas
                    val regular = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = Color.BLACK
                        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                        textSize = 9f
                    }
                    val bold = Paint(regular).apply { typeface = Typeface.create("sans-serif", Typeface.BOLD) }
                    rows.forEachIndexed { index, row ->
                        val y = 30f + index * 14f
                        val paint = if (row.bold) bold else regular
                        when {
                            // A blank row is drawn as a thin rule across the page.
                            row.left.isEmpty() && row.right.isEmpty() -> canvas.drawLine(10f, y - 3f, pageWidth - 10f, y - 3f, regular)
                            row.centered -> canvas.drawText(row.left, (pageWidth - paint.measureText(row.left)) / 2f, y, paint)
                            else -> {
                                canvas.drawText(row.left, 10f, y, paint)
                                canvas.drawText(row.right, pageWidth - 10f - paint.measureText(row.right), y, paint)
                            }
                        }
                    }
                    document.finishPage(pdfPage)
                    FileOutputStream(destination.fileDescriptor).use(document::writeTo)
                    callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                } catch (exception: Exception) {
                    callback.onWriteFailed(exception.message ?: "Unable to print receipt")
                } finally {
                    document.close()
                }
            }
        }, attributes)
    }
}
