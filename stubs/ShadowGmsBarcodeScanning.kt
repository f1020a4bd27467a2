// Stand-in for Google's code scanner module and the camera, neither of which exists here. The
// camera's frame is the image file that the system property FRAME_PROPERTY names; ZXing decodes
// the QR code in it. No frame set: the scan is canceled, as when the person closes the scanner.
package com.garnomex.stubs

import android.content.Context
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File
import java.lang.reflect.Proxy
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GmsBarcodeScanning::class)
class ShadowGmsBarcodeScanning {
    companion object {
        const val FRAME_PROPERTY = "hammer.scanner.frame"

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner =
            object : GmsBarcodeScanner {
                override fun getOptionalFeatures(): Array<Feature> = emptyArray()

                override fun startScan(): Task<Barcode> {
                    val frame = System.getProperty(FRAME_PROPERTY) ?: return Tasks.forCanceled()
                    return try {
                        Tasks.forResult(qrBarcode(decode(File(frame))))
                    } catch (e: Exception) {
                        Tasks.forException(Exception("No QR code in $frame", e))
                    }
                }
            }

        private fun decode(frame: File): String {
            val image = ImageIO.read(frame)
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
            return QRCodeReader().decode(bitmap).text
        }

        // A Barcode reads everything from its source; only the format, type and values are known.
        private fun qrBarcode(text: String): Barcode {
            val source = Proxy.newProxyInstance(
                BarcodeSource::class.java.classLoader, arrayOf(BarcodeSource::class.java)
            ) { _, method, _ ->
                when (method.name) {
                    "getFormat" -> Barcode.FORMAT_QR_CODE
                    "getValueType" -> Barcode.TYPE_TEXT
                    "getRawValue", "getDisplayValue" -> text
                    "getRawBytes" -> text.toByteArray()
                    else -> null
                }
            } as BarcodeSource
            return Barcode(source)
        }
    }
}
