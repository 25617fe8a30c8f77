/*
 * Exercises the scanner paths. ScannerManager talks to the vendor service by broadcasts when its
 * package is installed. Without that package it falls back to CameraScannerActivity, which decodes
 * CameraX frames itself. ScannerDiagnosticActivity starts a scan through a service intent. Every
 * decoded code reaches the test through the ScanApi.DecodeCallback set in reset, which appends the
 * text to scanned.
 */
package store.transferit.core.data.scanner

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import store.transferit.core.data.SessionManager
import store.transferit.transferitapp.R
import store.transferit.transferitapp.ui.pages.debug.ScannerDiagnosticActivity

@RunWith(RobolectricTestRunner::class)
class ScannerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Decoded codes in arrival order, filled by the callback.
     */
    private val scanned = mutableListOf<String>()

    @Before
    fun reset() {
        // ScannerManager outlives each test's Application: start it afresh.
        ScannerManager.deInit()
        ScannerManager.setCallback(object : ScanApi.DecodeCallback {
            override fun onDecodeComplete(symbology: Int, length: Int, data: ByteArray, api: ScanApi) { scanned += String(data) }
            override fun onEvent(event: Int, info: Int, data: ByteArray, api: ScanApi) {}
        })
    }

    /**
     * Runs the posted main-looper work, such as broadcast receivers and results handed back to the
     * main thread.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun vendorService_getsScanAndToneBroadcasts_andItsResultReadsExtrasInOrder() {
        // Installing the vendor package is what makes init succeed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = ScanConstants.SERVICE_PACKAGE })
        assertTrue(ScannerManager.init(app))
        ScannerManager.doScan(app)
        ScannerManager.applySettings(SessionManager(app))
        val sent = shadowOf(app).broadcastIntents.filter { it.`package` == ScanConstants.SERVICE_PACKAGE }
        // Only broadcasts aimed at the vendor package are counted: two opens, then the scan, then
        // the config sent after applySettings.
        assertEquals(listOf(ScanConstants.ACTION_OPEN, ScanConstants.ACTION_OPEN, ScanConstants.ACTION_SCAN, ScanConstants.ACTION_SET_CONFIG), sent.map { it.action })
        // A fresh SessionManager gives sound type "beep" in the config broadcast.
        assertEquals("beep", sent.last().getStringExtra(ScanConstants.EXTRA_SOUND_TYPE))
        // With the service present, no camera activity is started.
        assertEquals(null, shadowOf(app).nextStartedActivity)

        // With both extras present, "data" is the one read.
        app.sendBroadcast(Intent(ScanConstants.ACTION_RESULT).putExtra("data", "LOWER-1").putExtra("scannerdata", "OTHER"))
        // "scannerdata" is also read when it holds a byte array.
        app.sendBroadcast(Intent(ScanConstants.ACTION_RESULT).putExtra("scannerdata", "BYTES-2".toByteArray()))
        idle()
        assertEquals(listOf("LOWER-1", "BYTES-2"), scanned)
    }

    @Test
    fun withoutVendorService_doScanFallsBackToTheCameraScanner() {
        // init reports false when the vendor package is not installed.
        assertFalse(ScannerManager.init(app))
        ScannerManager.doScan(app)
        assertEquals(CameraScannerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun cameraScanner_endsWithAMessageWithoutCameraOrPermission_andStartsCameraXWithThem() {
        // Without the camera feature, the activity finishes on setup with a toast.
        assertTrue(Robolectric.buildActivity(CameraScannerActivity::class.java).setup().get().isFinishing)
        assertEquals("No camera available on this device.", ShadowToast.getTextOfLatestToast())
        // With the feature but without the permission, it still finishes, now with the permission
        // message.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        assertTrue(Robolectric.buildActivity(CameraScannerActivity::class.java).setup().get().isFinishing)
        assertEquals("Camera permission is required to scan.", ShadowToast.getTextOfLatestToast())

        // From here the activity has a permission and one back-facing camera with id "0".
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", back)
        // CameraX starts (its config comes from the manifest) but can't open the shadow camera:
        // after its init retries the activity ends through its own message.
        val activity = Robolectric.buildActivity(CameraScannerActivity::class.java).setup().get()
        // Up to 200 rounds, each a real 50 ms sleep plus 500 ms of looper time. CameraX works on
        // its own threads, so real time must pass as well.
        for (step in 1..200) {
            if (activity.isFinishing) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        assertTrue(activity.isFinishing)
        assertEquals("Camera could not be started.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * A dynamic proxy of interface T that answers a method call with the value listed under that
     * method's name. Any other method returns null.
     */
    private inline fun <reified T> fake(vararg values: Pair<String, Any>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> values.toMap()[m.name] } as T

    @Test
    fun cameraScanner_decodesAQuarterTurnedPaddedFrame_andHandsOnTheCode() {
        // The sensor delivers the upright code turned a quarter back, rows padded to the stride.
        val upright = Code128Writer().encode("PARCEL-0042", BarcodeFormat.CODE_128, 240, 40)
        // The frame is the upright code turned, so frame width is the code's height and frame
        // height is its width.
        val width = upright.height
        val height = upright.width
        // Each frame row is followed by 8 padding bytes, which stay 0.
        val stride = width + 8
        val frame = ByteArray(stride * height)
        // Frame pixel (x, y) lies at y * stride + x and takes code pixel (height - 1 - y, x). Bars
        // are 0 and spaces are -1 (0xFF). Turning the frame 90° clockwise gives the code back
        // upright; for example, frame row y = 0 holds the code's last column.
        for (y in 0 until height) for (x in 0 until width) frame[y * stride + x] = if (upright[height - 1 - y, x]) 0 else -1
        // One luminance plane with a pixel stride of 1, so the padding is seen only through
        // rowStride.
        val plane = fake<ImageProxy.PlaneProxy>("getRowStride" to stride, "getPixelStride" to 1, "getBuffer" to ByteBuffer.wrap(frame))
        // Rotation 90 tells the analyser how far to turn the frame.
        val image = fake<ImageProxy>("getWidth" to width, "getHeight" to height, "getPlanes" to arrayOf(plane),
            "getImageInfo" to fake<ImageInfo>("getRotationDegrees" to 90))

        // Only create(), so analyze is called by the test rather than from a bound camera.
        val activity = Robolectric.buildActivity(CameraScannerActivity::class.java).create().get()
        activity.analyze(image)
        // The decoded text reaches the callback only after the main looper runs.
        idle()
        assertEquals(listOf("PARCEL-0042"), scanned)
        // A successful decode ends the activity.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun diagnostics_showDecodedScanWithCountAndRates() {
        val activity = Robolectric.buildActivity(ScannerDiagnosticActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btn_start_scan).performClick()
        // The start button starts a service; generateSequence drains the started services, and the
        // last one must carry ACTION_SCAN_SERVICE.
        assertEquals(ScanConstants.ACTION_SCAN_SERVICE, generateSequence { shadowOf(app).nextStartedService }.last().action)

        // This result action carries the code in the upper-case "DATA" extra.
        app.sendBroadcast(Intent(ScanConstants.ACTION_RESULT_SERVICE).putExtra("DATA", "DIAG-7"))
        idle()
        val text = activity.findViewById<TextView>(R.id.tv_barcode).text.toString()
        // Expected text: the code, a newline, then "( 1 | seconds )" with two decimals. After that
        // come two figures separated by a slash, the first with one decimal and the second with
        // three.
        assertTrue(text, Regex("""DIAG-7 \n\( 1 \| \d+\.\d\ds \) \d+\.\d/\d+\.\d{3}""").matches(text))
    }
}
