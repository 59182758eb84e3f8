/*
 * Instruments the AppLovin SDK so that one notifier method passes each ad's raw response to an
 * interceptor. transform asks AppLovinClassesIdentifier for the notifier class and confirms that
 * its name occurs in the jar. It then has injectMethod prepend code to that class's two-argument
 * method a. A returned class is collected and sets isNetworkFullyTransformed.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.AppLovinClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

class AppLovinInjector(
    logger: (String, LogLevel) -> Unit
) : Injector(logger) {

    /**
     * Starts false and is set to true only in transform, once injectMethod yields a class; nothing
     * here sets it back.
     */
    override var isNetworkFullyTransformed: Boolean = false
        private set

    /**
     * Empty, because the target class name comes from AppLovinClassesIdentifier inside transform.
     */
    override val classesToTransform: Set<String>
        get() = emptySet()

    override val network: MediationNetwork = MediationNetwork.APPLOVIN

    @Throws(NotFoundException::class)
    override fun transform(pool: ClassPool, allClassesInJar : List<String>): List<CtClass> {
        val processedClasses = mutableListOf<CtClass>()

        val adEventNotifierClass =
            AppLovinClassesIdentifier.identifyAdEventNotifierClassInJar(pool, allClassesInJar, logger)

        // Make sure that in the end we will actually process the AppLovin jar
        val containsAppLovin = allClassesInJar.any { className ->
            className.contains(adEventNotifierClass)
        }

        // This is a substring match over every class name. With no match, an empty list comes back
        // before pool.get could throw NotFoundException.
        if (!containsAppLovin) {
            return processedClasses
        }

        val adEventNotifierCtClass = pool.get(adEventNotifierClass)

        // The fetcher accepts only a method named a whose parameters are exactly
        // AppLovinAdDisplayListener and AppLovinAd, so other overloads are ignored. The prepended
        // code runs before the original body and reads getRawFullResponse only when the ad is an
        // AppLovinAdImpl.
        val method = injectMethod(
            ctClass = adEventNotifierCtClass,
            methodFetcher = { ctClass ->
                val methodWithSignature = ctClass.declaredMethods.firstOrNull { method ->
                    method.name == "a" &&
                            method.parameterTypes.size == 2 &&
                            method.parameterTypes[0].name == "com.applovin.sdk.AppLovinAdDisplayListener" &&
                            method.parameterTypes[1].name == "com.applovin.sdk.AppLovinAd"
                }

                "a" to methodWithSignature

            },
            methodTransformer = { ctMethod, _ ->
                // "@2" refers to the second method parameter (the ad) once converted by toJavassist
                ctMethod.insertBefore(
                    """if (@2 instanceof com.applovin.impl.sdk.ad.AppLovinAdImpl) {
       com.applovin.impl.sdk.ad.AppLovinAdImpl castAd = (com.applovin.impl.sdk.ad.AppLovinAdImpl) @2;
       java.lang.String fullResponse = castAd.getRawFullResponse();
       com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor.INSTANCE.processAd(fullResponse);
   }""".toJavassist()
                )
            }
        )

        // A null result leaves the list empty and the flag false.
        method?.let {
            processedClasses.add(it)
            isNetworkFullyTransformed = true
        }

        return processedClasses
    }
}
