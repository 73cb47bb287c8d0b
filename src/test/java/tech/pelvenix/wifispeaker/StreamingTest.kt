package tech.pelvenix.wifispeaker

import android.media.AudioTrack
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import computer.ComputerStub
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack

/** The app against the computer's stand-in (stubs/), through MainActivity and the service it starts. */
@RunWith(RobolectricTestRunner::class)
class StreamingTest {

    private val computer = ComputerStub(0).also { thread { it.serve() } }
    private val services = mutableListOf<ServiceController<SpeakerService>>()
    @Volatile private var writes = 0
    @Volatile private var toneWrites = 0
    @Volatile private var lastTrack: AudioTrack? = null
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        lastTrack = track
        writes++
        if (data.any { it != 0.toByte() }) toneWrites++
    }
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        ShadowAudioTrack.addAudioDataListener(listener)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        computer.close()
        ShadowAudioTrack.removeAudioDataListener(listener)
        SpeakerService.setProfile(AudioProfile.BALANCED)
    }

    @Test
    fun startWithManualHostPlaysTheComputersStream() {
        streamFromComputer()
        assertEquals("live", text(R.id.status))
        assertEquals(activity.getString(R.string.tap_to_stop), text(R.id.actionHint))
        assertEquals("127.0.0.1", text(R.id.valueIp))
        assertEquals(computer.port().toString(), text(R.id.valuePort))
    }

    @Test
    fun stopClosesTheStream() {
        streamFromComputer()
        activity.findViewById<View>(R.id.powerButton).performClick()
        assertEquals(SpeakerService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
        services.removeAt(0).destroy()
        assertEquals("idle", text(R.id.status))
        assertFalse(SpeakerService.isRunning())
        assertNull(SpeakerService.connectedTo)
        val written = writes
        Thread.sleep(200)
        assertEquals(written, writes)
    }

    @Test
    fun latencyIsMeasuredAndShown() {
        streamFromComputer()
        waitFor { SpeakerService.latencyMs() > 0 }
        tick()
        assertTrue(text(R.id.valueLatency).matches(Regex(" *[1-9]\\d*ms")))
        assertTrue(SpeakerService.latencyHistory().isNotEmpty())
    }

    @Test
    fun chipSelectsAloneAndChangesTheRunningPlayersBuffer() {
        streamFromComputer()
        val row = activity.findViewById<LinearLayout>(R.id.profileRow)
        row.getChildAt(AudioProfile.STABLE.ordinal).performClick()
        assertEquals(listOf(AudioProfile.STABLE.ordinal), (0 until row.childCount).filter { row.getChildAt(it).isSelected })
        waitFor { lastTrack?.bufferSizeInFrames == AudioProfile.STABLE.bufferBytes / 4 }
    }

    @Test
    fun withNoHostTheServiceListensForUsb() {
        startService()
        tick()
        assertEquals(activity.getString(R.string.via_usb), text(R.id.valueIp))
        assertEquals("45679", text(R.id.valuePort))
        thread { computer.push(InetSocketAddress(InetAddress.getLoopbackAddress(), 45679)) }
        waitFor { toneWrites > 0 }
    }

    @Test
    fun discoveredServerIsTheTarget() {
        reportComputer()
        startService()
        assertEquals("127.0.0.1:${computer.port()}", SpeakerService.connectedTo)
        tick()
        assertEquals("127.0.0.1", text(R.id.valueIp))
        assertEquals(computer.port().toString(), text(R.id.valuePort))
        waitFor { toneWrites > 0 }
    }

    @Test
    fun startBeforeDiscoveryGetsTheFirstServerFound() {
        val service = startService()
        assertTrue(SpeakerService.usbActive)
        reportComputer()
        service.withIntent(shadowOf(activity).nextStartedService).startCommand(0, 2)
        assertEquals("127.0.0.1:${computer.port()}", SpeakerService.connectedTo)
        waitFor { toneWrites > 0 }
        reportComputer()
        assertNull(shadowOf(activity).nextStartedService)
    }

    private fun streamFromComputer() {
        saveSettings(activity, "127.0.0.1", computer.port().toString())
        startService()
        tick()
        waitFor { toneWrites > 0 }
    }

    /** Taps the power button and starts the service from the intent that the tap sent, as Android would. */
    private fun startService(): ServiceController<SpeakerService> {
        return Robolectric.buildService(SpeakerService::class.java, tapToStart(activity)).create().startCommand(0, 1)
            .also { services += it }
    }

    /** Reports the stand-in found and resolved, as NSD would. */
    private fun reportComputer() {
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        val found = NsdServiceInfo().apply {
            serviceName = "computer"
            serviceType = NsdDiscovery.SERVICE_TYPE
        }
        nsd.getDiscoveryListeners(NsdDiscovery.SERVICE_TYPE)!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = "computer"
            host = InetAddress.getLoopbackAddress()
            port = computer.port()
        }
        nsd.getResolveListeners(found)!!.last().onServiceResolved(resolved)
    }

    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

}

/** Waits up to 5 s for [condition], which other threads make true. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
