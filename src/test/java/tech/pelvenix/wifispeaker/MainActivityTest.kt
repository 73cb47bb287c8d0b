package tech.pelvenix.wifispeaker

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun launchShowsIdleScreenAndRotationRebindsIt() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun checkIdleScreen() {
            assertEquals("WiFi Speaker", text(activity, R.id.title))
            assertEquals("idle", text(activity, R.id.status))
            val row = activity.findViewById<android.widget.LinearLayout>(R.id.profileRow)
            assertEquals(AudioProfile.entries.map { it.label }, (0 until row.childCount).map { (row.getChildAt(it) as TextView).text })
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.connectionEmpty).visibility)
            assertEquals(View.GONE, activity.findViewById<View>(R.id.connectionRows).visibility)
        }
        checkIdleScreen()
        val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
        assertTrue(info.configChanges and ActivityInfo.CONFIG_ORIENTATION != 0)
        activity.onConfigurationChanged(Configuration(activity.resources.configuration))
        checkIdleScreen()
    }

    @Test
    fun settingsSaveIpAndPortForStartAndCancelStoresNothing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val power = activity.findViewById<View>(R.id.powerButton)
        saveSettings(activity, "192.0.2.7", "5000", AlertDialog.BUTTON_NEGATIVE)
        assertNull(startedHost(activity))
        power.performClick()
        saveSettings(activity, "192.0.2.7", "5000")
        assertEquals("192.0.2.7:5000", startedHost(activity))
        power.performClick()
        saveSettings(activity, "192.0.2.8", "")
        assertEquals("192.0.2.8", startedHost(activity))
    }

    @Test
    fun powerButtonFollowsNetworkAndUsbPower() {
        val app = RuntimeEnvironment.getApplication()
        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val wifi = ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED)
        cm.setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.powerButton)
        fun broadcast(action: String) {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertFalse(button.isEnabled)
        assertEquals(activity.getString(R.string.no_connection), text(activity, R.id.actionHint))

        cm.setActiveNetworkInfo(wifi)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        cm.setNetworkCapabilities(app.getSystemService(ConnectivityManager::class.java).activeNetwork, caps)
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION)
        assertTrue(button.isEnabled)
        assertEquals(activity.getString(R.string.tap_to_start), text(activity, R.id.actionHint))

        cm.setActiveNetworkInfo(null)
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION)
        assertFalse(button.isEnabled)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        broadcast(Intent.ACTION_POWER_CONNECTED)
        assertTrue(button.isEnabled)
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}

/** Fills the settings dialog and presses [button]. */
fun saveSettings(activity: MainActivity, ip: String, port: String, button: Int = AlertDialog.BUTTON_POSITIVE) {
    activity.findViewById<View>(R.id.settingsButton).performClick()
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.findViewById<EditText>(R.id.dialogIp)!!.setText(ip)
    dialog.findViewById<EditText>(R.id.dialogPort)!!.setText(port)
    dialog.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Taps the power button and returns the intent that it started the service with. */
fun tapToStart(activity: MainActivity): Intent {
    activity.findViewById<View>(R.id.powerButton).performClick()
    return shadowOf(activity).nextStartedService
}

fun startedHost(activity: MainActivity): String? = tapToStart(activity).getStringExtra("host")
