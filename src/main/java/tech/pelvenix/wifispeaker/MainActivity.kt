/*
 * Runs the main screen: a power button starts or stops SpeakerService, a row of chips picks an
 * AudioProfile, and a card shows where audio is going. While the activity is resumed, three things
 * run and onPause stops all of them: a once-a-second main-thread tick that pulls latency and
 * connection state from SpeakerService, a discovery object that fills the shared servers list, and
 * a broadcast receiver that decides whether the button may be pressed. chooseHost takes the target
 * from a saved manual IP and port, else from the first discovered server. If it finds neither, the
 * start is deferred through pendingConnect until a server appears. bindLayout builds the whole
 * view both on creation and on configuration changes.
 */
package tech.pelvenix.wifispeaker

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArrayList

import tech.pelvenix.wifispeaker.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Mirrors the last value given to setRunning and decides whether a tap on the power button
     * stops or starts the service.
     */
    private var running = false
    /**
     * Kept so the endlessly repeating status-dot animation can be cancelled before the dot is
     * restyled or replaced.
     */
    private var pulse: ObjectAnimator? = null

    /**
     * Copy-on-write because discovery callbacks add entries while the UI thread reads them.
     * Entries are unique by host, keep insertion order, and the first one is preferred by
     * chooseHost and refreshConnectionCard.
     */
    private val servers = CopyOnWriteArrayList<Server>()
    private var discovery: NsdDiscovery? = null
    /**
     * Set when the user starts with no known host. The first discovery result then starts the
     * service with a real host and clears the flag, and stopping also clears it.
     */
    @Volatile private var pendingConnect = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The empty callback means playback proceeds whether or not the permission is
     * granted.
     */
    private val requestNotify: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val latencyHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms until removeCallbacks. Views are looked up by id on each tick
     * so they follow whichever layout bindLayout last inflated, and a missing view is skipped.
     */
    private val latencyTick: Runnable = object : Runnable {
        override fun run() {
            val ms = SpeakerService.latencyMs()
            binding.root.findViewById<LatencyGraph?>(R.id.latencyGraph)
                ?.setSamples(SpeakerService.latencyHistory())
            binding.root.findViewById<TextView?>(R.id.valueLatency)
                ?.text = if (ms > 0) "%4dms".format(ms) else "   0ms"
            refreshConnectionCard()
            latencyHandler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindLayout()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The pulse animates the old status dot view, so it is cancelled first. bindLayout then
        // calls setRunning, which restarts it on the new dot if the service is live.
        stopPulse()
        bindLayout()
    }

    private fun bindLayout() {
        // Replaces binding on every call, so views and listeners from the previous inflation are
        // dropped.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        refreshConnectionCard()

        binding.powerButton.setOnClickListener {
            if (running) {
                // Cleared so a server found later does not restart a session the user just
                // stopped.
                pendingConnect = false
                SpeakerService.stop(this)
                setRunning(false)
            } else {
                maybeRequestNotifications()
                val host = chooseHost()
                // With no host, the service is still started, with null. pendingConnect makes the
                // first discovered server trigger a second start that carries its address.
                if (host == null) pendingConnect = true
                SpeakerService.start(this, host)
                setRunning(true)
            }
        }

        buildProfileChips()
        setupSettingsButton()
        // Syncs the button with the service, which may already be running from an earlier session.
        setRunning(SpeakerService.isRunning())
        refreshConnectionCard()
    }

    private fun setupSettingsButton() {
        binding.root.findViewById<View?>(R.id.settingsButton)
            ?.setOnClickListener { showSettingsDialog() }
    }

    private fun showSettingsDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_settings, null)
        val ipField = dialogView.findViewById<EditText>(R.id.dialogIp)
        val portField = dialogView.findViewById<EditText>(R.id.dialogPort)

        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        ipField.setText(prefs.getString(KEY_IP, ""))
        // A stored port of 0 means none, so the field is left blank.
        val savedPort = prefs.getInt(KEY_PORT, 0)
        if (savedPort > 0) portField.setText(savedPort.toString())

        AlertDialog.Builder(this)
            .setView(dialogView)
            .setPositiveButton(R.string.save) { _, _ ->
                val ip = ipField.text?.toString()?.trim().orEmpty()
                // A blank or non-numeric port is saved as 0, and a blank IP is saved as an empty
                // string, which chooseHost treats as no manual override.
                val port = portField.text?.toString()?.trim()?.toIntOrNull() ?: 0
                prefs.edit().putString(KEY_IP, ip).putInt(KEY_PORT, port).apply()
                refreshConnectionCard()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Priority is manual IP, then first discovered server, then null. For example, IP "X" with
     * port 5000 gives "X:5000", and with port 0 gives just "X".
     */
    private fun chooseHost(): String? {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        val manualIp = prefs.getString(KEY_IP, "")?.trim().orEmpty()
        if (manualIp.isNotEmpty()) {
            val port = prefs.getInt(KEY_PORT, 0)
            return if (port > 0) "$manualIp:$port" else manualIp
        }
        val s = servers.firstOrNull() ?: return null
        return "${s.host.hostAddress}:${s.port}"
    }

    private fun buildProfileChips() {
        val row = binding.root.findViewById<LinearLayout?>(R.id.profileRow) ?: return
        // Cleared first because bindLayout can run many times on the same activity.
        row.removeAllViews()
        val density = resources.displayMetrics.density
        // Converts dp to pixels and truncates: at density 2.0, dp(16) is 32 px.
        fun dp(v: Int) = (v * density).toInt()

        AudioProfile.entries.forEach { profile ->
            val chip = TextView(this).apply {
                text = profile.label
                textSize = 13f
                setTextColor(ContextCompat.getColorStateList(this@MainActivity, R.color.chip_text))
                setBackgroundResource(R.drawable.chip_bg)
                setPadding(dp(16), dp(8), dp(16), dp(8))
                // Keep each profile label on one line so long names don't wrap.
                isSingleLine = true
                maxLines = 1
                gravity = Gravity.CENTER
                includeFontPadding = false
                // Keep every profile button the same compact height/width.
                minHeight = dp(36)
                minWidth = dp(64)
                isSelected = profile == SpeakerService.selectedProfile
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginEnd = dp(8) }
                // Informs the service, then unselects every chip in the row and selects this one,
                // so exactly one chip shows as selected.
                setOnClickListener {
                    SpeakerService.setProfile(profile)
                    repeat(row.childCount) { row.getChildAt(it).isSelected = false }
                    isSelected = true
                }
            }
            row.addView(chip)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs before updateConnectAvailability so that call sees the current running flag.
        setRunning(SpeakerService.isRunning())
        startLatencyUpdates()
        startDiscovery()
        registerConnectivityWatch()
        updateConnectAvailability()
    }

    override fun onPause() {
        super.onPause()
        stopLatencyUpdates()
        stopDiscovery()
        unregisterConnectivityWatch()
    }

    private var connectivityReceiver: BroadcastReceiver? = null

    private fun registerConnectivityWatch() {
        // Guards against registering a second receiver if onResume runs without a matching
        // onPause.
        if (connectivityReceiver != null) return
        connectivityReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                runOnUiThread { updateConnectAvailability() }
            }
        }
        val filter = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
            // Power events are watched because USB power alone is enough to enable the button.
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        registerReceiver(connectivityReceiver, filter)
    }

    private fun unregisterConnectivityWatch() {
        // Any exception from unregistering is ignored, and the field is cleared either way so the
        // next onResume registers afresh.
        connectivityReceiver?.let {
            try {
                unregisterReceiver(it)
            } catch (e: Exception) {
            }
        }
        connectivityReceiver = null
    }

    private fun startDiscovery() {
        if (discovery != null) return
        // Emptied on each start so servers seen in an earlier resume are not offered again.
        servers.clear()
        discovery = NsdDiscovery(this).also { nsd ->
            nsd.setOnFound { server ->
                if (servers.none { it.host == server.host }) servers.add(server)
                runOnUiThread {
                    refreshConnectionCard()
                    // Runs at most once per deferred start because the flag is cleared before
                    // starting.
                    if (pendingConnect) {
                        pendingConnect = false
                        chooseHost()?.let { h ->
                            maybeRequestNotifications()
                            SpeakerService.start(this, h)
                            setRunning(true)
                        }
                    }
                }
            }
            nsd.start()
        }
        refreshConnectionCard()
    }

    private fun stopDiscovery() {
        discovery?.stop()
        discovery = null
    }

    private fun startLatencyUpdates() {
        // Removing first keeps a repeated resume from running two tick chains at once.
        latencyHandler.removeCallbacks(latencyTick)
        latencyHandler.post(latencyTick)
    }

    private fun stopLatencyUpdates() = latencyHandler.removeCallbacks(latencyTick)

    // ----- UI state -------------------------------------------------------

    private fun setRunning(isRunning: Boolean) {
        running = isRunning
        val accent = ContextCompat.getColor(this, R.color.live)
        val idle = ContextCompat.getColor(this, R.color.idle)

        if (isRunning) {
            binding.powerButton.setBackgroundResource(R.drawable.power_live)
            binding.powerButton.setImageResource(R.drawable.ic_power)
            binding.powerButton.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.on_accent))
            binding.status.text = getString(R.string.status_live)
            binding.actionHint.text = getString(R.string.tap_to_stop)
            binding.statusDot.backgroundTintList = ColorStateList.valueOf(accent)
            startPulse()
        } else {
            stopPulse()
            binding.powerButton.setBackgroundResource(R.drawable.power_idle)
            binding.powerButton.imageTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.text_primary))
            binding.status.text = getString(R.string.status_idle)
            binding.actionHint.text = getString(R.string.tap_to_start)
            binding.statusDot.backgroundTintList = ColorStateList.valueOf(idle)
            // A cancelled animation leaves the dot at whatever alpha it had reached, so it is
            // reset to fully opaque.
            binding.statusDot.alpha = 1f
        }
        updateConnectAvailability()
    }

    /** Disable the button when not running and there's no Wi-Fi/Ethernet and no USB power. */
    private fun updateConnectAvailability() {
        // While running, the button stays enabled so the user can always stop. For example, when
        // idle with cellular only and on battery, the button is disabled at 40% alpha with the
        // no-connection hint.
        val canConnect = running || hasNetwork() || isUsbPlugged()
        binding.powerButton.isEnabled = canConnect
        binding.powerButton.alpha = if (canConnect) 1f else 0.4f
        // The hint is only overwritten when not running, so the live "tap to stop" text survives.
        if (!canConnect) binding.actionHint.text = getString(R.string.no_connection)
        else if (!running) binding.actionHint.text = getString(R.string.tap_to_start)
    }

    private fun hasNetwork(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val n = cm.activeNetwork ?: return false
        val c = cm.getNetworkCapabilities(n) ?: return false
        // Cellular, VPN-only or other transports return false.
        return c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }

    private fun isUsbPlugged(): Boolean {
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything. Only USB counts, so AC or wireless charging returns false.
        val intent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        return intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ==
            BatteryManager.BATTERY_PLUGGED_USB
    }

    private fun startPulse() {
        stopPulse()
        // Fades from 1 to 0.25 alpha over 900 ms and back again, indefinitely.
        pulse = ObjectAnimator.ofFloat(binding.statusDot, "alpha", 1f, 0.25f).apply {
            duration = 900L
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    private fun stopPulse() {
        pulse?.cancel()
        pulse = null
    }

    private fun maybeRequestNotifications() {
        // The runtime permission exists only from API 33, so older devices skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    companion object {
        private const val PREFS = "wifispeaker_settings"
        private const val KEY_IP = "manual_ip"
        private const val KEY_PORT = "manual_port"
    }

    /**
     * Returns the first IPv4 address of any interface that is up and not loopback, in enumeration
     * order. It returns null when there is none or when enumeration throws.
     */
    private fun localIpv4(): String? = try {
        NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull()?.hostAddress
    } catch (e: Exception) {
        null
    }

    private fun refreshConnectionCard() {
        val rows = binding.root.findViewById<View?>(R.id.connectionRows)
        val empty = binding.root.findViewById<View?>(R.id.connectionEmpty)
        // USB takes precedence over a network target when both are set.
        val connected = SpeakerService.usbActive || SpeakerService.connectedTo != null
        if (!connected) {
            rows?.visibility = View.GONE
            empty?.visibility = View.VISIBLE
            return
        }
        rows?.visibility = View.VISIBLE
        empty?.visibility = View.GONE

        if (SpeakerService.usbActive) {
            binding.valueIp.text = getString(R.string.via_usb)
            binding.valuePort.text = SpeakerService.USB_PORT.toString()
        } else {
            // connectedTo is read a second time here, and a null at this point leaves the fields
            // as they were.
            val hp = SpeakerService.connectedTo ?: return
            // Splits at the last colon, so "host:5000" shows "host" and "5000". With no colon, or
            // only a leading one, the whole string is shown as the IP, and the port falls back to
            // the first discovered server's port, then DEFAULT_PORT.
            val idx = hp.lastIndexOf(':')
            if (idx > 0) {
                binding.valueIp.text = hp.substring(0, idx)
                binding.valuePort.text = hp.substring(idx + 1)
            } else {
                binding.valueIp.text = hp
                binding.valuePort.text =
                    (servers.firstOrNull()?.port ?: SpeakerService.DEFAULT_PORT).toString()
            }
        }
    }
}
