/*
 * Scans a jar's class list with Javassist to find the Pangle SDK's interstitial and rewarded ad
 * wrapper classes, and records the class and member names that later code reads from this
 * singleton's properties. identifyClassesInJar is the only public entry point. It loads the
 * candidate classes, matches the wrappers by method signature, and finds in each wrapper a private
 * field whose type looks like an AdInfo holder. From there it reaches a creative class and finds
 * that class's AdSlot and JSON getters. The properties stay null until identifyClassesInJar runs,
 * and each call overwrites them, so readers must call it first.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.Modifier

/**
 * Class identification singleton.
 */
object PangleClassesIdentifier {

    /**
     * Wraps the first candidate class that passes isInterstitial. It is null when no candidate
     * matches, and it is reassigned on every identifyClassesInJar call.
     */
    var interstitialAdPangleDataClass: InterstitialAdPangleDataClass? = null
        private set

    var rewardedAdPangleDataClass: RewardedAdPangleDataClass? = null
        private set

    /* ----------------------------------------------------------------------------------------------- */
    /* Field and getter names                                                                          */
    /* ----------------------------------------------------------------------------------------------- */

    var interstitialAdInfoFieldName: String? = null
        private set

    /**
     * Name of the private AdInfo field inside the rewarded wrapper. It is filled whether or not
     * the interstitial binding succeeded, either by the fallback chain or by the separate bindFrom
     * call after it, and it stays null when no private field type is accepted.
     */
    var rewardedAdInfoFieldName: String? = null
        private set

    /**
     * Name of the no-arg AdSlot getter on the creative class. It is null when no creative class
     * was found or the creative class declares no such method.
     */
    var creativeAdSlotGetterName: String? = null
        private set

    /**
     * Also null when no creative class was found, but unlike the AdSlot getter it may name an
     * inherited method, because findJsonGetterOnCreative falls back to all methods.
     */
    var creativeJsonGetterName: String? = null
        private set

    /* ----------------------------------------------------------------------------------------------- */
    /* Data classes                                                                                    */
    /* ----------------------------------------------------------------------------------------------- */

    var adInfoPangleDataClass: AdInfoPangleDataClass? = null
        private set

    /**
     * Matched wrapper classes kept between the matching loop and the binding steps. They are reset
     * at the start of every identifyClassesInJar call.
     */
    private var interstitialAd: CtClass? = null
    private var rewardedAd: CtClass? = null

    /* ----------------------------------------------------------------------------------------------- */
    /* internal                                                                                        */
    /* ----------------------------------------------------------------------------------------------- */

    private data class AdInfo(
        val infoCt: CtClass,
        val creativeGetterName: String?,
        val creativeCt: CtClass?,
        val listGetterName: String?,
        val jsonGetterName: String?
    )

    /**
     * The simple-name test also accepts a class named JSONObject from any package, not only
     * org.json.
     */
    private fun isJsonGetter(method: CtMethod): Boolean {
        if (method.parameterTypes.isNotEmpty()) return false
        val ret = method.returnType
        return ret.name == "org.json.JSONObject" || ret.simpleName == "JSONObject"
    }

