/*
 * Lists the networks the plugin handles, each with its display name and a lower-case key.
 */
package com.fyber.fairbid.plugin

/**
 * The mediated networks whose SDKs get the ad transparency hook. [tpnName] is the name users write in
 * failIfInjectionProblemWithNetwork; [canonicalName] is the same name in lower case, and also the
 * name of the network's fields in InjectionStatus.
 */
enum class MediationNetwork(val tpnName: String) {
    APPLOVIN("AppLovin"),
    CHARTBOOST("Chartboost"),
    IRONSOURCE("IronSource"),
    MINTEGRAL("Mintegral"),
    UNITYADS("UnityAds"),
    VUNGLE("Vungle"),
    PANGLE("Pangle");

    /**
     * lowercase() ignores the locale, so a name such as "AbC" gives "abc" on every machine.
     */
    val canonicalName: String = tpnName.lowercase()
}
