/*
 * Bridges a Flutter method channel to CarCamService by reading and writing the service's shared
 * preferences and sending START or STOP intents. A "start" call checks the endpoint, stores the
 * settings, gets runtime permissions and only then marks the plugin armed and launches the service
 * in the foreground. Permission prompts answer later, so the waiting channel result is held in
 * pendingStart until onRequestPermissionsResult replies to it. Engine attachment supplies the
 * context and channel, and activity attachment supplies the activity that prompts need and
 * registers the permission listener.
 */
package net.selvorio.car_cam

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * The Dart-facing surface: hands prefs over, asks for permissions, and
 * starts/stops CarCamService.
 */
class CarCamPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler,
    PluginRegistry.RequestPermissionsResultListener {

    companion object {
        private const val CHANNEL = "net.selvorio.app/carcam"
        /**
         * Request code matched in onRequestPermissionsResult; results with any other code return
         * false so other listeners can handle them.
         */
        private const val REQ_PERMS = 7341
    }

    private var context: Context? = null
    private var activity: Activity? = null
    private var binding: ActivityPluginBinding? = null
    private var channel: MethodChannel? = null
    /**
     * Holds at most one unanswered start; a newer start fails the older one with "replaced", so
     * each Dart start call gets a single reply.
     */
    private var pendingStart: MethodChannel.Result? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel?.setMethodCallHandler(null)
        channel = null
        context = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        this.binding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        binding?.removeRequestPermissionsResultListener(this)
        binding = null
        activity = null
    }

    /**
     * Config changes reuse the full attach and detach, which moves the permission listener from
     * the old binding to the new one.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) =
        onAttachedToActivity(binding)

    override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Every call fails with no_context once the engine has detached, because each branch needs
        // the context to reach the preferences.
        val ctx = context ?: return result.error("no_context", "engine detached", null)
        when (call.method) {
            "start" -> {
                val endpoint = call.argument<String>("endpoint").orEmpty()
                if (!endpoint.startsWith("https://")) {
                    return result.error("bad_endpoint", "endpoint must be https", null)
                }
                val p = CarCamService.prefs(ctx).edit()
                    .putString("endpoint", endpoint)
                    .putString("device", call.argument<String>("device") ?: "car")
                    .putInt("segmentSec", call.argument<Int>("segmentSec") ?: 30)
                    .putInt("bitrateKbps", call.argument<Int>("bitrateKbps") ?: 1000)
                    .putBoolean("siren", call.argument<Boolean>("siren") ?: true)
                // Unlike the other keys, which fall back to defaults (device "car", 30 s segments,
                // 1000 kbps, siren on), a null or empty token keeps the token already stored.
                call.argument<String>("token")?.let {
                    if (it.isNotEmpty()) p.putString("token", it)
                }
                p.apply()

                requestPermissionsThenStart(ctx, result)
            }
            "stop" -> {
                // Disarming goes through a plain startService with the STOP action; only starting
                // uses the foreground variant.
                CarCamService.prefs(ctx).edit().putBoolean("armed", false).apply()
                ctx.startService(Intent(ctx, CarCamService::class.java).setAction("net.selvorio.car_cam.STOP"))
                result.success(true)
            }
            "status" -> {
                // Map plus keeps the right-hand value, so these two keys override any same-named
                // keys in the service status.
                result.success(CarCamService.status + mapOf(
                    "queued" to CarCamService.pendingFiles(ctx).size,
                    "siren" to CarCamService.prefs(ctx).getBoolean("siren", true),
                ))
            }
            "config" -> {
                val p = CarCamService.prefs(ctx)
                result.success(mapOf(
                    "endpoint" to p.getString("endpoint", null),
                    "device" to p.getString("device", null),
                    "segmentSec" to p.getInt("segmentSec", 30),
                    "bitrateKbps" to p.getInt("bitrateKbps", 1000),
                    "hasToken" to !p.getString("token", null).isNullOrEmpty(),
                    "armed" to p.getBoolean("armed", false),
                    "siren" to p.getBoolean("siren", true),
                ))
            }
            "token" -> result.success(CarCamService.prefs(ctx).getString("token", null))
            "saveToken" -> {
                val token = call.argument<String>("token").orEmpty()
                if (token.isEmpty()) return result.error("no_token", "key missing", null)
                CarCamService.prefs(ctx).edit().putString("token", token).apply()
                result.success(true)
            }
            "clips" -> {
                result.success(CarCamService.clipMaps(ctx))
            }
            "deleteClip" -> {
                // A missing name is passed to deleteClip as an empty string.
                result.success(CarCamService.deleteClip(ctx, call.argument<String>("name").orEmpty()))
            }
            else -> result.notImplemented()
        }
    }

    private fun requestPermissionsThenStart(ctx: Context, result: MethodChannel.Result) {
        val wanted = mutableListOf(
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Notification permission is a runtime permission only from API 33, so older devices are
        // not asked for it.
        if (Build.VERSION.SDK_INT >= 33) wanted += Manifest.permission.POST_NOTIFICATIONS

        val missing = wanted.filter {
            ContextCompat.checkSelfPermission(ctx, it) != PackageManager.PERMISSION_GRANTED
        }
        // When everything is already granted, the service starts at once with no prompt.
        if (missing.isEmpty()) return start(ctx, result)

        val act = activity
            ?: return result.error("no_activity", "open the app to arm", null)
        pendingStart?.error("replaced", "a later start took over", null)
        pendingStart = result
        ActivityCompat.requestPermissions(act, missing.toTypedArray(), REQ_PERMS)
    }

    override fun onRequestPermissionsResult(
        code: Int,
        permissions: Array<out String>,
        grants: IntArray,
    ): Boolean {
        if (code != REQ_PERMS) return false
        // With no start waiting, the result is still claimed as handled because the code is ours.
        val result = pendingStart ?: return true
        pendingStart = null
        val ctx = context ?: return true
        // Only CAMERA is required to start.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            // Location or notification denial does not block arming; the service runs without
            // them.
            start(ctx, result)
        } else {
            result.error("no_camera", "camera permission denied", null)
        }
        return true
    }

    private fun start(ctx: Context, result: MethodChannel.Result) {
        CarCamService.prefs(ctx).edit().putBoolean("armed", true).apply()
        // Clear the last movement time on a fresh arm.
        CarCamService.update("movedAt" to null)
        // startForegroundService lets the service start while the app is in the background, and
        // the service must then call startForeground promptly.
        ContextCompat.startForegroundService(
            ctx, Intent(ctx, CarCamService::class.java).setAction("net.selvorio.car_cam.START"),
        )
        result.success(true)
    }
}
