/*
 * Drives CarCamPlugin and CarCamService under Robolectric as the Flutter app and the device would:
 * calls go straight to the handler registered in the stub messenger, and all answers collect in
 * one list. After each call, permission reply or segment, deliver runs every service start the app
 * asked for and then waits for the upload executor to drain, so state read afterwards includes
 * finished uploads. run replays such actions from standard input, while CarCamTest checks arming,
 * errors, recording and uploads against a local HTTPS receiver.
 */
package net.selvorio.car_cam

import android.app.Activity
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaRecorder
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.*
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The example host: the Flutter app, Android and the device, under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class CarCamHost {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh stub messenger; its handlers map is where calls are looked up and where the test
     * checks detachment.
     */
    val engine = FlutterPluginBinding(app, BinaryMessenger())
    var binding = ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get())
    val plugin = CarCamPlugin().apply { onAttachedToEngine(engine); onAttachedToActivity(binding) }
    /**
     * Every answer in arrival order, including answers that come after the call has returned, such
     * as the reply to start once permissions are answered.
     */
    val answers = mutableListOf<Any?>()
    var service: ServiceController<CarCamService>? = null
    private val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_LINEAR_ACCELERATION).build()
    val sensors = app.getSystemService(SensorManager::class.java)!!.also { shadowOf(it).addSensor(sensor) }

    /**
     * Returns the first answer this call produced, or null if it answers only later; arming
     * returns null and then appends true after a grant.
     */
    fun call(method: String, args: Map<String, Any?>? = null): Any? {
        val before = answers.size
        engine.binaryMessenger.handlers["net.selvorio.app/carcam"]!!.onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answers += result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error $errorCode: $errorMessage" }
            override fun notImplemented() { answers += "not implemented" }
        })
        deliver()
        return answers.getOrNull(before)
    }

    /**
     * Hands each pending start intent, in order, to one controller, as the system delivers
     * repeated starts to one running instance.
     */
    private fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(CarCamService::class.java, intent).create()
            service = controller.withIntent(intent).startCommand(0, 1)
            // A service that stopped itself is destroyed and forgotten, so a later start goes
            // through create again.
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        // The executor has one thread, so this empty task finishes only after every upload pass
        // queued before it.
        CarCamService.uploads.submit {}.get()
    }

    /**
     * Replies to the latest permission request, if there is one, with the same result for each
     * permission; granted permissions are recorded first so that checks made during the reply see
     * them.
     */
    fun answerPermissions(grant: Boolean) {
        val request = shadowOf(binding.activity).lastRequestedPermission ?: return
        val asked = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*asked)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        binding.listeners.forEach { it.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { result }) }
        deliver()
    }

    /**
     * Advances the clock by wait seconds, then sends readings identical acceleration events of (2,
     * 1, 0).
     */
    fun shake(readings: Int = 30, wait: Long = 16) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(wait))
        repeat(readings) { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(2f, 1f, 0f)).build()) }
    }

    fun segment() {
        val recorder = service?.get()?.recorder ?: return
        // Gives the clip a known 64-byte body before the recorder reports that its maximum
        // duration was reached.
        File(shadowOf(recorder).outputPath).writeBytes(ByteArray(64))
        shadowOf(recorder).infoListener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        deliver()
    }

    /** Reads `METHOD {json args}`, grant, deny, shake or segment a line at a time; prints the answers. */
    @Test
    fun run() {
        for (line in generateSequence(::readLine)) {
            val before = answers.size
            // The added space always yields two parts: shake gives shake and an empty string, and
            // start followed by a JSON object gives start and the object with a trailing space.
            val (word, json) = "$line ".split(' ', limit = 2)
            when (word) {
                "grant", "deny" -> answerPermissions(word == "grant")
                "shake" -> shake()
                "segment" -> segment()
                else -> call(word, json.takeIf { it.isNotBlank() }?.let { JSONObject(it).run { keys().asSequence().associateWith(::get) } })
            }
            println("> $line")
            answers.drop(before).forEach(::println)
        }
    }
}

/** Ends the process, which Robolectric's threads would keep alive. */
fun main() = JUnitCore.main(CarCamHost::class.java.name)

@RunWith(RobolectricTestRunner::class)
class CarCamTest {
    private val host = CarCamHost()
    // No clips exist in the tests that use this endpoint, so their upload passes send nothing to
    // it.
    private val https = mapOf("endpoint" to "https://127.0.0.1:9/up")

