/*
 * Watches a camera for motion by comparing the brightness of successive frames, and calls onMotion
 * when enough sampled pixels change. start() opens the front camera, or the first camera, through
 * either Camera2 with an ImageReader or Camera1 with a preview callback. Camera1 is tried first on
 * API 27 and older, and it is the fallback when Camera2 reports LEGACY hardware or fails; late
 * Camera2 failures post startCamera1 to the background thread. Both engines pass luma bytes to
 * processRawFrame, which throttles, samples and compares them with the last processed frame.
 * stop() releases both engines and the thread.
 */
package com.mibenex.tidigohome

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

class MotionDetector(
    private val context: Context,
    private val onMotion: () -> Unit
) {
    private val tag = "MotionDetector"
    private var cameraManager: CameraManager? = null
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var imageReader: ImageReader? = null
    private var backgroundThread: HandlerThread? = null
    /**
     * Created by start() and ended by stop(). Camera2 callbacks and image delivery run on it, and
     * every fallback to Camera1 is posted to it.
     */
    private var backgroundHandler: Handler? = null

    // Camera1 Legacy Backup
    private var legacyCamera: Camera? = null
    /**
     * Camera1 needs a preview target before startPreview; this texture gives it one without
     * anything on screen.
     */
    private var dummySurfaceTexture: SurfaceTexture? = null

    /**
     * Copy of the last processed frame, used as the baseline for the next comparison. It is null
     * until a frame has been processed, and start() clears it.
     */
    private var previousFrame: ByteArray? = null
    /**
     * A sampled luma byte counts as changed when it differs from the baseline by more than 14 on
     * the 0 to 255 scale. For example, a change from 100 to 115 counts, and 100 to 114 does not.
     */
    private val motionPixelDelta = 14
    /**
     * Example: with 19200 samples, 231 changed gives 1.203% and fires, while 230 gives 1.198% and
     * does not.
     */
    private val motionRatioThreshold = 1.2 // Percentage of changed sampled pixels that counts as motion
    /**
     * Frames arriving within 200 ms of the last processed one are dropped, so at most about five
     * comparisons run per second.
     */
    private val processIntervalMs = 200L 
    private var lastProcessTime = 0L

    // Diagnostic tracking fields
    var isRunning = false
        private set
    /**
     * Label with the camera id and size, set only when an engine starts streaming. Neither stop()
     * nor start() clears it, so the previous label stays until a new engine starts.
     */
    var activeEngine = "NONE"
        private set
    /**
     * Counts every frame either engine delivers, including throttled ones; start() resets it.
     */
    var framesReceived = 0L
        private set
    /**
     * Becomes true on the first delivered frame, which separates a camera that opened from one
     * that actually produces images.
     */
    var isStreaming = false
        private set
    /**
     * Holds the last failure from the permission check or either engine, and start() clears it. A
     * Camera2 error stays here even after Camera1 takes over successfully, because startCamera1
     * does not clear it.
     */
    var lastError: String? = null
        private set
    /**
     * Percentage from the most recent comparison, kept even when it is below the threshold.
     */
    var lastChangeRatio = 0.0
        private set

    /**
     * Synchronized with stop(), so start and stop calls on this object run one at a time.
     */
    @Synchronized
    fun start() {
        // isRunning becomes true only once an engine is streaming. On Camera2 that happens in
        // onConfigured, after start() has returned.
        if (isRunning) return
        
        // Without camera permission nothing is opened and no thread is started; only lastError
        // records why.
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            lastError = "Kamera-Berechtigung fehlt"
            Log.w(tag, "Kamera izni verilmemis, hareket algilama baslatilamadi.")
            return
        }

        // Diagnostics and the baseline are reset so counts describe this run only, and the first
        // frame is never compared with one from an earlier run.
        framesReceived = 0L
        lastChangeRatio = 0.0
        lastError = null
        isStreaming = false
        previousFrame = null

        // The thread must exist before either engine starts, because Camera2 callbacks and every
        // Camera1 fallback post use backgroundHandler.
        startBackgroundThread()

        // On API 27 and older, try the Camera1 engine first
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
            Log.i(tag, "Android 8 tespit edildi, stabil Camera1 motoru baslatiliyor...")
            // If Camera1 fails here, control continues to Camera2, which can itself fall back to
            // Camera1 a second time.
            if (startCamera1()) return
        }

        // Attempt Camera2
        if (!startCamera2()) {
            Log.w(tag, "Camera2 baslatilamadi, Camera1 motoruna geciliyor...")
            startCamera1()
        }
    }

    /**
     * Picks a camera and size, creates the ImageReader and requests the device open. Returning
     * true only means the open was requested. The device, session and repeating request arrive
     * asynchronously, and failures there post startCamera1. Returning false leaves start() to try
     * Camera1 directly.
     */
    private fun startCamera2(): Boolean {
        try {
            cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val manager = cameraManager ?: return false

            var targetCameraId: String? = null
            // Takes the first front-facing camera, otherwise the first id in the list; with no
            // cameras at all the method fails.
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    targetCameraId = id
                    break
                }
            }
            if (targetCameraId == null && manager.cameraIdList.isNotEmpty()) {
                targetCameraId = manager.cameraIdList[0]
            }
            val cameraId = targetCameraId ?: run {
                lastError = "Camera2: Kamera bulunamadi"
                return false
            }

            val characteristics = manager.getCameraCharacteristics(cameraId)
            val hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
            if (hardwareLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                // On LEGACY hardware level, Camera1 is preferred
                Log.d(tag, "Camera2 donanim seviyesi LEGACY, Camera1 tercih ediliyor.")
                // Returning here, before the ImageReader exists, leaves nothing to release.
                return false
            }

            val streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val outputSizes = streamConfigurationMap?.getOutputSizes(ImageFormat.YUV_420_888)
            // Choose the smallest output size up to 640x480
            var selectedSize: Size? = null
            // Example: from 1280x720, 640x480 and 320x240 the loop keeps 320x240, the smallest
            // area within 640x480. If every size exceeds that bound, the first listed size is
            // used. If there are no YUV sizes at all, 320x240 is assumed.
            if (outputSizes != null) {
                for (size in outputSizes) {
                    if (size.width <= 640 && size.height <= 480) {
                        if (selectedSize == null || size.width * size.height < selectedSize.width * selectedSize.height) {
                            selectedSize = size
                        }
                    }
                }
                if (selectedSize == null && outputSizes.isNotEmpty()) {
                    selectedSize = outputSizes[0]
                }
            }
            val finalSize = selectedSize ?: Size(320, 240)
            Log.d(tag, "Camera2 secildi: $cameraId, boyut: ${finalSize.width}x${finalSize.height}")

            // YUV_420_888 gives luma its own plane. Up to 4 images may be held, and
            // acquireLatestImage below drops older queued ones so processing works on the newest
            // frame.
            imageReader = ImageReader.newInstance(finalSize.width, finalSize.height, ImageFormat.YUV_420_888, 4)
            imageReader?.setOnImageAvailableListener({ reader ->
                val image = reader.acquireLatestImage() ?: return@setOnImageAvailableListener
                framesReceived++
                isStreaming = true
                try {
                    // Plane 0 is luma. The whole buffer is copied, including any padding from a
                    // row stride wider than the image, and it must be copied because the image is
                    // closed in finally.
                    val buffer = image.planes[0].buffer
                    val data = ByteArray(buffer.remaining())
                    buffer.get(data)
                    processRawFrame(data)
                } catch (e: Exception) {
                    Log.e(tag, "Camera2 frame isleme hatasi: ${e.message}")
                } finally {
                    // Closing returns the slot to the reader; unclosed images would use up its 4
                    // slots and stop delivery.
                    image.close()
                }
            }, backgroundHandler)

            manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    cameraDevice = camera
                    startCaptureSession(camera, finalSize, cameraId)
                }
                // A disconnect only closes the device; no fallback to Camera1 is attempted.
                override fun onDisconnected(camera: CameraDevice) {
                    Log.w(tag, "Camera2 baglantisi koptu.")
                    camera.close()
                    cameraDevice = null
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e(tag, "Camera2 onError: $error, Camera1'e geciliyor")
                    lastError = "Camera2 Error: $error"
                    // Camera2 is released before Camera1 starts. The failed device is closed here,
                    // as cameraDevice is still null when opening fails. The Camera1 start is posted
                    // to the background thread, so it runs after this callback returns.
                    camera.close()
                    stopCamera2()
                    // Run with Camera1 if Camera2 triggers errors
                    backgroundHandler?.post { startCamera1() }
                }
            }, backgroundHandler)
            return true
        } catch (e: Exception) {
            Log.e(tag, "Camera2 baslatma istisnasi: ${e.message}")
            lastError = "Camera2: ${e.message}"
            stopCamera2()
            return false
        }
    }

    /**
     * Builds a single-output session onto the ImageReader surface and starts a repeating preview
     * request into it. Any failure while building the session or in its configuration releases
     * Camera2 and posts startCamera1 to the background thread.
     */
    private fun startCaptureSession(device: CameraDevice, size: Size, camId: String) {
        val reader = imageReader ?: return
        try {
            val surface = reader.surface
            device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    captureSession = session
                    try {
                        val requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                        requestBuilder.addTarget(surface)
                        requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                        session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler)
                        
                        // The label and isRunning are set only here, once frames are being
                        // requested.
                        activeEngine = "Camera2 (ID: $camId, ${size.width}x${size.height})"
                        isRunning = true
                        Log.i(tag, "Camera2 akisi basariyla baslatildi!")
                    } catch (e: Exception) {
                        Log.e(tag, "Camera2 repeating request hatasi: ${e.message}")
                        lastError = "Camera2 request: ${e.message}"
                        stopCamera2()
                        backgroundHandler?.post { startCamera1() }
                    }
                }
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    Log.w(tag, "Camera2 capture session basarisiz, Camera1'e geciliyor...")
                    lastError = "Camera2 session config failed"
                    stopCamera2()
                    backgroundHandler?.post { startCamera1() }
                }
            }, backgroundHandler)
        } catch (e: Exception) {
            Log.e(tag, "Camera2 session olusturma hatasi: ${e.message}")
            lastError = "Camera2 session: ${e.message}"
            stopCamera2()
            backgroundHandler?.post { startCamera1() }
        }
    }

    /**
     * Camera1 delivers preview callbacks on the looper of the thread that called Camera.open, or
     * the main looper if that thread has none. So a direct call from start() and a posted fallback
     * deliver frames on different threads. Returns false with lastError when there is no camera or
     * an exception is thrown, after releasing any partial state.
     */
    private fun startCamera1(): Boolean {
        try {
            Log.d(tag, "Camera1 motoru baslatiliyor...")
            val numCameras = Camera.getNumberOfCameras()
            if (numCameras == 0) {
                lastError = "Camera1: Donanim kamerasi bulunamadi"
                return false
            }

            val info = Camera.CameraInfo()
            var foundId = -1
            for (i in 0 until numCameras) {
                Camera.getCameraInfo(i, info)
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    foundId = i
                    break
                }
            }
            if (foundId == -1) foundId = 0

            // Camera.open can also throw, for example when the camera is in use; the outer catch
            // handles that.
            val openedCamera = Camera.open(foundId)
            if (openedCamera == null) {
                lastError = "Camera1: Camera.open($foundId) basarisiz"
                return false
            }
            // Stored before configuration so stopCamera1 can release it if a later step throws.
            legacyCamera = openedCamera

            // Set parameters
            val params = openedCamera.parameters
            val previewSizes = params.supportedPreviewSizes
            var selectedSize: Camera.Size? = null
            if (previewSizes != null) {
                for (s in previewSizes) {
                    if (s.width <= 640 && s.height <= 480) {
                        if (selectedSize == null || s.width * s.height < selectedSize.width * selectedSize.height) {
                            selectedSize = s
                        }
                    }
                }
                if (selectedSize == null && previewSizes.isNotEmpty()) {
                    selectedSize = previewSizes[0]
                }
            }
            if (selectedSize != null) {
                params.setPreviewSize(selectedSize.width, selectedSize.height)
                Log.d(tag, "Camera1 secilen onizleme boyutu: ${selectedSize.width}x${selectedSize.height}")
            }

            // A rejected parameter set is only logged; the camera keeps its previous settings and
            // the start continues.
            try {
                openedCamera.parameters = params
            } catch (e: Exception) {
                Log.w(tag, "Camera1 parametre uygulama uyarisi: ${e.message}")
            }

            dummySurfaceTexture = SurfaceTexture(10)
            openedCamera.setPreviewTexture(dummySurfaceTexture)

            // Callbacks use the default NV21 format, so the first width*height bytes, two thirds
            // of the frame, are luma. Only those are sampled, as Camera2 hands on its Y plane alone.
            openedCamera.setPreviewCallback { data, _ ->
                if (data != null && data.isNotEmpty()) {
                    framesReceived++
                    isStreaming = true
                    processRawFrame(data, data.size * 2 / 3)
                }
            }

            openedCamera.startPreview()
            // Gives labels such as "Camera1 (ID: 1, 320x240)", or "Camera1 (ID: 0)" when no
            // preview size was chosen.
            activeEngine = "Camera1 (ID: $foundId${selectedSize?.let { ", ${it.width}x${it.height}" } ?: ""})"
            isRunning = true
            Log.i(tag, "Camera1 motoru basariyla baslatildi ve dinliyor!")
            return true
        } catch (e: Exception) {
            Log.e(tag, "Camera1 baslatma hatasi: ${e.message}")
            lastError = "Camera1: ${e.message}"
            stopCamera1()
            return false
        }
    }

    /**
     * Compares against the last processed frame, not the last received one, because previousFrame
     * is only updated after the throttle check. Only the first lumaSize bytes are sampled.
     */
    private fun processRawFrame(data: ByteArray, lumaSize: Int = data.size) {
        val now = System.currentTimeMillis()
        if (now - lastProcessTime < processIntervalMs) return
        lastProcessTime = now

        val previous = previousFrame
        // A size mismatch, as when the engine or resolution changes, skips the comparison and only
        // replaces the baseline.
        if (previous != null && previous.size == data.size) {
            // Process a single plane (Y channel) for brightness difference detection
            val sampleSize = min(lumaSize, 640 * 480)
            var changed = 0
            var total = 0
            var i = 0
            while (i < sampleSize) {
                total++
                val b1 = data[i].toInt() and 0xFF
                val b2 = previous[i].toInt() and 0xFF
                if (abs(b1 - b2) > motionPixelDelta) {
                    changed++
                }
                // Only every fourth luma byte is compared, a quarter of the plane.
                i += 4
            }
            if (total > 0) {
                // A percentage, not a fraction. For example, 300 changed of 19200 gives 1.5625,
                // which passes the 1.2 threshold.
                val ratio = changed.toDouble() / total * 100.0
                lastChangeRatio = ratio
                if (ratio >= motionRatioThreshold) {
                    Log.d(tag, "Hareket algilandi! Degisim: $ratio% >= $motionRatioThreshold%")
                    onMotion()
                }
            }
        }
        // A copy is kept so the baseline stays fixed whatever later happens to the array passed
        // in.
        previousFrame = data.clone()
    }

    /**
     * Releases both engines whatever ran, since each release skips null fields. The thread goes
     * last, after the engines are closed.
     */
    @Synchronized
    fun stop() {
        isRunning = false
        isStreaming = false
        stopCamera2()
        stopCamera1()
        stopBackgroundThread()
    }

    /**
     * Closes session, device and reader in that order and nulls each one, so repeated calls from
     * stop() and the fallback paths do nothing extra.
     */
    private fun stopCamera2() {
        try {
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            imageReader?.close()
            imageReader = null
        } catch (e: Exception) {
            Log.e(tag, "Camera2 kapatma hatasi: ${e.message}")
        }
    }

    /**
     * The preview callback is cleared before the preview stops, so no frame reaches
     * processRawFrame during release.
     */
    private fun stopCamera1() {
        try {
            legacyCamera?.setPreviewCallback(null)
            legacyCamera?.stopPreview()
            legacyCamera?.release()
            legacyCamera = null
            dummySurfaceTexture?.release()
            dummySurfaceTexture = null
        } catch (e: Exception) {
            Log.e(tag, "Camera1 kapatma hatasi: ${e.message}")
        }
    }

    /**
     * Reuses an existing thread, so repeated start() calls without stop() do not create more
     * threads.
     */
    private fun startBackgroundThread() {
        if (backgroundThread != null) return
        val thread = HandlerThread("MotionDetectionThread")
        thread.start()
        backgroundThread = thread
        backgroundHandler = Handler(thread.looper)
    }

    private fun stopBackgroundThread() {
        try {
            // quitSafely lets messages that are already due run first, and join waits at most 1 s.
            // The fields are cleared even if the thread is still alive after that wait.
            backgroundThread?.quitSafely()
            backgroundThread?.join(1000)
            backgroundThread = null
            backgroundHandler = null
        } catch (e: Exception) {
            Log.e(tag, "Thread durdurma hatasi: ${e.message}")
        }
    }

    // Returns diagnostic details as a JSON string
    fun getDiagnosticJson(): String {
        val json = JSONObject()
        json.put("engine", activeEngine)
        json.put("isRunning", isRunning)
        json.put("isStreaming", isStreaming)
        json.put("framesReceived", framesReceived)
        // Locale.US keeps a dot as the decimal separator, so 1.2345 becomes "1.2". A null
        // lastError is written as an empty string, so the key is always present.
        json.put("lastChangeRatio", String.format(Locale.US, "%.1f", lastChangeRatio))
        json.put("lastError", lastError ?: "")
        return json.toString()
    }
}
