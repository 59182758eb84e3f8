// Stand-in for the FairBid SDK (the maker's, not used here): only the members that the injected
// code calls. Each prints its name and arguments.
package com.fyber.fairbid.internal

object Logger {
    @JvmStatic
    fun isEnabled(): Boolean = true

    @JvmStatic
    fun trace(message: String?, throwable: Throwable?) = println("Logger.trace($message, $throwable)")
}

object Constants {
    enum class AdType { INTERSTITIAL, REWARDED }
}
