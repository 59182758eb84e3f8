// Stand-in for the FairBid SDK's interceptors (the maker's, not used here): only the members that
// the injected code calls. Each prints its name and arguments, so a fired hook shows.
package com.fyber.fairbid.adtransparency.interceptors

object Interceptor {
    class LoadListener {
        init {
            println("Interceptor.LoadListener()")
        }
    }
}

internal fun printCall(call: String, vararg arguments: Any?) =
    println("$call(${arguments.joinToString { if (it is Array<*>) it.contentToString() else it.toString() }})")
