// Stand-in for the FairBid SDK (the maker's, not used here): the members the injected code calls.
package com.fyber.fairbid.adtransparency.interceptors.pangle

import com.fyber.fairbid.adtransparency.interceptors.printCall

object PangleInterceptor {
    fun capture(codeId: String?, adType: String?, json: String?) = printCall("PangleInterceptor.capture", codeId, adType, json)
}