    /**
     * Detects whether [candidate] is an AdInfo-like class by looking for
     * a no-arg, non-primitive method returning a class from `com.bytedance.sdk.openadsdk.core.model.`
     * or a no-arg method returning `java.util.List` / `java.util.ArrayList`.
     * A no-arg method returning `org.json.JSONObject` is recorded as well, if present.
     */
    private fun detectAdInfoClass(candidate: CtClass, logger: (String, LogLevel) -> Unit): AdInfo? {
        // declaredMethods holds only the methods this class itself declares, so getters inherited
        // from a superclass are not seen. When several methods match, their order decides which
        // one firstOrNull picks.
        val methods = candidate.declaredMethods

        val creativeGetter = methods
            .firstOrNull {
                // Reading parameterTypes or returnType can throw when a referenced class is not in
                // the pool. tryFindAdInfoField catches such failures around its call to this
                // method.
                it.parameterTypes.isEmpty() &&
                        !it.returnType.isPrimitive &&
                        it.returnType.name.startsWith("com.bytedance.sdk.openadsdk.core.model.")
            }

        val listGetter = methods
            .firstOrNull {
                it.parameterTypes.isEmpty() &&
                        (it.returnType.name == "java.util.List" ||
                                it.returnType.name == "java.util.ArrayList")
            }

        val jsonGetter = methods.firstOrNull { isJsonGetter(it) }

        // A JSON getter alone does not qualify a class. At least a model-package getter or a
        // List/ArrayList getter is required, and either one is enough.
        if (creativeGetter == null && listGetter == null) return null

        logger(
            "PangleClassesIdentifier - AdInfo candidate=${candidate.name}, " +
                    "creativeGetter=${creativeGetter?.name}, listGetter=${listGetter?.name}, " +
                    "jsonGetter=${jsonGetter?.name}",
            LogLevel.INFO
        )

        return AdInfo(
            infoCt = candidate,
            creativeGetterName = creativeGetter?.name,
            creativeCt = creativeGetter?.returnType,
            listGetterName = listGetter?.name,
            jsonGetterName = jsonGetter?.name
        )
    }

    /**
     * Finds the no-arg `AdSlot` getter on the creative class by return type.
     */
    private fun findAdSlotGetterOnCreative(creative: CtClass): String? {
        // Matches the exact fully qualified return type among declared methods only, taking the
        // first hit.
        return creative.declaredMethods
            .firstOrNull {
                it.parameterTypes.isEmpty() &&
                        it.returnType.name == "com.bytedance.sdk.openadsdk.AdSlot"
            }
            ?.name
    }

    /**
     * Finds the no-arg `JSONObject` getter on the creative class by return type,
     * first among its declared methods, then among all its methods.
     */
    private fun findJsonGetterOnCreative(creative: CtClass): String? {
        // Declared methods are tried first, so a getter the class declares wins over an inherited
        // one with the same shape.
        return creative.declaredMethods
            .firstOrNull { isJsonGetter(it) }?.name
            ?: creative.methods
                .firstOrNull { isJsonGetter(it) }?.name
    }


    /**
     * Matches `show(android.app.Activity)` by parameter type name.
     */
    private fun hasShowActivity(methods: Array<CtMethod>) = methods.any {
        // Overloads are rejected unless they take exactly one parameter typed
        // android.app.Activity, so show() with no parameters or show(Activity, x) does not count.
        it.name == "show" &&
                it.parameterTypes.size == 1 &&
                it.parameterTypes[0].name == "android.app.Activity"
    }

    /**
     * Chains field lookup and AdInfo detection, and returns null if the wrapper is absent or
     * either step fails. The field type passes through detectAdInfoClass twice, once inside
     * tryFindAdInfoField and again here, so its candidate log line appears twice.
     */
    private fun bindFrom(
        logger: (msg: String, level: LogLevel) -> Unit,
        adCt: CtClass?
    ): Pair<String, AdInfo>? {
        if (adCt == null) return null
        val (fieldName, infoCt) = tryFindAdInfoField(adCt, logger) ?: return null
        val adInfo = detectAdInfoClass(infoCt, logger) ?: return null
        return fieldName to adInfo
    }

    /**
     * A class is treated as a Pangle interstitial wrapper iff it has:
     * - `show(Activity)`
     * - `win` with one parameter
     * - `loss` with three parameters
     * - `setAdInteractionCallback` with one parameter whose type name contains `PAGInterstitialAdInteractionCallback`
     */
    private fun isInterstitial(methods: Array<CtMethod>): Boolean {
        // All four checks must pass. The names are compared exactly, but the callback type only
        // needs to contain the given text, so its package does not matter.
        if (!hasShowActivity(methods)) return false
        if (methods.none { it.name == "win" && it.parameterTypes.size == 1 }) return false
        if (methods.none { it.name == "loss" && it.parameterTypes.size == 3 }) return false
        return methods.any {
            it.name == "setAdInteractionCallback" &&
                    it.parameterTypes.size == 1 &&
                    it.parameterTypes[0].name.contains("PAGInterstitialAdInteractionCallback")
        }
    }

