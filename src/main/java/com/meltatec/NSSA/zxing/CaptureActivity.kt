/*
 * Scans a QR code from the old Camera API's preview. The camera opens once the preview surface
 * exists, or again in onResume if the surface outlived a pause. Each preview frame goes to a
 * single-thread executor, unless a decode is already running or a result was already delivered.
 * The first decoded text is posted to the main thread, returned as the activity result, and the
 * screen finishes. The camera is released on pause and on surface loss, and the executor is shut
 * down on destroy.
 */
package com.meltatec.NSSA.zxing

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.meltatec.NSSA.R
import java.util.concurrent.Executors

/**
 * 扫一扫：相机预览帧交给 zxing 解码，识别到二维码后把文本放在 "result" 中返回（带来的 "callBack" 一并带回）
 */
@Suppress("DEPRECATION")
class CaptureActivity : AppCompatActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null
    private val decoder = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set before a frame is queued and cleared by the worker when decoding ends. Frames that
     * arrive while it is true are dropped rather than queued, so the executor never holds more
     * than one.
     */
    @Volatile
    private var decoding = false

    /**
     * Once true, later frames and any later posted result are ignored, so setResult and finish run
     * only once.
     */
    @Volatile
    private var done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)
        findViewById<SurfaceView>(R.id.capture_preview).holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            camera = Camera.open().apply {
                // Rotates only what is shown; the bytes passed to onPreviewFrame keep the sensor's
                // orientation.
                setDisplayOrientation(90)
                val parameters = parameters
                // The == true also covers a null list; a camera without continuous focus keeps its
                // default mode.
                if (parameters.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                    parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    setParameters(parameters)
                }
                setPreviewDisplay(holder)
                setPreviewCallback(this@CaptureActivity)
                startPreview()
            }
        } catch (e: Exception) {
            Log.e("CaptureActivity", "camera open failed", e)
            releaseCamera()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releaseCamera()
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        if (data == null || decoding || done) return
        val size = camera.parameters.previewSize
        decoding = true
        decoder.execute {
            val text = decode(data, size.width, size.height)
            decoding = false
            if (text != null) mainHandler.post { onDecoded(text) }
        }
    }

    /** Hands the scanned text back to the screen that started the scan. */
    fun onDecoded(text: String) {
        if (done) return
        done = true
        val result = Intent().putExtra("result", text)
        intent.getStringExtra("callBack")?.let { result.putExtra("callBack", it) }
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onResume() {
        super.onResume()
        val holder = findViewById<SurfaceView>(R.id.capture_preview).holder
        // surfaceCreated fires only when a surface is first created. If onPause released the
        // camera while the surface stayed valid, the camera is reopened here; the null check
        // prevents a second open.
        if (camera == null && holder.surface?.isValid == true) surfaceCreated(holder)
    }

    override fun onPause() {
        super.onPause()
        releaseCamera()
    }

    override fun onDestroy() {
        super.onDestroy()
        decoder.shutdown()
    }

    private fun releaseCamera() {
        camera?.apply {
            // The callback is detached first so that no frame reaches onPreviewFrame for a
            // released camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    companion object {
        /** Decodes a QR code from a camera frame (NV21: its first width x height bytes are the luminance). */
        @JvmStatic
        fun decode(yuv: ByteArray, width: Int, height: Int): String? {
            val source = PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false)
            val reader = MultiFormatReader()
            reader.setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.CHARACTER_SET to "UTF-8"))
            return try {
                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source))).text
            } catch (e: ReaderException) {
                // Any ReaderException (no code found, a bad checksum or format) means this frame
                // had no readable QR code, and a later frame is tried.
                null
            } finally {
                reader.reset()
            }
        }
    }
}
