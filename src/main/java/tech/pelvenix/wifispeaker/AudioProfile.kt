package tech.pelvenix.wifispeaker

/** How much audio the player buffers: less for a lower latency, more for a steadier stream. */
enum class AudioProfile(val label: String, private val bufferMs: Int) {
    LOW_LATENCY("Low latency", 40),
    BALANCED("Balanced", 80),
    STABLE("Stable", 160);

    /** The playback buffer in bytes of the stream's format: 48 kHz, stereo, 16-bit is 192 bytes a ms. */
    val bufferBytes get() = bufferMs * 192
}
