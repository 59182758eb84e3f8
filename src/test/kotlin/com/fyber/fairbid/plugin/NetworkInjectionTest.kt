/*
 * Runs each network's injection end to end. A test builds an app jar from class declarations and
 * member sources, transforms it, then checks which calls the hooked methods make and what
 * InjectionStatus records. assertInjected covers the common path. The other tests cover a jar
 * injected twice, several hooks in one jar, a field type the pool cannot load, and identifier
 * state kept between builds in one JVM.
 */
package com.fyber.fairbid.plugin

import com.fyber.fairbid.plugin.adtransparency.PangleClassesIdentifier
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.removeFiles
import java.io.File
import java.net.URLClassLoader
import javassist.ClassPool
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

// One class a network: each runs in a JVM of its own, as ChartboostClassesIdentifier keeps the
// classes it has found.

/**
 * Transforms an app with the network's jar of [classes]; checks that each of [hooked]
 * ("class.method") calls [interceptorCall] and that InjectionStatus records the network.
 */
private fun assertInjected(
    network: MediationNetwork, coordinate: String, interceptorCall: String, hooked: List<String>,
    vararg classes: Pair<String, List<String>>
): Map<String, File> {
    // A new app is built on each call, so tests share no project or output folder.
    val app = TestApp()
    app.jar(coordinate, *classes)
    val outputs = app.transform()
    hooked.forEach {
        // Each entry splits at its last dot, so "a.b.Outer$Inner.run" gives class a.b.Outer$Inner
        // and method run. The calls fairBidCalls finds there must be the interceptor call alone,
        // and the entry serves as the failure message.
        assertEquals(listOf(interceptorCall), fairBidCalls(outputs.getValue(coordinate), it.substringBeforeLast('.'), it.substringAfterLast('.')), it)
    }
    // The hooks alone are not enough: InjectionStatus must also hold true under the network's
    // lower-case key.
    assertEquals(true, injectionStatus(outputs, network.canonicalName))
    // Returned so a test can check more methods of the same output.
    return outputs
}

class AppLovinInjectionTest {
    private val coordinate = "com.applovin:applovin-sdk:11.0.0"
    private val notifier = "com.applovin.impl.sdk.utils.AdEventNotifier"
    /**
     * getRawFullResponse returns "{ad}", which is the text the second test expects the hook to
     * print.
     */
    private val classes = arrayOf(
        "interface com.applovin.sdk.AppLovinAd" to listOf(),
        "interface com.applovin.sdk.AppLovinAdDisplayListener" to listOf(),
        "class com.applovin.impl.sdk.ad.AppLovinAdImpl implements com.applovin.sdk.AppLovinAd" to listOf(
            "public AppLovinAdImpl() {}", "public String getRawFullResponse() { return \"{ad}\"; }"
        ),
        "class $notifier" to listOf(
            "boolean shown;", "boolean clicked;",
            "public static void a(com.applovin.sdk.AppLovinAdDisplayListener listener, com.applovin.sdk.AppLovinAd ad) {}"
        ) + (1..50).map { "public void m$it() {}" }
    )

    @Test
    fun `the AppLovin ad event notifier calls the interceptor`() {
        assertInjected(MediationNetwork.APPLOVIN, coordinate, "AppLovinInterceptor.processAd", listOf("$notifier.a"), *classes)
    }

    @Test
    fun `a jar already injected is not injected twice, and its hook fires once`() {
        // In the first build, a plain jar comes out injected.
        val once = TestApp().apply { jar(coordinate, *classes) }.transform().getValue(coordinate)
        // The second build takes that output as an existing jar, so its methods are already marked
        // and injectMethod only records them.
        val twice = TestApp().apply { dependency(coordinate, once) }.transform().getValue(coordinate)
        // The test's own loader is the parent, so classes the jar lacks come from the test
        // classpath.
        val loader = URLClassLoader(arrayOf(twice.toURI().toURL()), javaClass.classLoader)
        // Needs the public no-argument constructor declared above.
        val ad = loader.loadClass("com.applovin.impl.sdk.ad.AppLovinAdImpl").getConstructor().newInstance()
        val printed = printedBy {
            // a is static, so the receiver is null. The listener is null too, and the ad is the
            // instance made above.
            loader.loadClass(notifier).methods.single { it.name == "a" }.invoke(null, null, ad)
        }
        // One printed line shows one hook; a jar injected twice would print the line twice.
        assertEquals("AppLovinInterceptor.processAd({ad})\n", printed)
    }
}

