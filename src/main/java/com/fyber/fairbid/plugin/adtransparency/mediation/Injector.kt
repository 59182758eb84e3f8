/*
 * Shared base of the per-network injectors, where injectMethod is the one place a hook is applied.
 * It finds the method, injects unless the method is already marked, and records the class in
 * transformedClasses. That set is concurrent because parallel jar streams share one injector.
 * isNetworkFullyTransformed then compares the set with classesToTransform.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import java.util.concurrent.ConcurrentHashMap
import javassist.ClassPool
import javassist.CtClass
import javassist.CtMethod

/**
 * Base of the network injectors. One instance serves all the jars of its network, which the
 * transform processes in parallel.
 */
abstract class Injector(protected val logger: (String, LogLevel) -> Unit) {

    /**
     * Names of the classes that must all be transformed for the network to count as fully
     * transformed, unless the injector overrides [isNetworkFullyTransformed].
     */
    abstract val classesToTransform: Set<String>

    abstract val network: MediationNetwork

    abstract fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass>

    @Suppress("PropertyName")
    val TAG: String = javaClass.simpleName

    /**
     * Names of the classes this injector changed, or found already changed.
     */
    val transformedClasses: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * The set is empty before any jar is processed, so this is false at that point unless
     * classesToTransform is empty.
     */
    open val isNetworkFullyTransformed: Boolean
        get() = transformedClasses.containsAll(classesToTransform)

    /**
     * True when the network's SDK is published as more than one Maven artifact.
     */
    val hasMultipleMavenEntries: Boolean
        get() = TpnMappings.packageToTpn.count { it.second == network } > 1

    /**
     * Versions of the network's artifacts that the app uses.
     */
    val versions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Injects into the method that [methodFetcher] picks from [ctClass], with [methodTransformer],
     * and marks it so that it is never injected twice. Returns the class, or null when no method was
     * found; the fetcher names the method "dontlog" when a miss is not worth a warning.
     */
    fun injectMethod(
        ctClass: CtClass,
        methodFetcher: (CtClass) -> Pair<String, CtMethod?>,
        methodTransformer: (CtMethod, CtClass) -> Unit
    ): CtClass? {
        // The fetcher returns the name even on a miss, so the warning can name the method.
        val (methodName, method) = methodFetcher(ctClass)
        if (method == null) {
            if (methodName != DONT_LOG) {
                logger("$TAG - Cannot inject - method '$methodName' not found in '${ctClass.name}'", LogLevel.WARN)
            }
            return null
        }
        // A method marked by an earlier build still records its class, so a jar transformed twice
        // counts as transformed without a second injection.
        if (method.wasAlreadyVisited()) {
            logger("$TAG - '${ctClass.name}.$methodName' already injected", LogLevel.INFO)
        } else {
            methodTransformer(method, ctClass)
            // The method is marked only after the transformer returns, so a transformer that
            // throws leaves the method unmarked and the class unrecorded.
            method.markSnooped()
            logger("$TAG - Injected into '${ctClass.name}.$methodName'", LogLevel.INFO)
        }
        // Reached on both branches above; a missing method never adds its class.
        transformedClasses.add(ctClass.name)
        return ctClass
    }

    protected companion object {
        const val DONT_LOG = "dontlog"
    }
}
