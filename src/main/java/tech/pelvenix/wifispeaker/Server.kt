package tech.pelvenix.wifispeaker

import java.net.InetAddress

/** A computer found on the network, streaming from [port] at [host]. */
data class Server(val host: InetAddress, val port: Int)