class ChartboostInjectionTest {
    @Test
    fun `the Chartboost ads' show calls the interceptor with the app request and ad unit`() {
        val impl = "com.chartboost.sdk.impl"
        // Joins types into numbered parameters, so ("int", "String") gives "int p0, String p1".
        fun parameters(vararg types: String) = types.withIndex().joinToString { (i, type) -> "$type p$i" }
        // Constructor signatures, field types and member counts give each class a distinct shape,
        // as ClassPatterns labels them. AdUnit takes 25 parameters (14 String, 2 Map, 9
        // Mediation), AppRequest and AdSessionManager take 7 each, and AdManager takes 9 and has
        // 10 int fields and 45 methods. Public fields chain AdSessionManager to AdManager,
        // AppRequest and AdUnit, and both ad classes reach the session manager through getApi.
        assertInjected(
            MediationNetwork.CHARTBOOST, "com.chartboost:chartboost-sdk:9.0.0",
            "ChartboostInterceptor.processLoadParamsOnShow",
            listOf("com.chartboost.sdk.ads.Interstitial.show", "com.chartboost.sdk.ads.Rewarded.show"),
            "class com.chartboost.sdk.ads.Ad" to listOf(),
            "interface com.chartboost.sdk.callbacks.AdCallback" to listOf(),
            "class $impl.Mediation" to listOf(),
            "class $impl.AdUnit" to listOf(
                "public AdUnit(${parameters(*Array(14) { "String" }, "java.util.Map", "java.util.Map", *Array(9) { "$impl.Mediation" })}) {}"
            ),
            "class $impl.AppRequest" to listOf(
                "public $impl.AdUnit adUnit;",
                "public AppRequest(${parameters("int", "String", "String", "Object", "Object", "boolean", "boolean")}) {}"
            ),
            "class $impl.AdManager" to listOf(
                "public $impl.AppRequest appRequest;",
                "public AdManager(${parameters(*Array(9) { "$impl.Mediation" })}) {}"
            ) + (1..10).map { "int f$it;" } + (1..45).map { "public void m$it() {}" },
            "class $impl.AdSessionManager" to listOf(
                "com.chartboost.sdk.ads.Ad ad;", "com.chartboost.sdk.callbacks.AdCallback callback;",
                "public $impl.AdManager adManager;",
                "public AdSessionManager(${parameters("$impl.Mediation", "$impl.Mediation", "java.util.concurrent.atomic.AtomicReference",
                    "java.util.concurrent.ScheduledExecutorService", "Object", "Object", "Object")}) {}"
            ),
            "class com.chartboost.sdk.ads.Interstitial" to listOf("public $impl.AdSessionManager getApi() { return null; }", "public void show() {}"),
            "class com.chartboost.sdk.ads.Rewarded" to listOf("public $impl.AdSessionManager getApi() { return null; }", "public void show() {}"),
        )
    }
}

