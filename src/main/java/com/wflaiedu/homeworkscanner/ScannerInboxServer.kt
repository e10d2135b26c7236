/*
 * Runs a minimal FTP server on fixed port 2121 that takes uploads in passive mode and hands each
 * file to PageStore. start opens the listening socket once, and a background thread accepts
 * control connections, each served on its own thread. stop closes that socket, which ends the
 * accept loop. A session answers a small command set, opens a one-shot data socket on PASV or
 * EPSV, and STOR reads that socket to its end before storing the bytes as a page.
 */
package com.wflaiedu.homeworkscanner

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/** The pad's "scan to FTP" inbox (passive mode): what a scanner stores becomes a page. */
class ScannerInboxServer(context: Context, private val pageStore: PageStore) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Non-null exactly while listening; start and stop use it as the on/off state.
     */
    private var server: ServerSocket? = null

    fun start(): JSONObject {
        if (server == null) {
            val socket = ServerSocket(PORT).also { server = it }
            thread(name = "scanner-inbox") {
                // After stop closes the socket, accept throws. runCatching turns that into null,
                // and ?: break ends the thread.
                while (true) runCatching { socket.accept() }.getOrNull()?.let { thread { session(it) } } ?: break
            }
        }
        return status()
    }

    fun stop(): JSONObject {
        server?.close()
        server = null
        return status()
    }

    fun status(): JSONObject = JSONObject()
        .put("running", server != null)
        .put("protocol", "FTP")
        .put("host", lanAddress() ?: JSONObject.NULL)
        .put("port", PORT)

    fun close() {
        stop()
    }

    /** The pad's IPv4 address on the LAN, which the admin types into the scanner. */
    private fun lanAddress(): String? = connectivity.getLinkProperties(connectivity.activeNetwork)
        ?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        ?.hostAddress

    /**
     * use closes the control socket however the loop ends, including on an I/O error.
     */
    private fun session(control: Socket) = control.use {
        val reader = control.getInputStream().bufferedReader()
        val writer = control.getOutputStream().bufferedWriter()
        fun reply(line: String) = writer.run { write("$line\r\n"); flush() }
        var passive: ServerSocket? = null
        reply("220 Scanner inbox ready")
        try {
            while (true) {
                val line = reader.readLine() ?: break
                // Holds everything after the first space, or an empty string when there is none;
                // STOR takes the file name from it.
                val argument = line.substringAfter(' ', "")
                when (line.substringBefore(' ').uppercase()) {
                    // A drop box on the school LAN: any login is accepted.
                    "USER" -> reply("331 Password required")
                    "PASS" -> reply("230 Logged in")
                    "SYST" -> reply("215 UNIX Type: L8")
                    "TYPE", "MODE", "STRU", "NOOP" -> reply("200 OK")
                    "PWD" -> reply("257 \"/\"")
                    "CWD" -> reply("250 OK")
                    "PASV", "EPSV" -> {
                        passive?.close()
                        // Port 0 lets the system pick a free port. Binding to the control
                        // connection's local address puts the data socket on an address the client
                        // already reaches.
                        val port = ServerSocket(0, 1, control.localAddress).also { passive = it }.localPort
                        // PASV gives the host as comma-separated octets and the port as two bytes.
                        // Port 50000 is sent as 195,80, since 195*256+80 = 50000.
                        val host = control.localAddress.hostAddress.replace('.', ',')
                        reply(
                            if (line.uppercase().startsWith("EPSV")) "229 Entering Extended Passive Mode (|||$port|)"
                            else "227 Entering Passive Mode ($host,${port / 256},${port % 256})",
                        )
                    }
                    "STOR" -> {
                        // STOR without a prior PASV or EPSV gets 425, and the loop moves on to the
                        // next command.
                        val data = passive ?: run { reply("425 Use PASV or EPSV first"); continue }
                        // Cleared first, so each passive socket serves exactly one transfer and is
                        // closed by use below rather than in finally.
                        passive = null
                        reply("150 Ready to receive")
                        // Reads until the client closes the data connection, which is how the
                        // upload's end is marked; the whole file is held in memory.
                        val bytes = data.use { it.accept().use { socket -> socket.getInputStream().readBytes() } }
                        // Only the last path segment is kept as the name, and the client's IP is
                        // recorded as the sender. A rejected file gets 550 with PageStore's
                        // message.
                        runCatching { pageStore.store(bytes, argument.substringAfterLast('/'), control.inetAddress.hostAddress) }
                            .onSuccess { reply("226 Stored") }
                            .onFailure { reply("550 ${it.message}") }
                    }
                    "QUIT" -> {
                        reply("221 Goodbye")
                        break
                    }
                    else -> reply("502 Command not implemented")
                }
            }
        } finally {
            // Closes a passive socket that was opened but never used, for example when the client
            // quits right after PASV.
            passive?.close()
        }
    }

    private companion object {
        const val PORT = 2121
    }
}
