/*
 * Keeps, per network, the distinct artifacts seen during resolution, for the transform to look up
 * by network.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import java.util.concurrent.ConcurrentHashMap

/**
 * Records the mediated networks' SDK artifacts that the app depends on. It is filled while Gradle
 * resolves the dependencies and read by the transform's parallel jar streams.
 */
class TpnInfoCollector {

    data class TpnInfo(val group: String, val name: String, val version: String)

    val tpnInfoMap: MutableMap<MediationNetwork, MutableSet<TpnInfo>> = ConcurrentHashMap()

    /**
     * Records group:name:version under the network that TpnMappings gives for group:name; an
     * artifact of no network is ignored.
     */
    fun addTpnInfo(group: String, name: String, version: String) {
        /**
         * Matching is on group:name only; the version is kept as given.
         */
        val network = TpnMappings.packageToTpn.firstOrNull { it.first == "$group:$name" }?.second ?: return
        /**
         * computeIfAbsent creates each set once, and TpnInfo's data-class equality means a
         * repeated artifact is stored once.
         */
        tpnInfoMap.computeIfAbsent(network) { ConcurrentHashMap.newKeySet() }.add(TpnInfo(group, name, version))
    }

    /**
     * Returns a copy; a network that was never seen gives an empty list.
     */
    fun getTpnInfoFor(network: MediationNetwork): List<TpnInfo> = tpnInfoMap[network]?.toList() ?: emptyList()
}
