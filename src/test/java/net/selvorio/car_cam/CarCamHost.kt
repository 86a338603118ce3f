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
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.*
import java.io.File
import java.time.Duration

/** The example host: the Flutter app, Android and the device, under Robolectric, around the real plugin. */
@RunWith(RobolectricTestRunner::class)
class CarCamHost {
    val app = RuntimeEnvironment.getApplication()!!
    val engine = FlutterPluginBinding(app, BinaryMessenger())
    var binding = ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get())
    val plugin = CarCamPlugin().apply { onAttachedToEngine(engine); onAttachedToActivity(binding) }
    val answers = mutableListOf<Any?>()
    var service: ServiceController<CarCamService>? = null
    private val sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_LINEAR_ACCELERATION).build()!!
    val sensors = app.getSystemService(SensorManager::class.java)!!.also { shadowOf(it).addSensor(sensor) }

    /** The answer, or null while it is pending. */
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

    private fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(CarCamService::class.java, intent).create()
            service = controller.withIntent(intent).startCommand(0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
        CarCamService.uploads.submit {}.get()
    }

    fun answerPermissions(grant: Boolean) {
        val request = shadowOf(binding.activity).lastRequestedPermission ?: return
        val asked = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*asked)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        binding.listeners.toList().forEach { it.onRequestPermissionsResult(request.requestCode, asked, IntArray(asked.size) { result }) }
        deliver()
    }

    /** After [wait] seconds (past the settle period by default) the car is shaken. */
    fun shake(readings: Int = 30, wait: Long = 16) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(wait))
        repeat(readings) { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(2f, 1f, 0f)).build()) }
    }

    /** The camera's part: a segment is written and its time runs out. */
    fun segment() {
        val recorder = service?.get()?.recorder ?: return
        File(shadowOf(recorder).outputPath).writeBytes(ByteArray(64))
        shadowOf(recorder).infoListener.onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0)
        deliver()
    }

    /** Reads `METHOD {json args}`, grant, deny, shake or segment a line at a time; prints the answers. */
    @Test
    fun run() {
        for (line in generateSequence(::readLine)) {
            val before = answers.size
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

/** JUnit runs the host under Robolectric, then ends the process, which Robolectric's threads would keep alive. */
fun main() = JUnitCore.main(CarCamHost::class.java.name)
