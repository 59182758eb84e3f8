// Stand-in for the FairBid SDK (the maker's, not used here): the members the injected code calls.
package com.fyber.fairbid.adtransparency.interceptors.vungle

import com.fyber.fairbid.adtransparency.interceptors.printCall

object VungleInterceptor {
    fun processAd(advertisement: Any?, placement: Any?) = printCall("VungleInterceptor.processAd", advertisement, placement)
}
