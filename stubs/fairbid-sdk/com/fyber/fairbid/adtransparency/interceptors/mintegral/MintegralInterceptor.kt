// Stand-in for the FairBid SDK (the maker's, not used here): the members the injected code calls.
package com.fyber.fairbid.adtransparency.interceptors.mintegral

import com.fyber.fairbid.adtransparency.interceptors.printCall

object MintegralInterceptor {
    fun pushMetadata(activity: Any?) = printCall("MintegralInterceptor.pushMetadata", activity)
}
