/*
 * Thrown by the transform when an injection problem must fail the build.
 */
package com.fyber.fairbid.plugin.adtransparency.exceptions

class InjectionException(message: String, cause: Throwable? = null) : Exception(message, cause)
