/*
 * Instruments ironSource controller classes with Javassist so that JavaScript messages, page-load
 * completion and interstitial show callbacks are reported to IronSourceInterceptor. transform
 * scans every class under the com.ironsource.sdk.controller package. A class implementing
 * DownloadListener is treated as a web controller and handed to
 * transformWebControllerRelatedClasses, while any other class has its messageHandler methods
 * hooked. The web-controller path first queues deferred injection blocks for its nested classes
 * and runs them only when enough hooks and a WebView field are found. The size of the collected
 * set decides fullyTransformed, which isNetworkFullyTransformed exposes.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import java.util.concurrent.atomic.AtomicBoolean
import javassist.ClassPool
import javassist.CtClass

internal class IronSourceInjector(logger: (String, LogLevel) -> Unit) :
    Injector(logger = logger) {
    /**
     * Set at the end of each transform run, and stays false unless that run collects exactly four
     * classes.
     */
    private val fullyTransformed = AtomicBoolean(false)

    override val classesToTransform = emptySet<String>() // dynamically transform classes in this network injector.

    override val network = MediationNetwork.IRONSOURCE

    override val isNetworkFullyTransformed: Boolean get() = fullyTransformed.get()

    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        // A set, so a class reached through both paths is returned only once.
        val returnList = mutableSetOf<CtClass>()

        val DOWNLOAD_LISTENER = pool.getCtClass("android.webkit.DownloadListener")
        // Each name is cut at its .class suffix before lookup, so
        // com.ironsource.sdk.controller.X.class becomes com.ironsource.sdk.controller.X.
        allClassesInJar.filter { it.startsWith("com.ironsource.sdk.controller") }
            .map { it.substringBefore(".class") }
            .forEach { className ->
                val clazz = pool.get(className)
                kotlin.run {
                    // Do not transform clazz when it was transformed before.
                    if (returnList.contains(clazz)) return@run
                    // A web controller is returned together with its transformed nested classes.
                    // When the loop later reaches those nested names, the contains check above
                    // skips them.
                    if (clazz.interfaces.contains(DOWNLOAD_LISTENER)) {
                        returnList += transformWebControllerRelatedClasses(clazz, pool)
                    } else {
                        // transform all javascript bridge: interceptor classes in this controller package:
                        transformMessageHandler(clazz)?.let {
                            returnList += it
                        }
                    }
                }
            }
        // Full transformation requires exactly four distinct classes; fewer or more both leave the
        // flag false and trigger the warning below.
        fullyTransformed.set(returnList.size == 4)
        if (!isNetworkFullyTransformed) {
            logger("$TAG - Not all classes were transformed", LogLevel.WARN)
        }
        return returnList.toList()
    }

    private fun transformMessageHandler(ctClass: CtClass): CtClass? {
        // When the class declares no messageHandler, takeIf yields null and the function returns
        // null, so the class is not collected. When every such method was already visited, the
        // class is still returned unchanged.
        ctClass.declaredMethods.filter { it.name == "messageHandler" }.takeIf { it.isNotEmpty() }?.forEach { messageHandlerMethod ->
            if (messageHandlerMethod.wasAlreadyVisited().not()) {
                // The call runs at the start of each messageHandler, passing the class name, the
                // method name and the arguments written as @1 and @2.
                messageHandlerMethod.insertBefore(
                    """
                    {
                        com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptMessage("${ctClass.name}", "${messageHandlerMethod.name}", @1, @2);
                    }
                    """.trimIndent().toJavassist()
                )
                // Marking after insertion lets a later run skip this method through
                // wasAlreadyVisited instead of injecting twice.
                messageHandlerMethod.markSnooped()
            }
        } ?: return null

        return ctClass
    }

    /**
     * Only invokes the block, which lets the queued lambdas below return a CtClass from a
     * multi-statement body.
     */
    private fun transformOp(transform: () -> CtClass): CtClass = transform()

    private fun transformWebControllerRelatedClasses(tentativeWebController: CtClass, pool: ClassPool): Set<CtClass> {
        val transformedClasses = mutableSetOf<CtClass>() // transformed classes related to ironSource's ad creative
        val WEB_VIEW_CLIENT_SUPERCLASS = pool.getCtClass("android.webkit.WebViewClient")
        // Injections are queued rather than run, so no nested class changes unless the check near
        // the end passes.
        val transformBlocks = mutableListOf<() -> CtClass?>()
        val WEB_VIEW = pool.getCtClass("android.webkit.WebView")
        // The first declared field whose type is WebView or a subclass. Its name is used both in
        // the bridge call text and in the constructor hook.
        val WEB_VIEW_FIELD = tentativeWebController.declaredFields.firstOrNull {
            it.type.subclassOf(WEB_VIEW)
        }

        tentativeWebController.nestedClasses.forEach { tentativeNestedClass ->
            if (tentativeNestedClass.subclassOf(WEB_VIEW_CLIENT_SUPERCLASS)) {
                // Only the first onPageFinished is hooked, even if the method is overloaded.
                tentativeNestedClass.declaredMethods
                    .firstOrNull { it.name == "onPageFinished" } // take only one onPageFinished
                    ?.let { onPageFinishedMethod ->
                        transformBlocks += {
                            transformOp {
                                if (onPageFinishedMethod.wasAlreadyVisited().not()) {
                                    onPageFinishedMethod.insertBefore(
                                        """
                                        {
                                            com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.onPageFinished("${tentativeNestedClass.name}", "${onPageFinishedMethod.name}", @1, @2);
                                        }
                                        """.trimIndent().toJavassist()
                                    )
                                    onPageFinishedMethod.markSnooped()
                                } else {
                                    logger(
                                        "$TAG - the ${onPageFinishedMethod.name} was already injected",
                                        LogLevel.INFO
                                    )
                                }
                                tentativeNestedClass
                            }
                        }
                    }
            } else {
                // it can be a javascript bridge:
                val javascriptBridgeCallbacks = tentativeNestedClass.declaredMethods.filter {
                    // Every overload with this name gets its own queued block.
                    it.name == "onShowInterstitialSuccess"
                }

                javascriptBridgeCallbacks.forEach { javascriptBridgeCallback ->
                    transformBlocks += {
                        transformOp {
                            if (javascriptBridgeCallback.wasAlreadyVisited().not()) {
                                // Finds the nested class's field of the controller's type, so the
                                // injected call can reach the controller's WebView field through
                                // it.
                                val webControllerField = tentativeNestedClass.fields.firstOrNull {
                                    it.type == tentativeWebController
                                }
                                javascriptBridgeCallback.insertBefore(
                                    """
                                    {
                                        com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor.INSTANCE.javascriptInterface("${tentativeNestedClass.name}", "${javascriptBridgeCallback.name}", @1, ${webControllerField?.name}.${WEB_VIEW_FIELD?.name});
                                    }
                                    """.trimIndent().toJavassist()
                                )
                                javascriptBridgeCallback.markSnooped()
                            } else {
                                logger(
                                    "$TAG - the ${javascriptBridgeCallback.name} was already injected",
                                    LogLevel.INFO
                                )
                            }
                            tentativeNestedClass
                        }
                    }
                }
            }
        }

        // Example: one WebViewClient with onPageFinished plus one onShowInterstitialSuccess gives
        // two blocks and passes. With a single block, or with no WebView field, an empty set is
        // returned and nothing is modified.
        if (transformBlocks.size >= 2 && WEB_VIEW_FIELD != null) {
            tentativeWebController.declaredConstructors.forEach { controllerConstructor ->
                if (controllerConstructor.wasAlreadyVisited().not()) {
                    // Added at the end of each unvisited constructor, it registers a LoadListener
                    // on the WebView field under the JavaScript name FairBidBridge.
                    controllerConstructor.insertAfter(
                        """
                        {
                            this.${WEB_VIEW_FIELD.name}.addJavascriptInterface(new com.fyber.fairbid.adtransparency.interceptors.Interceptor.LoadListener(), "FairBidBridge");
                        }
                        """.trimIndent().toJavassist()
                    )
                    controllerConstructor.markSnooped()
                }
            }
            // The controller counts as transformed even when every constructor was already
            // visited.
            transformedClasses += tentativeWebController
            transformBlocks.forEach {
                // Blocks run here in queue order. Each returns its nested class, and the set
                // collapses repeats when one class had several hooks.
                it()?.let { transformedClasses += it }
            }
        }
        return transformedClasses
    }
}
