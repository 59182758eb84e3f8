// Stand-in for the FairBid SDK (the maker's, not used here): the members the injected code calls.
package com.fyber.fairbid.adtransparency.interceptors.unityads

import com.fyber.fairbid.adtransparency.interceptors.printCall

object UnityAdsInterceptor {
    fun captureEvent(category: Enum<*>?, event: Enum<*>?, parameters: Array<Any?>?) =
        printCall("UnityAdsInterceptor.captureEvent", category, event, parameters)
}
