/*
 * Finds network scanners with Android's NSD (DNS-SD) and saves the confirmed ones as a JSON array
 * in SharedPreferences. discover starts one browse per catalog profile and resolves every service
 * found. After a fixed window it stops all browses, reports the results and keeps them as
 * lastDiscovery. connect then picks from that list or takes a typed host, checks that the port
 * accepts TCP, and adds or updates the saved entry. close cancels a pending window and stops any
 * browse still running.
 */
package com.wflaiedu.homeworkscanner

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Finds scanners over DNS-SD and keeps the saved ones across restarts. */
class ScannerRepository(context: Context) {
    /** A scanner found by the last discovery (id is its discovery_id) or a saved one. */
    class Scanner(val id: String, val name: String, val host: String, val port: Int, val profile: String, private val idKey: String = "id") {
        /**
         * Scanners from discovery write their id as discovery_id, saved ones as id, so the two id
         * kinds stay apart in the JSON.
         */
        fun toJson(): JSONObject = JSONObject().put(idKey, id).put("name", name).put("host", host).put("port", port).put("profile", profile)
    }

    private val nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val preferences = context.getSharedPreferences("scanner_connections", Context.MODE_PRIVATE)
    /**
     * Discovery's deadline is posted here, so the discover callback runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Browses still active, kept so close can stop them; it is reached both from discover's caller
     * and from the main-thread timer.
     */
    private val running = Collections.synchronizedSet(mutableSetOf<NsdManager.DiscoveryListener>())
    /**
     * Written by the main-thread timer and read by whichever thread calls connect.
     */
    @Volatile private var lastDiscovery = emptyList<Scanner>()

    /** Browses each profile's service type for a short window, then hands on what was resolved. */
    @Suppress("DEPRECATION")
    fun discover(callback: (Result<List<Scanner>>) -> Unit) {
        // Resolve callbacks add to this list while the timer copies it, possibly on different
        // threads.
        val found = Collections.synchronizedList(mutableListOf<Scanner>())
        // Any profile whose browse fails to start turns the whole result into a failure, even if
        // another profile found scanners; the last such error code is the one reported.
        var failure: Throwable? = null
        val listeners = ScannerProfileCatalog.profiles.map { profile ->
            object : NsdManager.DiscoveryListener {
                override fun onServiceFound(service: NsdServiceInfo) = nsd.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(info: NsdServiceInfo) {
                        // A resolved service without an address is dropped.
                        val host = info.host?.hostAddress ?: return
                        // Each find gets a fresh random id, so ids from an earlier discovery never
                        // match after a new one, and a service found twice appears twice.
                        found += Scanner(UUID.randomUUID().toString(), info.serviceName, host, info.port, profile.id, "discovery_id")
                    }

                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
                })

                override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                    failure = IllegalStateException("无法在局域网中搜索扫描仪（$errorCode）")
                }

                override fun onDiscoveryStarted(serviceType: String) = Unit
                override fun onServiceLost(service: NsdServiceInfo) = Unit
                override fun onDiscoveryStopped(serviceType: String) = Unit
                override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            }.also {
                running += it
                // Registered before starting, so close can stop it even before the window ends.
                nsd.discoverServices(profile.serviceType, NsdManager.PROTOCOL_DNS_SD, it)
            }
        }
        // After 4 s every browse is stopped and the result is fixed; anything resolved later is
        // lost.
        mainHandler.postDelayed({
            listeners.forEach(::stopDiscovery)
            lastDiscovery = found.toList()
            callback(failure?.let { Result.failure(it) } ?: Result.success(lastDiscovery))
        }, DISCOVERY_WINDOW_MS)
    }

    fun connections(): List<Scanner> {
        // With nothing saved yet, this gives an empty list.
        val array = JSONArray(preferences.getString(CONNECTIONS, "[]"))
        return (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Scanner(item.getString("id"), item.getString("name"), item.getString("host"), item.getInt("port"), item.getString("profile"))
        }
    }

    /** Saves a scanner of the last discovery, else at host and port, once its port answers. */
    fun connect(discoveryId: String?, host: String?, port: Int?, requestedName: String?): Scanner {
        // A discovery_id missing from the last results throws at once, before any network check.
        val found = discoveryId?.let { id ->
            requireNotNull(lastDiscovery.firstOrNull { it.id == id }) { "找不到该扫描仪，请重新搜索" }
        }
        // Without a discovery, the first profile's default port is tried.
        val manual = ScannerProfileCatalog.profiles.first()
        // A discovered scanner's host wins over a typed one; without a discovery, a host is
        // required.
        val address = found?.host ?: requireNotNull(host) { "请填写扫描仪地址" }
        // The port falls back from the discovered one, to the given one, to 80, the eSCL default.
        val target = found?.port ?: port ?: manual.defaultPort
        // Throws, for example on a refusal or after a 3 s timeout, before anything is saved, so an
        // unreachable scanner is never stored.
        Socket().use { it.connect(InetSocketAddress(address, target), CONNECT_TIMEOUT_MS) }
        val saved = connections()
        // A saved entry at the same host and port is replaced but keeps its id, so connecting to
        // the same address twice gives the same id.
        val previous = saved.firstOrNull { it.host == address && it.port == target }
        // The name comes from the request first, then the discovered service name, then the
        // address.
        val name = requestedName ?: found?.name ?: address
        val scanner = Scanner(previous?.id ?: UUID.randomUUID().toString(), name, address, target, found?.profile ?: manual.id)
        // previous is compared by identity because it is an element of this same list; the updated
        // entry moves to the end.
        val kept = saved.filter { it !== previous } + scanner
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following connections() already sees the entry.
        preferences.edit().putString(CONNECTIONS, kept.map { it.toJson() }.toJsonArray().toString()).apply()
        return scanner
    }

    fun findConnection(id: String): Scanner =
        requireNotNull(connections().firstOrNull { it.id == id }) { "扫描仪连接不存在" }

    fun close() {
        // Drops the pending discovery timer, so no callback arrives after close.
        mainHandler.removeCallbacksAndMessages(null)
        running.toList().forEach(::stopDiscovery)
    }

    private fun stopDiscovery(listener: NsdManager.DiscoveryListener) {
        running.remove(listener)
        // Stopping a listener the system does not hold, such as one whose start failed, throws;
        // runCatching ignores that.
        runCatching { nsd.stopServiceDiscovery(listener) }
    }

    private companion object {
        const val CONNECTIONS = "connections"
        const val DISCOVERY_WINDOW_MS = 4_000L
        const val CONNECT_TIMEOUT_MS = 3_000
    }
}
