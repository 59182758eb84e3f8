/*
 * Instruments the Pangle interstitial and rewarded ad classes found in the jar so that their
 * show(Activity, ...) methods report the placement code id, the ad type and the creative's JSON to
 * PangleInterceptor before the original body runs. transform must first run
 * PangleClassesIdentifier.identifyClassesInJar, because every class name, field name and getter it
 * uses is read afterwards from that identifier's shared state. For each ad class,
 * injectViaAdInfoField finds the target method, skips it if it was already marked, builds the
 * source with buildInjectionCode and inserts it. The network counts as fully transformed only when
 * both ad types succeed.
 */
package com.fyber.fairbid.plugin.adtransparency.mediation

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.AdInfoPangleDataClass
import com.fyber.fairbid.plugin.adtransparency.PangleClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.markSnooped
import com.fyber.fairbid.plugin.adtransparency.utils.toJavassist
import com.fyber.fairbid.plugin.adtransparency.utils.wasAlreadyVisited
import javassist.ClassPool
import javassist.CtClass

class PangleInjector(logger: (String, LogLevel) -> Unit) : Injector(logger) {

    /**
     * Set only by transform after a successful injection; together they drive
     * isNetworkFullyTransformed.
     */
    private var isInterstitialTransformed = false
    private var isRewardedTransformed = false

    /**
     * Empty because the target classes are located at runtime by PangleClassesIdentifier instead
     * of being listed by name.
     */
    override val classesToTransform: Set<String> = emptySet()
    override val network: MediationNetwork = MediationNetwork.PANGLE
    override val isNetworkFullyTransformed: Boolean
        get() = isInterstitialTransformed && isRewardedTransformed

    /**
     * Builds Javassist source that reads the ad-info field, finds the creative, reads its ad
     * slot's code id, takes the first non-empty JSONObject the creative exposes, and calls capture
     * only when a code id was found. A null or blank getter name drops that step. For example,
     * with creativeGetter null and listGetter set, the creative is element 0 of the returned list.
     */
    private fun buildInjectionCode(
        infoClassName: String,
        infoFieldName: String,
        creativeGetter: String?,
        listGetter: String?,
        creativeFqn: String?,
        adSlotGetter: String?,
        adType: String
    ): String {
        val b = StringBuilder()
        // The outer try/catch swallows every Throwable, so a failure in the injected code cannot
        // stop show from running.
        b.append("{ try { ")
        b.append("$infoClassName info = this.$infoFieldName; ")
        b.append("if (info != null) { Object creative = null; ")

        // direct getter
        if (!creativeGetter.isNullOrBlank()) {
            b.append("try { creative = info.$creativeGetter(); } catch (Throwable ignored) {} ")
        }

        // The list lookup only runs when the direct getter was absent or gave null, so a direct
        // getter takes precedence.
        if (!listGetter.isNullOrBlank()) {
            b.append("if (creative == null) { ")
            b.append("  try { java.util.List list = info.$listGetter(); ")
            b.append("if (list != null && !list.isEmpty()) creative = list.get(0); } catch (Throwable ignored) {} ")
            b.append("} ")
        }

        b.append("Object adSlot = null; ")
        if (!creativeFqn.isNullOrBlank()) {
            // Both the creative class name and the slot getter are needed for the cast; without
            // them adSlot stays null and nothing is captured.
            if (!adSlotGetter.isNullOrBlank()) {
                b.append("try { if (creative != null) adSlot = (($creativeFqn)creative).$adSlotGetter(); } catch (Throwable ignored) {} ")
            }
        }

        b.append("String codeId = null; ")
        b.append("try { if (adSlot != null) { ")
        b.append("  $AD_SLOT_CLASS_NAME slot = ($AD_SLOT_CLASS_NAME)adSlot; ")
        b.append("  Object cid = slot.getCodeId(); if (cid != null) codeId = String.valueOf(cid);")
        b.append(" }} catch (Throwable ignored) {} ")

        b.append("String json = null; ")
        b.append("if (creative != null) { ")
        b.append("  try { ")
        // Scans public no-argument methods for a JSONObject return type; getMethods has no
        // guaranteed order, so with several candidates the first non-empty one reached is used.
        b.append("    java.lang.reflect.Method[] ms = creative.getClass().getMethods(); ")
        b.append("    for (int i = 0; i < ms.length; i++) { ")
        b.append("      java.lang.reflect.Method m = ms[i]; ")
        b.append("      if (m.getParameterTypes().length == 0) { ")
        b.append("        Class rt = m.getReturnType(); ")
        b.append("        if (\"org.json.JSONObject\".equals(rt.getName()) || \"JSONObject\".equals(rt.getSimpleName())) { ")
        b.append("          Object jo = m.invoke(creative, new Object[]{}); ")
        b.append("          if (jo != null && jo instanceof org.json.JSONObject) { ")
        b.append("            org.json.JSONObject jsonObj = (org.json.JSONObject)jo; ")
        b.append("            if (jsonObj.length() > 0) { json = String.valueOf(jo); break; } ")
        b.append("          } ")
        b.append("        } ")
        b.append("      } ")
        b.append("    } ")
        b.append("  } catch (Throwable ignored) {} ")
        b.append("} ")

        // When there is no code id nothing is reported, while a null json is still passed on.
        b.append("if (codeId != null) { ")
        b.append("  com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor.INSTANCE.capture(codeId, \"$adType\", json); ")
        b.append("} ")
        b.append("} } catch (Throwable ignored) {} }")
        return b.toString().toJavassist()
    }

