package store.transferit.core.data.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

object QRCodeUtil {
    /**
     * A black-on-white QR code of the given size, or null for empty content or when encoding fails.
     */
    fun createQRCodeBitmap(content: String, width: Int, height: Int): Bitmap? {
        if (content.isEmpty()) return null
        return try {
            val matrix = QRCodeWriter().encode(
                content, BarcodeFormat.QR_CODE, width, height, mapOf(EncodeHintType.MARGIN to 1)
            )
            val pixels = IntArray(width * height) { i ->
                if (matrix[i % width, i / width]) Color.BLACK else Color.WHITE
            }
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            null
        }
    }
}
