/*
 * Rewrites the Vungle web client class so that its page-finished callback first hands the ad and
 * placement to an interceptor. transform checks the jar's class list, loads the class from the
 * pool, and passes a method-finding lambda and a code-inserting lambda to the inherited
 * injectMethod. Any class that call returns is collected for the caller. If the class is absent, a
 * warning is logged and an empty list is returned.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.NotFoundException

class VungleInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    companion object {
        private const val vungleWebClient = "com.vungle.ads.internal.ui.VungleWebClient"
    }

    override val classesToTransform: Set<String> get() {
        return setOf(vungleWebClient)
    }

    override val network: MediationNetwork get() {
        return MediationNetwork.VUNGLE
    }

    @Throws(NotFoundException::class)
    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val modifiedClasses = mutableListOf<CtClass>()

        // Matching uses contains rather than equality, so an entry that only includes the class
        // name also passes.
        if (allClassesInJar.any { it.contains(vungleWebClient) }) {
            // Picks onPageFinished(WebView, String) from the web client
            val methodRetriever = { ctClass:CtClass ->
                val methodName = "onPageFinished"
                Pair(
                    methodName,
                    ctClass.declaredMethods.find { method ->
                        method.name == methodName &&
                        method.parameterTypes.size == 2 &&
                        method.parameterTypes[0].name == "android.webkit.WebView" &&
                        method.parameterTypes[1].simpleName == "String"
                    }
                )
            }

            // The inserted statement refers to advertisement and placement, which must resolve
            // inside the web client class or insertBefore fails to compile it; the class argument
            // is unused.
            val injectBlock = { ctMethod: CtMethod, _: CtClass ->
                ctMethod.insertBefore(
                    "com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor.INSTANCE.processAd(advertisement, placement);".toJavassist()
                )
            }

            // The jar check does not guarantee the pool can supply the class; if it cannot, get
            // throws the NotFoundException declared on transform.
            val vungleWebClientCtClass = pool.get(vungleWebClient)
            // A null result adds nothing, so the returned list holds at most one class.
            injectMethod(vungleWebClientCtClass, methodRetriever, injectBlock)?.let {
                modifiedClasses.add(it)
            }
        } else {
            logger.invoke(
                "$TAG - Cannot inject - '$vungleWebClient' class is not in the processed jar",
                LogLevel.WARN
            )
        }

        return modifiedClasses
    }
}