    /**
     * Same as interstitial but with the `PAGRewardedAdInteractionCallback` callback type.
     */
    private fun isRewarded(methods: Array<CtMethod>): Boolean {
        // Apart from the callback text this is identical to isInterstitial, so a class with both
        // callback overloads would pass both checks.
        if (!hasShowActivity(methods)) return false
        if (methods.none { it.name == "win" && it.parameterTypes.size == 1 }) return false
        if (methods.none { it.name == "loss" && it.parameterTypes.size == 3 }) return false
        return methods.any {
            it.name == "setAdInteractionCallback" &&
                    it.parameterTypes.size == 1 &&
                    it.parameterTypes[0].name.contains("PAGRewardedAdInteractionCallback")
        }
    }

    /* ----------------------------------------------------------------------------------------------- */
    /* Field helpers                                                                                   */
    /* ----------------------------------------------------------------------------------------------- */

    private fun privateFieldsOf(ct: CtClass): List<CtField> = ct.declaredFields
        .filter { Modifier.isPrivate(it.modifiers) }

    /**
     * Enumerates the `private` fields of [adClass] and returns the name and type of the first
     * one whose type is accepted by `detectAdInfoClass()`.
     */
    private fun tryFindAdInfoField(
        adClass: CtClass,
        logger: (String, LogLevel) -> Unit
    ): Pair<String, CtClass>? {
        // Fields are tried in declaration order and the first accepted type wins. Later fields
        // that would also qualify are ignored.
        for (field in privateFieldsOf(adClass)) {
            // A field whose type cannot be resolved from the pool is skipped rather than ending
            // the search.
            val fieldType = try { field.type } catch (_: Throwable) { continue }
            val adInfo = try {
                detectAdInfoClass(fieldType, logger)
            } catch (_: Throwable) {
                null
            }

            if (adInfo != null) {
                logger(
                    "PangleClassesIdentifier - AdInfo field in ${adClass.name} -> ${field.name}: ${fieldType.name}",
                    LogLevel.INFO
                )
                return field.name to fieldType
            }
        }
        return null
    }


