package tech.pelvenix.wifispeaker

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread

/**
 * Plays the computer's stream in the foreground. With a host ("ip:port", or a bare "ip" for port
 * 45678) it receives audio on a port of its own, asks the computer there to stream to it and pings
 * it about once a second for the latency. With none it listens on 45679 for a computer linked over
 * USB, until a start with a host moves it there.
 */
class SpeakerService : Service() {

    private var player: AudioPlayer? = null
    private var receiver: UdpReceiver? = null
    private var pinger: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        startInForeground()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val host = intent?.getStringExtra(EXTRA_HOST)
        if (receiver == null || host != null) {
            close()
            open(host)
        }
        running = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        close()
        running = false
        super.onDestroy()
    }

    private fun open(host: String?) {
        val p = AudioPlayer { selectedProfile }
        player = p
        usbActive = host == null
        connectedTo = host
        val audioPort = if (host == null) USB_PORT else DatagramSocket().use { it.localPort }
        receiver = UdpReceiver(audioPort, p).also { it.start() }
        if (host == null) return
        val idx = host.lastIndexOf(':')
        val ip = if (idx > 0) host.substring(0, idx) else host
        val port = if (idx > 0) host.substring(idx + 1).toInt() else DEFAULT_PORT
        pinger = thread(name = "ping") { talkTo(InetSocketAddress(ip, port), audioPort) }
    }

    /** Asks the computer to stream to [audioPort] and pings it until interrupted, then says bye. */
    private fun talkTo(computer: InetSocketAddress, audioPort: Int) {
        val sock = DatagramSocket().apply { soTimeout = 1000 }
        val buf = ByteArray(64)
        val echo = DatagramPacket(buf, buf.size)
        fun send(message: ByteArray) = sock.send(DatagramPacket(message, message.size, computer))
        try {
            send(Proto.hello(audioPort))
            while (!Thread.interrupted()) {
                send(Proto.ping(System.nanoTime()))
                try {
                    sock.receive(echo)
                    Proto.echoedPing(buf, echo.length)?.let { record(System.nanoTime() - it) }
                } catch (_: SocketTimeoutException) {
                }
                Thread.sleep(1000)
            }
        } catch (_: InterruptedException) {
        } catch (e: IOException) {
            Log.w(TAG, "control to $computer failed", e)
        }
        try {
            send(Proto.bye())
        } catch (_: IOException) {
        }
        sock.close()
    }

    private fun close() {
        pinger?.interrupt()
        pinger = null
        receiver?.stop()
        receiver = null
        player?.release()
        player = null
        connectedTo = null
        usbActive = false
        latency = 0
        synchronized(history) { history.clear() }
    }

    private fun startInForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_power)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.status_live))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    companion object {
        private const val TAG = "SpeakerService"
        private const val EXTRA_HOST = "host"
        const val DEFAULT_PORT = 45678
        const val USB_PORT = 45679
        private const val HISTORY_SIZE = 60
        private const val CHANNEL = "speaker"
        private const val NOTIFICATION_ID = 1

        @Volatile private var running = false
        @Volatile private var latency = 0
        private val history = ArrayDeque<Int>()

        /** The host streamed from, as given to [start]; null when stopped or over USB. */
        @Volatile var connectedTo: String? = null
            private set

        @Volatile var usbActive = false
            private set

        @Volatile var selectedProfile = AudioProfile.BALANCED
            private set

        fun start(context: Context, host: String?) = ContextCompat.startForegroundService(
            context, Intent(context, SpeakerService::class.java).putExtra(EXTRA_HOST, host),
        )

        fun stop(context: Context) {
            context.stopService(Intent(context, SpeakerService::class.java))
        }

        fun isRunning() = running

        fun latencyMs() = latency

        fun latencyHistory(): List<Int> = synchronized(history) { history.toList() }

        fun setProfile(profile: AudioProfile) {
            selectedProfile = profile
        }

        /** Keeps a ping's round trip, rounded up to whole milliseconds. */
        private fun record(roundTripNanos: Long) {
            val ms = ((roundTripNanos + 999_999) / 1_000_000).toInt()
            latency = ms
            synchronized(history) {
                history.addLast(ms)
                if (history.size > HISTORY_SIZE) history.removeFirst()
            }
        }
    }
}
