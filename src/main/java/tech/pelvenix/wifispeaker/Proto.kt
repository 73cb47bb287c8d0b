package tech.pelvenix.wifispeaker

import java.nio.ByteBuffer

/**
 * The wire format between the computer and the phone, big-endian. Every datagram starts with a
 * 4-byte tag. Audio: the tag, a 4-byte sequence number, then PCM. Control: the tag and an 8-byte
 * value: hello carries the port that the phone receives audio on, ping the phone's clock, which the
 * computer's echo carries back; bye carries nothing.
 */
object Proto {
    private const val AUDIO = 0x57534155 // "WSAU"
    private const val HELLO = 0x57534849 // "WSHI"
    private const val PING = 0x57535049 // "WSPI"
    private const val ECHO = 0x57535045 // "WSPE"
    private const val BYE = 0x57534259 // "WSBY"

    /** The sequence number of an audio datagram, or -1 for one that is too short or not audio. */
    fun sequenceOrInvalid(buf: ByteArray, len: Int): Long {
        if (len < 8) return -1
        val b = ByteBuffer.wrap(buf)
        return if (b.int == AUDIO) b.int.toLong() and 0xFFFFFFFFL else -1
    }

    fun hello(audioPort: Int) = control(HELLO, audioPort.toLong())

    fun ping(sentAtNanos: Long) = control(PING, sentAtNanos)

    fun bye() = control(BYE, 0)

    /** The send time that the computer's echo of a ping carries, or null for any other datagram. */
    fun echoedPing(buf: ByteArray, len: Int): Long? {
        val b = ByteBuffer.wrap(buf)
        return if (len >= 12 && b.int == ECHO) b.long else null
    }

    private fun control(tag: Int, value: Long) =
        ByteBuffer.allocate(12).putInt(tag).putLong(value).array()
}
