/*
 * Lists the DNS-SD service types the repository browses, one per scanner profile, and serializes
 * them for the web page; the first entry is also the default for scanners entered by hand.
 */
package com.wflaiedu.homeworkscanner

import org.json.JSONArray
import org.json.JSONObject

/** The kinds of network scanner the pad looks for on the LAN. */
object ScannerProfileCatalog {
    class Profile(val id: String, val name: String, val serviceType: String, val defaultPort: Int)

    val profiles = listOf(
        Profile("escl", "eSCL / AirScan", "_uscan._tcp", 80),
        Profile("ipp", "IPP", "_ipp._tcp", 631),
    )

    fun publicCatalog(): JSONArray = profiles.map {
        JSONObject()
            .put("id", it.id)
            .put("name", it.name)
            .put("service_type", it.serviceType)
            .put("default_port", it.defaultPort)
    }.toJsonArray()
}