    private fun status(vararg keys: String) = (host.call("status") as Map<*, *>).let { s -> keys.map { s[it] } }
    private fun clips() = (host.call("clips") as List<*>).map { it as Map<*, *> }
    private fun arm(args: Map<String, Any?>) = host.call("start", args).also { host.answerPermissions(true) }

    @Test
    fun armStoresSettingsAndRunsInForegroundUntilStop() {
        arm(https + ("token" to "T"))
        val service = shadowOf(host.service!!.get())
        assertEquals(1, service.lastForegroundNotificationId)
        // Starting again while armed answers true at once; an empty token keeps the stored one, as
        // config and token show.
        assertEquals(true, host.call("start", https + mapOf("device" to "van", "token" to "")))
        val stored = https + mapOf("device" to "van", "segmentSec" to 30, "bitrateKbps" to 1000, "hasToken" to true)
        assertEquals(stored + mapOf("armed" to true, "siren" to true), host.call("config"))
        assertEquals(listOf(true, "T"), listOf(host.call("stop"), host.call("token")))
        val ended = listOf(service.isForegroundStopped, service.isStoppedBySelf, shadowOf(host.sensors).listeners.isEmpty())
        assertEquals(listOf(true, true, true, false), ended + status("armed"))
    }

    @Test
    fun errorsOtherMethodsAndAttachment() {
        assertEquals("error bad_endpoint: endpoint must be https", host.call("start", mapOf("endpoint" to "http://x")))
        host.call("start", https)
        host.answerPermissions(false)
        assertEquals("error no_camera: camera permission denied", host.answers.last())
        assertEquals("error no_token: key missing", host.call("saveToken", mapOf("token" to "")))
        assertEquals(true, host.call("saveToken", mapOf("token" to "K")))
        assertEquals(listOf("K", "not implemented"), listOf(host.call("token"), host.call("nope")))
        host.plugin.onDetachedFromActivityForConfigChanges()
        assertEquals("error no_activity: open the app to arm", host.call("start", https))
        host.binding = ActivityPluginBinding(host.binding.activity)
        host.plugin.onReattachedToActivityForConfigChanges(host.binding)
        assertEquals(listOf(null, true), listOf(arm(https), host.answers.last()))
        host.plugin.onDetachedFromEngine(host.engine)
        assertEquals(null, host.engine.binaryMessenger.handlers["net.selvorio.app/carcam"])
    }

    @Test
    fun shakeAfterSettlingRecordsClipsThatUploadWhenAccepted() {
        val dir = Files.createTempDirectory("up").toFile()
        // Port 0 lets the system choose a free port; the receiver keeps only requests that carry
        // token T.
        val server = receiver.start(0, dir, "T")
        val endpoint = "https://127.0.0.1:${server.address.port}/up"
        arm(mapOf("endpoint" to endpoint, "device" to "van", "token" to "T", "segmentSec" to 5, "bitrateKbps" to 200))
        host.shake(wait = 0)
        host.shake(readings = 10)
        // Two shakes, one after no wait and one with only 10 readings, are expected not to start a
        // recording.
        assertEquals(listOf(false), status("recording"))
        host.shake()
        val recorder = host.service!!.get().recorder!!
        val tones = ShadowToneGenerator.getPlayedTones().size
        // segmentSec 5 becomes a 5000 ms limit and 200 kbps becomes a 200000 bit rate, with one
        // tone played.
        assertEquals(listOf(5000, 200_000, 1), shadowOf(recorder).run { listOf(maxDuration, videoEncodingBitRate, tones) })
        assertEquals(true, status("movedAt")[0] is Long)
        host.segment()
        val clip = clips().single()
        assertEquals(listOf(64L, true, 64L), listOf(clip["bytes"], clip["uploaded"], File(dir, "van/${clip["name"]}").length()))
        assertEquals(listOf(0, null, false), status("queued", "error", "recording"))
        // With the siren off and a wrong token, the second clip plays no tone and is refused with
        // 401, so it stays queued.
        CarCamService.prefs(host.app).edit().putBoolean("siren", false).putString("token", "wrong").apply()
        host.shake()
        assertEquals(listOf(1, true), listOf(ShadowToneGenerator.getPlayedTones().size) + status("recording"))
        host.segment()
        server.stop(0)
        assertEquals(listOf(1, "HTTP 401"), status("queued", "error"))
        assertEquals(listOf(false, true), listOf("x", clip["name"]).map { host.call("deleteClip", mapOf("name" to it)) })
    }
}
