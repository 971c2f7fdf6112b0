/*
 * Drives MotionDetector both through the bridge and directly. A Camera1 back/front pair is added
 * before each test, and Camera2 cameras are added where a test needs them. The tests cover
 * permission gating, the dark screen waking on a changed frame, the choice between Camera2 and
 * front Camera1, and the rule for comparing frames. Frames go in through the shadow camera's
 * preview callback, each one at least 200 ms after the last.
 */
package com.mibenex.tidigohome

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MotionDetectionTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun cameras() = addCamera1Pair()

    /**
     * Registers Camera2 id "0" as front-facing with the given hardware level, which decides
     * whether the detector uses Camera2.
     */
    private fun addCamera2(hardwareLevel: Int) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = shadowOf(characteristics)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel)
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    @Test
    fun grantingTheCameraStartsSwitchedOnMotionDetection() {
        val (activity, bridge) = startApp()
        bridge.setMotionDetectionEnabled(true)
        idleMain()
        // Without the permission, the switch is stored but the detector does not run, and the
        // diagnostic's lastError carries a fixed message.
        assertFalse(bridge.isCameraPermissionGranted())
        assertFalse(bridge.isMotionDetectorRunning())
        assertEquals("Kamera-Berechtigung fehlt", JSONObject(bridge.getMotionDiagnostic()).getString("lastError"))

        bridge.requestCameraPermission()
        idleMain()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // The grant comes before the result is delivered, so reapplying the settings finds the
        // camera allowed. The result is delivered by hand because no dialog answers here.
        grantCamera()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(bridge.isCameraPermissionGranted())
        assertTrue(bridge.isMotionDetectorRunning())
    }

    @Test
    fun changedFrameWakesTheDarkScreenAndSwitchingOffStopsTheCamera() {
        grantCamera()
        val (activity, bridge) = startApp()
        bridge.setScreenTimeout(1)
        bridge.setMotionDetectionEnabled(true)
        // 61 s passes the 1-minute timeout at 60 s, so the screen is already dark before any frame
        // arrives.
        idleMain(Duration.ofSeconds(61))
        assertTrue(bridge.isMotionDetectorRunning())
        assertTrue(isDark(activity))

        val camera = cameraOf(detectorOf(activity))
        val still = ByteArray(400) { 60 }
        // The first frame is only a baseline; the identical second frame changes nothing, so the
        // screen stays dark.
        camera.sendFrame(still)
        camera.sendFrame(still)
        idleMain()
        assertTrue(isDark(activity))
        // Every sampled byte moves by 60, more than 14, giving a change ratio of 100.0. The screen
        // wakes and the 60 s count restarts, so it is lit at 59 s and dark at 61 s.
        camera.sendFrame(ByteArray(400) { 120 })
        idleMain(Duration.ofSeconds(59))
        assertTrue(isLit(activity))
        idleMain(Duration.ofSeconds(2))
        assertTrue(isDark(activity))

        // Camera2 lists no camera here, so the front camera of Camera1 runs.
        val diagnostic = JSONObject(bridge.getMotionDiagnostic())
        assertEquals("Camera1 (ID: 1, 320x240)", diagnostic.getString("engine"))
        // All three frames are counted, including the baseline.
        assertEquals(3, diagnostic.getInt("framesReceived"))
        assertEquals("100.0", diagnostic.getString("lastChangeRatio"))
        // Camera2 found no camera and the detector fell back, so lastError still holds the Camera2
        // message.
        assertEquals("Camera2: Kamera bulunamadi", diagnostic.getString("lastError"))

        bridge.setMotionDetectionEnabled(false)
        idleMain()
        assertFalse(bridge.isMotionDetectorRunning())
        // Switching off also releases the Camera1 device.
        assertTrue(camera.isReleased)
    }

    @Test
    fun camera2RunsTheFrontCameraAndLegacyFallsBackToCamera1() {
        grantCamera()
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        val detector = MotionDetector(context) {}
        detector.start()
        // Camera2 opens on the detector's own thread.
        repeat(100) { if (!detector.isRunning) Thread.sleep(20) }
        assertEquals("Camera2 (ID: 0, 320x240)", detector.activeEngine)
        detector.stop()

        shadowOf(context.getSystemService(CameraManager::class.java)).removeCamera("0")
        // The same id is reused with LEGACY level. The detector now opens Camera1 at once, so
        // activeEngine is read without waiting.
        addCamera2(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
        detector.start()
        assertEquals("Camera1 (ID: 1, 320x240)", detector.activeEngine)
        detector.stop()
    }

    @Test
    fun motionNeedsEnoughSampledBytesToChangeAgainstASameLengthBaseline() {
        grantCamera()
        var motions = 0
        val detector = MotionDetector(context) { motions++ }
        detector.start()
        val camera = cameraOf(detector)
        // A 600-byte NV21 frame holds 400 luma bytes, which give 100 samples (every fourth byte);
        // 1.2 % of them, so two, must move by more than 14.
        val frame = ByteArray(600)
        camera.sendFrame(frame.clone())
        // Trace: byte 0 alone moves, so 1 sample of 100 is below 2. After fill(14), byte 0 drops
        // by 86, but the other samples move exactly 14, which is not more than 14. The chroma
        // bytes are not sampled. Finally bytes 4 and 8 go from 14 to 30, a move of 16, so two
        // samples move and motion counts.
        assertEquals(0, motions)
        frame[0] = 100
        frame[1] = 100 // not a sampled byte
        camera.sendFrame(frame.clone())
        assertEquals(0, motions)
        frame.fill(14)
        camera.sendFrame(frame.clone())
        assertEquals(0, motions)
        frame.fill(100, 400, 600) // colour alone, no luma
        camera.sendFrame(frame.clone())
        assertEquals(0, motions)
        frame[4] = 30
        frame[8] = 30
        camera.sendFrame(frame.clone())
        assertEquals(1, motions)

        // A frame of another length, or the first after a restart, is only the new baseline.
        camera.sendFrame(ByteArray(800) { 100 })
        assertEquals(1, motions)
        detector.stop()
        detector.start()
        val restarted = cameraOf(detector)
        // The restart forgets the baseline, so this frame only sets it. As unsigned values, -1 is
        // 255, and the next all-zero frame moves every sample by 255. As signed values the move
        // would be 1, so the count reaching 2 shows the bytes are compared unsigned.
        restarted.sendFrame(ByteArray(800) { -1 })
        assertEquals(1, motions)
        restarted.sendFrame(ByteArray(800))
        assertEquals(2, motions)
        detector.stop()
    }
}
