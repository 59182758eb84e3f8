// Stand-in for the FairBid SDK (the maker's, not used here): the members the injected code calls.
package com.fyber.fairbid.adtransparency.interceptors.applovin

import com.fyber.fairbid.adtransparency.interceptors.printCall

object AppLovinInterceptor {
    fun processAd(fullResponse: String?) = printCall("AppLovinInterceptor.processAd", fullResponse)
}