class IronSourceInjectionTest {
    @Test
    fun `the ironSource web controller, its web client, its bridge and the message handlers call the interceptor`() {
        val controller = "com.ironsource.sdk.controller.WebController"
        // assertInjected checks the web client's onPageFinished; "\$Client" makes it the nested
        // class WebController$Client. The bridge and the message adapter are hooked with other
        // interceptor calls and are checked below on the same output.
        val outputs = assertInjected(
            MediationNetwork.IRONSOURCE, "com.ironsource.sdk:mediationsdk:7.0.0",
            "IronSourceInterceptor.onPageFinished", listOf("$controller\$Client.onPageFinished"),
            "class $controller implements android.webkit.DownloadListener" to listOf(
                "public android.webkit.WebView webView;", "public WebController() {}",
                "public void onDownloadStart(String a, String b, String c, String d, long e) {}"
            ),
            "class $controller\$Client extends android.webkit.WebViewClient" to listOf(
                "public void onPageFinished(android.webkit.WebView view, String url) {}"
            ),
            "class $controller\$Bridge" to listOf("public $controller controller;", "public void onShowInterstitialSuccess(String params) {}"),
            "class com.ironsource.sdk.controller.MessageAdapter" to listOf("public void messageHandler(String name, String params) {}"),
        )
        val jar = outputs.getValue("com.ironsource.sdk:mediationsdk:7.0.0")
        // Each of these hooks calls its own interceptor method.
        assertEquals(listOf("IronSourceInterceptor.javascriptInterface"), fairBidCalls(jar, "$controller\$Bridge", "onShowInterstitialSuccess"))
        assertEquals(listOf("IronSourceInterceptor.javascriptMessage"), fairBidCalls(jar, "com.ironsource.sdk.controller.MessageAdapter", "messageHandler"))
    }
}

class MintegralInjectionTest {
    @Test
    fun `the Mintegral reward video activity's onCreate calls the interceptor`() {
        // One of the network's five artifacts is enough here for InjectionStatus to record the
        // network as injected.
        assertInjected(
            MediationNetwork.MINTEGRAL, "com.mbridge.msdk.oversea:reward:16.0.0", "MintegralInterceptor.pushMetadata",
            listOf("com.mbridge.msdk.reward.player.MBRewardVideoActivity.onCreate"),
            "class com.mbridge.msdk.reward.player.MBRewardVideoActivity extends android.app.Activity" to listOf(
                "protected void onCreate(android.os.Bundle state) {}"
            )
        )
    }
}

class UnityAdsInjectionTest {
    @Test
    fun `the Unity Ads web view app's event sender calls the interceptor`() {
        // The whole jar is a single class with one method, and that alone makes the network count
        // as injected.
        assertInjected(
            MediationNetwork.UNITYADS, "com.unity3d.ads:unity-ads:4.0.0", "UnityAdsInterceptor.captureEvent",
            listOf("com.unity3d.services.core.webview.WebViewApp.sendEvent"),
            "class com.unity3d.services.core.webview.WebViewApp" to listOf(
                "public boolean sendEvent(Enum category, Enum event, Object[] params) { return true; }"
            )
        )
    }
}

class VungleInjectionTest {
    @Test
    fun `the Vungle web client's onPageFinished calls the interceptor`() {
        // The same class makes the working jar in FailOnInjectionProblemTest, where it sits next
        // to another network's broken jar.
        assertInjected(
            MediationNetwork.VUNGLE, "com.vungle:vungle-ads:7.0.0", "VungleInterceptor.processAd",
            listOf("com.vungle.ads.internal.ui.VungleWebClient.onPageFinished"),
            "class com.vungle.ads.internal.ui.VungleWebClient" to listOf(
                "public Object advertisement;", "public Object placement;",
                "public void onPageFinished(android.webkit.WebView view, String url) {}"
            )
        )
    }
}

class PangleInjectionTest {
    private val sdk = "com.bytedance.sdk.openadsdk"
    private val coordinate = "com.pangle.global:ads-sdk:5.0.0"
    /**
     * Each ad wrapper's link to its AdInfo; both wrappers get it by default.
     */
    private val infoField = "private $sdk.AdInfo info;"

