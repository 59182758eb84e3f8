/*
 * Tells which network a resolved artifact belongs to, keyed by group and name without the version.
 */
package com.fyber.fairbid.plugin

/**
 * The Maven "group:name" of each mediated network's SDK artifacts, as they are published.
 */
object TpnMappings {
    /**
     * A list, so one network can appear under several artifacts, as the five
     * com.mbridge.msdk.oversea entries do. Lookups take the first pair whose key equals group:name
     * exactly.
     */
    val packageToTpn: List<Pair<String, MediationNetwork>> = listOf(
        "com.applovin:applovin-sdk" to MediationNetwork.APPLOVIN,
        "com.chartboost:chartboost-sdk" to MediationNetwork.CHARTBOOST,
        "com.ironsource.sdk:mediationsdk" to MediationNetwork.IRONSOURCE,
        "com.mbridge.msdk.oversea:reward" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:newinterstitial" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:mbbid" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:mbbanner" to MediationNetwork.MINTEGRAL,
        "com.mbridge.msdk.oversea:mbnative" to MediationNetwork.MINTEGRAL,
        "com.unity3d.ads:unity-ads" to MediationNetwork.UNITYADS,
        "com.vungle:vungle-ads" to MediationNetwork.VUNGLE,
        "com.pangle.global:ads-sdk" to MediationNetwork.PANGLE,
    )
}
