// Stand-in for the FairBid SDK (the maker's, not used here): the members the injected code calls.
package com.fyber.fairbid.adtransparency.interceptors.ironsource

import com.fyber.fairbid.adtransparency.interceptors.printCall

object IronSourceInterceptor {
    fun javascriptMessage(className: String?, methodName: String?, first: Any?, second: Any?) =
        printCall("IronSourceInterceptor.javascriptMessage", className, methodName, first, second)

    fun onPageFinished(className: String?, methodName: String?, webView: Any?, url: Any?) =
        printCall("IronSourceInterceptor.onPageFinished", className, methodName, webView, url)

    fun javascriptInterface(className: String?, methodName: String?, argument: Any?, webView: Any?) =
        printCall("IronSourceInterceptor.javascriptInterface", className, methodName, argument, webView)
}
