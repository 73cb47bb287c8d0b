package tech.pelvenix.wifispeaker

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class UdpReceiverTest {

    private val port = DatagramSocket().use { it.localPort }
    private val player = AudioPlayer { AudioProfile.BALANCED }
    private val receiver = UdpReceiver(port, player).also {
        it.start()
        Thread.sleep(300) // lets it bind
    }

    @After
    fun stop() {
        receiver.stop()
        player.release()
    }

    @Test
    fun countsGapsAndSkipsShortOrForeignDatagrams() {
        DatagramSocket().use { sock ->
            fun send(tag: String, seq: Int, size: Int = 12) {
                val data = ByteBuffer.allocate(12).put(tag.toByteArray()).putInt(seq).array()
                sock.send(DatagramPacket(data, size, InetAddress.getLoopbackAddress(), port))
            }
            send("WSAU", 0)
            send("WSAU", 1)
            send("WSAU", 3)
            send("WSAU", 4, size = 6)
            send("XXXX", 4)
            send("WSAU", 4)
            waitFor { receiver.packets.get() >= 4 }
            Thread.sleep(100)
        }
        assertEquals(4, receiver.packets.get())
        assertEquals(1, receiver.gaps.get())
        assertEquals(16, receiver.bytes.get())
    }

    @Test
    fun underrunPlaysSilenceAndStopEndsPlayback() {
        val writes = mutableListOf<ByteArray>()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(writes) { writes += data } }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            waitFor { synchronized(writes) { writes.size >= 3 } }
            receiver.stop()
            val written = synchronized(writes) { writes.size }
            Thread.sleep(100)
            synchronized(writes) {
                assertEquals(written, writes.size)
                assertTrue(writes.all { it.size == 3840 && it.all { b -> b == 0.toByte() } })
            }
            DatagramSocket(port).close() // the port is free again
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }
}
