/*
 * Instruments the Chartboost Rewarded and Interstitial classes so that their show method reports
 * the ad type, app request and ad unit to an interceptor. transform first calls
 * ChartboostClassesIdentifier. It then walks the class and ad-type pairs, skipping with a warning
 * any class not found in the jar. For each remaining class, injectMethod appends a call to its
 * show method. Every class injectMethod returns is collected, so the result holds zero to two
 * classes.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.ChartboostClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

class ChartboostInjector(
    logger: (String, LogLevel) -> Unit
) : Injector(logger) {

    companion object {
        private const val interstitialClass = "com.chartboost.sdk.ads.Interstitial"
        private const val rewardedClass = "com.chartboost.sdk.ads.Rewarded"

        /**
         * Each ad type is Java source text pasted verbatim into the injected call. The list order
         * only sets the order of the returned classes.
         */
        private val listOfClasses = listOf(
            rewardedClass to "com.fyber.fairbid.internal.Constants.AdType.REWARDED",
            interstitialClass to "com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL"
        )
    }

    override val classesToTransform: Set<String>
        get() = setOf(rewardedClass, interstitialClass)

    override val network: MediationNetwork = MediationNetwork.CHARTBOOST

    @Throws(NotFoundException::class)
    override fun transform(pool: ClassPool, allClassesInJar : List<String>): List<CtClass> {
        val processedClasses = mutableListOf<CtClass>()

        // Runs before the loop, whose transformer reads fieldToAccessAdSessionManager,
        // fieldToAccessAppRequest and fieldToAccessAdUnit from ChartboostClassesIdentifier. Its
        // return value is ignored.
        ChartboostClassesIdentifier.identifyClassesInJar(pool, allClassesInJar, logger)

        listOfClasses.forEach {
            val className = it.first
            val adType = it.second

            // Make sure that in the end we will actually process the Chartboost jar
            val containsChartboost = allClassesInJar.any { it.contains(className) }

            // A miss skips only this pair through return@forEach, so pool.get is never called for
            // the missing name and the other class is still tried.
            if (!containsChartboost) {
                logger("$TAG - Cannot inject into class '$className' as it is not in the processed jar", LogLevel.WARN)
                return@forEach
            }

            val expectedCtClass = pool.get(className)
            // The fetcher takes the first declared method named show without checking its
            // signature. With field names s, r and u, apiPath is this.getApi().s.r and adUnitPath
            // is this.getApi().s.r.u. insertAfter runs the interceptor call when show returns
            // normally.
            val method = injectMethod(
                ctClass = expectedCtClass,
                methodFetcher = { ctClass ->
                    val methodWithSignature = ctClass.declaredMethods.firstOrNull { method ->
                        method.name == "show"
                    }

                    "show" to methodWithSignature
                },
                methodTransformer = { ctMethod, _ ->
                    val apiPath = "this.getApi()" + "." + ChartboostClassesIdentifier.fieldToAccessAdSessionManager + "." + ChartboostClassesIdentifier.fieldToAccessAppRequest
                    val adUnitPath = apiPath + "." + ChartboostClassesIdentifier.fieldToAccessAdUnit

                    // Passes the ad type, the app request and its ad unit to the interceptor after show
                    ctMethod.insertAfter(
                        """
                    com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor.INSTANCE.processLoadParamsOnShow(
                    $adType,
                    $apiPath,
                    $adUnitPath);
                    """.trimIndent().toJavassist()
                    )
                }
            )

            // Null results are dropped, so a class whose show method was not injected is absent
            // from the result.
            method?.let {
                processedClasses.add(it)
            }
        }

        return processedClasses
    }
}