    /**
     * The SDK's classes, with [interstitialFields] as the interstitial wrapper's fields and
     * [adInfoGetter] as AdInfo's.
     */
    private fun classes(
        interstitialFields: List<String> = listOf(infoField),
        adInfoGetter: String = "public $sdk.core.model.Creative getCreative() { return null; }"
    ): Array<Pair<String, List<String>>> {
        // The callback setter is typed by kind, so "RewardedAd" takes
        // PAGRewardedAdInteractionCallback.
        fun ad(kind: String, fields: List<String>) = "class $sdk.api.$kind" to fields + listOf(
            "public void show(android.app.Activity activity) {}",
            "public void win(Double price) {}", "public void loss(Double price, String reason, String bidder) {}",
            "public void setAdInteractionCallback($sdk.api.PAG${kind}InteractionCallback callback) {}"
        )
        // With the default getter, AdInfo leads through getCreative and getAdSlot to AdSlot, whose
        // getCodeId returns "slot".
        return arrayOf(
            "class $sdk.AdSlot" to listOf("public String getCodeId() { return \"slot\"; }"),
            "class $sdk.core.model.Creative" to listOf("public $sdk.AdSlot getAdSlot() { return null; }"),
            "class $sdk.AdInfo" to listOf(adInfoGetter),
            "interface $sdk.api.PAGInterstitialAdInteractionCallback" to listOf(),
            "interface $sdk.api.PAGRewardedAdInteractionCallback" to listOf(),
            ad("InterstitialAd", interstitialFields), ad("RewardedAd", listOf(infoField)),
        )
    }

    @Test
    fun `the Pangle interstitial and rewarded ads' show calls the interceptor`() {
        // Both wrappers share show(Activity), and both must be hooked.
        assertInjected(
            MediationNetwork.PANGLE, coordinate, "PangleInterceptor.capture",
            listOf("$sdk.api.InterstitialAd.show", "$sdk.api.RewardedAd.show"), *classes()
        )
    }

    @Test
    fun `a wrapper's field whose type is not in the pool is passed over, in the AdInfo and the creative scans`() {
        val app = TestApp()
        // The field of type Missing is listed before the AdInfo field.
        val fields = listOf("private $sdk.Missing missing;", infoField)
        // Missing is compiled so that InterstitialAd can name it, then its class file is removed,
        // so the pool cannot load the field's type. Here AdInfo has getAds in place of
        // getCreative.
        app.jar(coordinate, "class $sdk.Missing" to listOf(), *classes(fields, "public java.util.List getAds() { return null; }"))
            .removeFiles(listOf("com/bytedance/sdk/openadsdk/Missing.class"))
        val outputs = app.transform()
        // The hook still lands, so the unloadable field was skipped rather than ending the scan.
        assertEquals(listOf("PangleInterceptor.capture"), fairBidCalls(outputs.getValue(coordinate), "$sdk.api.InterstitialAd", "show"))
    }

    @Test
    fun `a second identification, as in a Gradle daemon, forgets the AdInfo field that its wrapper no longer has`() {
        val warnings = mutableListOf<String>()
        // Runs two identifications in one JVM: first with the AdInfo field, then without it.
        listOf(listOf(infoField), listOf()).forEach { interstitialFields ->
            val jar = TestApp().jar(coordinate, *classes(interstitialFields))
            // ClassPool(true) includes the system class path, and the Android jar and the test jar
            // are added after it.
            val pool = ClassPool(true).apply { appendClassPath(ANDROID_JAR.path); appendClassPath(jar.path) }
            PangleClassesIdentifier.identifyClassesInJar(pool, jar.getListOfClasses()) { message, level ->
                if (level == LogLevel.WARN) warnings += message
            }
        }
        // The identifier's state outlives a call, so the second run must clear the name the first
        // run found.
        assertNull(PangleClassesIdentifier.interstitialAdInfoFieldName)
        // Exactly one warning is expected, because the first run finds the field and only the
        // second misses it.
        assertEquals(listOf("PangleClassesIdentifier - Failed to find AdInfo field inside $sdk.api.InterstitialAd"), warnings)
    }
}
