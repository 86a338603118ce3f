package net.selvorio.car_cam

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class CarCamTest {
    private val host = CarCamHost()
    private val https = mapOf("endpoint" to "https://127.0.0.1:9/up")

    private fun status(vararg keys: String) = (host.call("status") as Map<*, *>).let { s -> keys.map { s[it] } }
    private fun clips() = (host.call("clips") as List<*>).map { it as Map<*, *> }
    private fun arm(args: Map<String, Any?>) = host.call("start", args).also { host.answerPermissions(true) }

    @Test
    fun armStoresSettingsAndRunsInForegroundUntilStop() {
        arm(https + ("token" to "T"))
        val service = shadowOf(host.service!!.get())
        assertEquals(1, service.lastForegroundNotificationId)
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
        val calls = listOf(host.call("saveToken", mapOf("token" to "K")), host.call("token"), host.call("nope"))
        assertEquals(listOf(true, "K", "not implemented"), calls)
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
        val server = receiver.start(0, dir, "T")
        val endpoint = "https://127.0.0.1:${server.address.port}/up"
        arm(mapOf("endpoint" to endpoint, "device" to "van", "token" to "T", "segmentSec" to 5, "bitrateKbps" to 200))
        host.shake(wait = 0)
        host.shake(readings = 10)
        assertEquals(listOf(false), status("recording"))
        host.shake()
        val recorder = host.service!!.get().recorder!!
        val tones = ShadowToneGenerator.getPlayedTones().size
        assertEquals(listOf(5000, 200_000, 1), shadowOf(recorder).run { listOf(maxDuration, videoEncodingBitRate, tones) })
        host.segment()
        val clip = clips().single()
        assertEquals(listOf(64L, true, 64L), listOf(clip["bytes"], clip["uploaded"], File(dir, "van/${clip["name"]}").length()))
        assertEquals(listOf(0, null, false), status("queued", "error", "recording"))
        CarCamService.prefs(host.app).edit().putBoolean("siren", false).putString("token", "wrong").apply()
        host.shake()
        assertEquals(listOf(1, true), listOf(ShadowToneGenerator.getPlayedTones().size) + status("recording"))
        host.segment()
        server.stop(0)
        assertEquals(listOf(1, "HTTP 401"), status("queued", "error"))
        assertEquals(listOf(false, true), listOf("x", clip["name"]).map { host.call("deleteClip", mapOf("name" to it)) })
    }
}
