// Stand-in for the FairBid SDK (the maker's, not used here): the members the injected code calls.
package com.fyber.fairbid.adtransparency.interceptors.chartboost

import com.fyber.fairbid.adtransparency.interceptors.printCall
import com.fyber.fairbid.internal.Constants

object ChartboostInterceptor {
    fun processLoadParamsOnShow(adType: Constants.AdType?, appRequest: Any?, adUnit: Any?) =
        printCall("ChartboostInterceptor.processLoadParamsOnShow", adType, appRequest, adUnit)
}
