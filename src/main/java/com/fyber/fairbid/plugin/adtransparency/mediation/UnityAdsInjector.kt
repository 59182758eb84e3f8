/*
 * Instruments Unity Ads classes under the com.unity3d.services.core.webview package so that a
 * matching event method forwards its three arguments to UnityAdsInterceptor.captureEvent before
 * its body runs. transform resolves each such class from the pool and passes it to transformOp.
 * transformOp supplies a method selector and an insertion block to the shared injectMethod. A
 * class counts as transformed when injectMethod returns non-null.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod
import javassist.Modifier

class UnityAdsInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {
    override val classesToTransform: Set<String>
        get() = emptySet()

    override val network: MediationNetwork =
        MediationNetwork.UNITYADS

    /**
     * True once transformedClasses holds any entry, so a single injected class is enough.
     */
    override val isNetworkFullyTransformed: Boolean
        get() = transformedClasses.any()

    private fun transformOp(webViewAppClass: CtClass): CtClass? {
        // Matches the first non-abstract declared method with parameters (Enum, Enum, Object[]);
        // when none is found it returns DONT_LOG with a null method.
        val methodRetriever: (CtClass) -> Pair<String, CtMethod?> = { ctClass ->
            val trackEventMethod = ctClass.declaredMethods.firstOrNull {
                it.parameterTypes.size == 3 &&
                        it.parameterTypes[0].name == "java.lang.Enum" &&
                        it.parameterTypes[1].name == "java.lang.Enum" &&
                        it.parameterTypes[2].name == "java.lang.Object[]" &&
                        !Modifier.isAbstract(it.modifiers)
            }
            if (trackEventMethod != null) {
                trackEventMethod.name to trackEventMethod
            } else {
                DONT_LOG to null
            }
        }

        // Inserts the forwarding call at the start of the method, passing it the three original
        // arguments.
        val injectBlock: (CtMethod, CtClass) -> Unit = { it, _ ->
            it.insertBefore(
                """{
   com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor.INSTANCE.captureEvent(@1, @2, @3);
}""".trimIndent().toJavassist()
            )
        }

        return injectMethod(webViewAppClass, methodRetriever, injectBlock)
    }

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val transformedCachedClasses = mutableListOf<CtClass>()

        // Keeps only entries in the webview package and strips the ".class" suffix, turning
        // "com.unity3d.services.core.webview.X.class" into "com.unity3d.services.core.webview.X".
        val classNames =
            allClassesInJar.filter { it.startsWith("com.unity3d.services.core.webview") }.map { it.substringBefore(".class") }

        classNames.forEach {
            // Names the pool cannot resolve are skipped without error.
            pool.getOrNull(it)?.let { ctClass ->
                if (transformOp(ctClass) != null) {
                    transformedCachedClasses += ctClass
                }
            }
        }

        // Only warns; an empty list is still returned normally.
        if (!isNetworkFullyTransformed) {
            logger("UnityAdsInjector - There are no transformed classes", LogLevel.WARN)
        }

        return transformedCachedClasses
    }
}