    /**
     * Walks [allClassesInJar], keeps the classes whose names contain `com.bytedance.sdk.openadsdk`,
     * loads them from [pool] and matches the interstitial and rewarded wrappers by method signature.
     */
    fun identifyClassesInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (msg: String, level: LogLevel) -> Unit
    ) {
        // The filter uses the dotted package form, so entries are expected as dotted class names.
        // A trailing ".class" is stripped before pool.get, and classes that fail to load are
        // dropped silently.
        val candidates: List<CtClass> = allClassesInJar.asSequence()
            .filter { it.contains("com.bytedance.sdk.openadsdk") }
            .map { it.removeSuffix(".class") }
            .mapNotNull { name ->
                @Suppress("SwallowedException")
                try {
                    pool.get(name)
                } catch (_: Throwable) {
                    null
                }
            }
            .toList()

        // Cleared so a repeated call matches from scratch rather than keeping the previous
        // wrappers and their field names.
        interstitialAd = null
        // The data classes, creative getter names and adInfoPangleDataClass need no clearing here
        // because they are assigned unconditionally further down.
        rewardedAd = null
        interstitialAdInfoFieldName = null
        rewardedAdInfoFieldName = null
        // Candidates are checked in list order and the first match of each kind wins. Because of
        // the when, a class that matches as interstitial is not also taken as rewarded in the same
        // pass.
        for (cc in candidates) {
            val methods = cc.declaredMethods
            when {
                interstitialAd == null && isInterstitial(methods) -> {
                    interstitialAd = cc
                    logger("PangleClassesIdentifier - match: interstitial wrapper: ${cc.name}", LogLevel.INFO)
                }

                rewardedAd == null && isRewarded(methods) -> {
                    rewardedAd = cc
                    logger("PangleClassesIdentifier - match: rewarded wrapper: ${cc.name}", LogLevel.INFO)
                }
            }
        }

        interstitialAdPangleDataClass = interstitialAd?.let { InterstitialAdPangleDataClass(it) }
        rewardedAdPangleDataClass = rewardedAd?.let { RewardedAdPangleDataClass(it) }

        // The interstitial wrapper is the preferred source of the AdInfo. For example, if the
        // interstitial binds through field "a", its AdInfo is used and the rewarded wrapper is
        // bound below only for its field name. If the interstitial fails to bind, the rewarded
        // wrapper's AdInfo is used instead.
        val interstitialAdInfo = bindFrom(logger, interstitialAd)
            ?.also { interstitialAdInfoFieldName = it.first }
            ?.second
        val adInfo = interstitialAdInfo
            ?: bindFrom(logger, rewardedAd)
                ?.also { rewardedAdInfoFieldName = it.first }
                ?.second
        if (interstitialAdInfo != null) {
            rewardedAdInfoFieldName = bindFrom(logger, rewardedAd)?.first
        }

        // The creative class comes from the return type of the AdInfo's model-package getter. If
        // the AdInfo matched only through its List getter, or no AdInfo was bound, the fallback
        // scans the private fields of the interstitial wrapper and then the rewarded wrapper.
        val creative: CtClass? = adInfo?.creativeCt ?: run {
            // fallback: pick the first private field whose type looks like a creative DTO
            val wrappers = listOfNotNull(interstitialAd, rewardedAd)
            wrappers.asSequence()
                .flatMap { privateFieldsOf(it).asSequence() }
                .mapNotNull { try { it.type } catch (_: Throwable) { null } }
                .firstOrNull { it.name.startsWith("com.bytedance.sdk.openadsdk.core.model.") }
                ?.also { logger("PangleClassesIdentifier - Found creative class via fallback: ${it.name}", LogLevel.INFO) }
        }

        // Both getter names become null when no creative class was found by either route.
        creativeAdSlotGetterName = creative?.let {
            findAdSlotGetterOnCreative(it).also { name ->
                logger("PangleClassesIdentifier - Creative class: ${it.name}, AdSlot getter: $name", LogLevel.INFO)
            }
        }
        creativeJsonGetterName = creative?.let {
            findJsonGetterOnCreative(it).also { name ->
                logger("PangleClassesIdentifier - Creative class: ${it.name}, JSON getter: $name", LogLevel.INFO)
            }
        }

        // The creative class name passed here is null when the AdInfo had no model-package getter,
        // even if the fallback above found a creative class.
        adInfoPangleDataClass = adInfo?.let { info ->
            AdInfoPangleDataClass(
                info.infoCt,
                info.infoCt.name,
                info.listGetterName,
                info.jsonGetterName,
                info.creativeGetterName,
                info.creativeCt?.name
            )
        }

        // These warnings only report missing bindings. The matched wrappers and their data classes
        // are kept either way.
        if (interstitialAd != null && interstitialAdInfoFieldName == null) {
            logger("PangleClassesIdentifier - Failed to find AdInfo field inside ${interstitialAd?.name}", LogLevel.WARN)
        }
        if (rewardedAd != null && rewardedAdInfoFieldName == null) {
            logger("PangleClassesIdentifier - Failed to find AdInfo field inside ${rewardedAd?.name}", LogLevel.WARN)
        }
        if (adInfoPangleDataClass == null) {
            logger(
                "PangleClassesIdentifier - Could not derive AdInfoPangleDataClass " +
                        "(no creative/list/json on candidate)",
                LogLevel.WARN
            )
        }
    }
}
