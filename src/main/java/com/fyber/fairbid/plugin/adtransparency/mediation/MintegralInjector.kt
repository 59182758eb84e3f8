/*
 * Hooks Mintegral's rewarded-video activity so that MintegralInterceptor.pushMetadata receives the
 * activity at the end of its onCreate. transform checks the jar listing for the class and passes a
 * method fetcher and a method transformer to injectMethod. It returns a list holding the class
 * only when injectMethod yields one, and an empty list otherwise.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass

internal class MintegralInjector(logger: (String, LogLevel) -> Unit) : Injector(logger = logger) {

    companion object {
        private const val mbRewardedVideoActivity = "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
        private const val PUSH_METADATA_CALL = "com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor.INSTANCE.pushMetadata(this);"
    }

    override val classesToTransform: Set<String> = setOf(mbRewardedVideoActivity)

    override val network = MediationNetwork.MINTEGRAL

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> = buildList {
        // A substring match, so a listing entry carrying a .class suffix still counts.
        if (allClassesInJar.any { it.contains(mbRewardedVideoActivity) }) {
            try {
                val clazz = pool.get(mbRewardedVideoActivity)
                injectMethod(
                    clazz,
                    methodFetcher = { ctClass ->
                        val methodName = "onCreate"
                        val method = ctClass.getDeclaredMethods(methodName).firstOrNull()
                        Pair(methodName, method)
                    },
                    methodTransformer = { onCreateMethod, _ ->
                        onCreateMethod.insertAfter(PUSH_METADATA_CALL)
                        logger("$TAG - Successfully injected pushMetadata() into $mbRewardedVideoActivity.onCreate()", LogLevel.INFO)
                    }
                )?.let { add(it) }
            } catch (e: Exception) {
                // Any exception, such as the class missing from the pool or inserted source that
                // fails to compile, is logged as a warning and the list comes back empty.
                logger("$TAG - Failed to inject into $mbRewardedVideoActivity.onCreate(): ${e.message}", LogLevel.WARN)
            }
        } else {
            logger("$TAG - Cannot inject - '$mbRewardedVideoActivity' not found in jar", LogLevel.WARN)
        }
    }
}