    /**
     * Javassist rejects changes to a frozen CtClass, so it is defrosted first; a failure is only
     * logged and the caller continues.
     */
    private fun CtClass.defrostIfFrozen() {
        if (isFrozen) {
            try {
                defrost()
                logger("$TAG - defrosted '$name'", LogLevel.DEBUG)
            } catch (t: Throwable) {
                logger("$TAG - defrost failed for '$name': ${t.message}", LogLevel.WARN)
            }
        }
    }

    /**
     * Returns true when the code is inserted or the method was marked earlier; in both cases the
     * class is added to transformedClasses.
     */
    private fun injectViaAdInfoField(
        adClass: CtClass,
        infoFieldName: String,
        adInfo: AdInfoPangleDataClass,
        adType: String
    ): Boolean {
        // Takes the first declared show overload whose first parameter is android.app.Activity.
        val targetMethod = adClass.declaredMethods.find { m ->
            m.name == "show" && m.parameterTypes.isNotEmpty() &&
            m.parameterTypes[0].name == "android.app.Activity"
        } ?: run {
            logger("$TAG - Cannot inject - '${adClass.name}.show(android.app.Activity, ...)' not found", LogLevel.WARN)
            return false
        }

        // A method marked earlier is not injected again, which prevents the capture call from
        // being inserted twice.
        if (targetMethod.wasAlreadyVisited()) {
            logger("$TAG - '${adClass.name}.${targetMethod.name}' already injected", LogLevel.INFO)
            transformedClasses.add(adClass.name)
            return true
        }

        val code = buildInjectionCode(
            infoClassName = adInfo.adInfoClassName,
            infoFieldName = infoFieldName,
            creativeGetter = adInfo.fieldToAccessCreative,
            listGetter = adInfo.fieldToAccessAdList,
            creativeFqn = adInfo.creativeClassName,
            adSlotGetter = PangleClassesIdentifier.creativeAdSlotGetterName,
            adType = adType
        )

        adClass.defrostIfFrozen()
        return try {
            targetMethod.insertBefore(code)
            // The marker set here is what wasAlreadyVisited checks on later runs.
            targetMethod.markSnooped()
            transformedClasses.add(adClass.name)
            true
        } catch (t: Throwable) {
            logger("$TAG - Cannot inject into ${adClass.name}.${targetMethod.name}: ${t.message}", LogLevel.WARN)
            false
        }
    }

    /**
     * Returns the modified classes in insertion order; the linked set also keeps a class from
     * appearing twice.
     */
    override fun transform(pool: ClassPool, allClassesInJar: List<String>): List<CtClass> {
        val transformed = linkedSetOf<CtClass>()
        PangleClassesIdentifier.identifyClassesInJar(pool, allClassesInJar, logger)

        val adInfo = PangleClassesIdentifier.adInfoPangleDataClass
        val interstitialClass = PangleClassesIdentifier.interstitialAdPangleDataClass?.ctClassInterstitialAd
        val rewardedClass = PangleClassesIdentifier.rewardedAdPangleDataClass?.ctClassRewardedAd
        val interstitialInfoField = PangleClassesIdentifier.interstitialAdInfoFieldName
        val rewardedInfoField = PangleClassesIdentifier.rewardedAdInfoFieldName

        // An ad type is skipped when the identifier found no ad-info class, no ad class or no info
        // field for it.
        if (adInfo != null && interstitialClass != null && interstitialInfoField != null) {
            interstitialClass.defrostIfFrozen()
            if (injectViaAdInfoField(interstitialClass, interstitialInfoField, adInfo, "interstitial")) {
                transformed.add(interstitialClass)
                isInterstitialTransformed = true
            }
        }

        if (adInfo != null && rewardedClass != null && rewardedInfoField != null) {
            rewardedClass.defrostIfFrozen()
            if (injectViaAdInfoField(rewardedClass, rewardedInfoField, adInfo, "rewarded")) {
                transformed.add(rewardedClass)
                isRewardedTransformed = true
            }
        }

        return transformed.toList()
    }

    companion object {
        /**
         * The injected code casts the ad slot to this class to call getCodeId.
         */
        private const val AD_SLOT_CLASS_NAME = "com.bytedance.sdk.openadsdk.AdSlot"
    }
}
