// Stand-in for the Flutter engine (no registry serves it).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * Flutter's engine invokes these listeners itself; this stub only stores them, so tests call them.
 */
class ActivityPluginBinding(val activity: Activity) {
    val listeners = mutableListOf<RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) = listeners.add(listener)

    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) = listeners.remove(listener)
}
