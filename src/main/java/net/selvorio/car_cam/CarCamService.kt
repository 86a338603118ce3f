/*
 * Runs as a foreground camera service while armed: a motion callback records one MP4 segment of
 * segmentSec seconds into filesDir/clips, optionally with an alarm tone. When the segment reaches
 * its maximum duration, the clip is closed, watching resumes and an upload pass is queued. Passes
 * run one at a time on a shared executor and POST each clip not yet marked as uploaded in the
 * car_cam preferences. A companion status map, replaced whole under a lock, reports state to any
 * thread.
 */
package net.selvorio.car_cam

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Camera
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.ToneGenerator
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder.encode
import java.util.concurrent.Executors

/** Armed, in the foreground: records a clip when the car is disturbed, and uploads the clips. */
class CarCamService : Service() {

    companion object {
        /**
         * Prefix of the per-clip preference key, as in uploaded/<clip name>; deleteClip removes it
         * so the mark cannot outlive its file.
         */
        private const val UPLOADED = "uploaded/"

        internal val uploads = Executors.newSingleThreadExecutor()

        @Volatile
        var status: Map<String, Any?> = mapOf("armed" to false, "recording" to false, "movedAt" to null, "error" to null)
            private set

        @Synchronized
        fun update(vararg pairs: Pair<String, Any?>) {
            status = status + pairs
        }

        fun prefs(ctx: Context) = ctx.getSharedPreferences("car_cam", Context.MODE_PRIVATE)

        private fun clipDir(ctx: Context) = File(ctx.filesDir, "clips").apply { mkdirs() }

        /**
         * A null listing becomes empty. Names are millisecond timestamps, so name order is
         * recording order as long as the names have the same number of digits.
         */
        private fun clips(ctx: Context) = clipDir(ctx).listFiles().orEmpty().sortedBy { it.name }

        private fun uploaded(ctx: Context, clip: File) = prefs(ctx).getBoolean(UPLOADED + clip.name, false)

        fun pendingFiles(ctx: Context) = clips(ctx).filterNot { uploaded(ctx, it) }

        fun clipMaps(ctx: Context) = clips(ctx).map {
            mapOf("name" to it.name, "bytes" to it.length(), "time" to it.lastModified(), "uploaded" to uploaded(ctx, it))
        }

        fun deleteClip(ctx: Context, name: String): Boolean {
            // Only a file listed in the clip folder can be deleted, so any other name gives false.
            // The upload mark is cleared even if the delete then fails.
            val clip = clips(ctx).firstOrNull { it.name == name } ?: return false
            prefs(ctx).edit().remove(UPLOADED + name).apply()
            return clip.delete()
        }

        /**
         * Each clip's outcome overwrites error, so after a pass the status reflects only the last
         * clip: a 401 followed by a 201 leaves null.
         */
        private fun upload(ctx: Context) {
            val p = prefs(ctx)
            for (clip in pendingFiles(ctx)) {
                val query = "?device=" + encode(p.getString("device", "car"), "UTF-8") + "&name=" + encode(clip.name, "UTF-8")
                val error = try {
                    val c = URL(p.getString("endpoint", "") + query).openConnection() as HttpURLConnection
                    c.requestMethod = "POST"
                    c.doOutput = true
                    c.setFixedLengthStreamingMode(clip.length())
                    p.getString("token", null)?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                    c.outputStream.use { clip.inputStream().use { input -> input.copyTo(it) } }
                    val code = c.responseCode
                    // A non-2xx reply such as 401 is reported as HTTP 401 and leaves the clip
                    // pending for the next pass.
                    if (code !in 200..299) "HTTP $code" else {
                        p.edit().putBoolean(UPLOADED + clip.name, true).apply()
                        null
                    }
                } catch (e: IOException) {
                    e.message ?: e.toString()
                }
                update("error" to error)
            }
        }
    }

    private val watch by lazy { MotionWatch(this) { onMoved() } }
    private var camera: Camera? = null
    /**
     * Non-null only while a segment records; onStartCommand checks it so a repeated start does not
     * restart watching in the middle of a clip.
     */
    internal var recorder: MediaRecorder? = null
    private var siren: ToneGenerator? = null

    override fun onBind(intent: Intent?) = null

    /**
     * Returns START_STICKY while armed, so the system can restart the service with a null intent,
     * which rearms it. Each start also queues an upload pass that retries clips which failed
     * before.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // armed is written before each intent, so a sticky restart after a stop also ends here.
        if (intent?.action == "net.selvorio.car_cam.STOP" || !prefs(this).getBoolean("armed", false)) {
            tearDown()
            stopSelf()
            return START_NOT_STICKY
        }
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder("carcam", NotificationManagerCompat.IMPORTANCE_LOW).setName("Car guard").build(),
        )
        val notification = NotificationCompat.Builder(this, "carcam").setSmallIcon(android.R.drawable.ic_menu_camera)
            .setContentTitle("Car guard armed").build()
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        update("armed" to true)
        if (recorder == null) watch.start()
        uploads.execute { upload(applicationContext) }
        return START_STICKY
    }

    private fun tearDown() {
        watch.stop()
        closeClip()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        update("armed" to false)
    }

    private fun onMoved() {
        update("movedAt" to System.currentTimeMillis())
        val p = prefs(this)
        // One length drives both the tone and the recording limit: segmentSec 5 gives 5000 ms for
        // each.
        val ms = p.getInt("segmentSec", 30) * 1000
        if (p.getBoolean("siren", true)) {
            siren = ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME)
                .apply { startTone(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, ms) }
        }
        // The camera is unlocked so MediaRecorder can use it. The setters below follow
        // MediaRecorder's order: source, then format, then encoder and output file, then prepare
        // and start.
        camera = Camera.open().apply { unlock() }
        recorder = MediaRecorder().apply {
            setCamera(camera)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoEncodingBitRate(p.getInt("bitrateKbps", 1000) * 1000)
            setMaxDuration(ms)
            setOutputFile(File(clipDir(this@CarCamService), "${System.currentTimeMillis()}.mp4").path)
            setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    closeClip()
                    watch.start()
                    uploads.execute { upload(applicationContext) }
                }
            }
            prepare()
            start()
        }
        update("recording" to true)
    }

    private fun closeClip() {
        siren?.release()
        siren = null
        // Every part is null-checked, so this also runs when nothing is recording, as in tearDown.
        // The recorder is stopped before the camera it uses is released.
        recorder?.run { stop(); release() }
        recorder = null
        camera?.release()
        camera = null
        update("recording" to false)
    }
}
