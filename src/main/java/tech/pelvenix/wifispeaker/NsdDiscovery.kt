package tech.pelvenix.wifispeaker

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/** Finds the computers on the network through Android's NSD and hands each one resolved on. */
class NsdDiscovery(context: Context) {

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var onFound: (Server) -> Unit = {}
    private var listener: NsdManager.DiscoveryListener? = null

    fun setOnFound(callback: (Server) -> Unit) {
        onFound = callback
    }

    fun start() {
        val l = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) = nsd.resolveService(info, resolver())
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onDiscoveryStarted(serviceType: String) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        listener = l
        nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, l)
    }

    fun stop() {
        listener?.let { nsd.stopServiceDiscovery(it) }
        listener = null
    }

    // A resolve listener serves one resolve only, so each service found gets its own.
    private fun resolver() = object : NsdManager.ResolveListener {
        override fun onServiceResolved(info: NsdServiceInfo) = onFound(Server(info.host, info.port))
        override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {}
    }

    companion object {
        const val SERVICE_TYPE = "_wifispeaker._udp"
    }
}
