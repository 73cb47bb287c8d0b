package tech.pelvenix.wifispeaker

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/**
 * High-priority UDP receiver for the streaming path.
 *
 * Runs two dedicated threads:
 *   1. One pulls raw UDP datagrams off a large-buffer socket, strips the
 *      8-byte header and pushes the payload into an in-memory queue.
 *   2. The other pulls the queue and writes to the player on a fixed
 *      ~20ms cadence, writing silence when no data is queued.
 */
class UdpReceiver(
    private val port: Int,
    private val player: AudioPlayer,
    private val onStats: (Stats) -> Unit = {},
    private val onPacket: () -> Unit = {},
) {
    data class Stats(val packets: Long, val bytes: Long, val gaps: Long)

    private var socket: DatagramSocket? = null
    @Volatile private var running = false
    private var recvThread: Thread? = null
    private var playThread: Thread? = null

    // bounded queue so a stalled player can't grow the heap unboundedly.
    private val queue: ConcurrentLinkedQueue<ByteArray> = ConcurrentLinkedQueue()

    val packets = AtomicLong(0)
    val bytes = AtomicLong(0)
    val gaps = AtomicLong(0)

    fun start() {
        // A second start() while running is ignored, so only one socket and one pair of threads
        // exist.
        if (running) return
        running = true
        recvThread = thread(name = "udp-recv") {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            recvLoop()
        }
        playThread = thread(name = "udp-play") {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            playLoop()
        }
    }

    private fun recvLoop() {
        val sock = try {
            DatagramSocket(port).apply {
                reuseAddress = true
            }
        } catch (e: SocketException) {
            Log.e(TAG, "bind $port failed", e)
            // With bind failed, clearing running also stops the play thread, which would otherwise
            // keep writing silence.
            running = false
            return
        }
        try {
            // 2 MB receive buffer; a refused size is ignored.
            sock.receiveBufferSize = 2 * 1024 * 1024
        } catch (_: SocketException) {
        }
        socket = sock
        Log.i(TAG, "socket recv buffer = ${sock.receiveBufferSize} bytes")

        // Reuse a single packet buffer; payload is copied out per packet.
        val buf = ByteArray(8192)
        val packet = DatagramPacket(buf, buf.size)
        var lastSeq = -1L
        var lastStatsAt = System.currentTimeMillis()
        Log.i(TAG, "listening on udp/$port")
        while (running) {
            try {
                sock.receive(packet)
            } catch (e: Exception) {
                if (running) Log.w(TAG, "receive error", e)
                break
            }
            val len = packet.length
            val seq = Proto.sequenceOrInvalid(buf, len)
            if (seq < 0L) continue

            // A gap is any seq other than lastSeq + 1, so duplicates and reordered packets count
            // as gaps too, and each one resets the expected sequence.
            if (lastSeq >= 0 && seq != lastSeq + 1) {
                gaps.incrementAndGet()
            }
            lastSeq = seq

            // The first 8 bytes are the header, so a header-only datagram still counts as a packet
            // but queues no audio.
            val pcmLen = len - 8
            if (pcmLen > 0) {
                val pcm = ByteArray(pcmLen)
                System.arraycopy(buf, 8, pcm, 0, pcmLen)
                // bound the queue: if the player has fallen behind, drop the oldest pcm.
                if (queue.size > 4) queue.poll()
                queue.offer(pcm)
                bytes.addAndGet(pcmLen.toLong())
            }
            packets.incrementAndGet()

            val now = System.currentTimeMillis()
            // Stats go out at most about once a second, and they are sent from the receive thread,
            // so onStats should return quickly.
            if (now - lastStatsAt > 1000) {
                lastStatsAt = now
                onStats(Stats(packets.get(), bytes.get(), gaps.get()))
            }
        }
        sock.close()
        Log.i(TAG, "receiver stopped")
    }

    private fun playLoop() {
        // Pace the player on a fixed 20ms wall-clock schedule; the short sleeps
        // between ticks keep the loop from spinning.
        val silence = ByteArray(3840)  // 20ms of silence used on underrun
        Log.i(TAG, "playback thread started (20 ms cadence)")
        while (running) {
            val pkt = queue.poll()
            if (pkt != null) {
                player.write(pkt, 0, pkt.size)
                onPacket()
            } else {
                // no data yet: hold the cadence with a silence write.
                player.write(silence, 0, silence.size)
            }
            // wait ~one chunk's worth of playback time before pulling again.
            val deadline = System.nanoTime() + 20_000_000L
            // Sleeping in 1ms steps lets stop() end the loop within about a millisecond instead of
            // a full tick.
            while (running && System.nanoTime() < deadline) {
                try {
                    Thread.sleep(1)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }
        Log.i(TAG, "playback thread stopped")
    }

    fun stop() {
        running = false
        // Closing the socket unblocks receive() in recvLoop, which then sees running false and
        // exits without logging an error.
        socket?.close()
        // Each join waits at most 500ms, so stop() can return while a thread is still finishing.
        recvThread?.join(500)
        playThread?.join(500)
        recvThread = null
        playThread = null
        queue.clear()
    }

    companion object { private const val TAG = "UdpReceiver" }
}
