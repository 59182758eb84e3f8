/*
 * Checks the two failure switches. failIfInjectionProblem fails on any network's error, while
 * failIfInjectionProblemWithNetwork fails only for the named network, which the tests name in
 * upper, mixed and lower case.
 */
package com.fyber.fairbid.plugin

import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FailOnInjectionProblemTest {

    /**
     * An app with a Chartboost jar whose hook can't compile: none of the classes it reads is there.
     */
    private fun appWithBrokenChartboost(vararg properties: Pair<String, String>) = TestApp(mapOf(*properties)).apply {
        jar("com.chartboost:chartboost-sdk:9.0.0", "class com.chartboost.sdk.ads.Interstitial" to listOf("public void show() {}"))
    }

    @Test
    fun `failIfInjectionProblem=true fails the transform on any network's injection error`() {
        // Without a switch the broken jar still reaches the outputs, so the error alone does not
        // fail the build.
        assertTrue(appWithBrokenChartboost().transform().containsKey("com.chartboost:chartboost-sdk:9.0.0"))
        assertThrows<InjectionException> { appWithBrokenChartboost("failIfInjectionProblem" to "true").transform() }
    }

    @Test
    fun `failIfInjectionProblemWithNetwork fails on that network's error or when it is not fully transformed`() {
        assertThrows<InjectionException> {
            appWithBrokenChartboost("failIfInjectionProblemWithNetwork" to "CHARTBOOST").transform()
        }
        // A jar of the network that lacks its hooked classes raises no error of its own, but it
        // leaves the network not fully transformed.
        val notTransformed = assertThrows<InjectionException> {
            TestApp(mapOf("failIfInjectionProblemWithNetwork" to "Mintegral")).apply {
                jar("com.mbridge.msdk.oversea:reward:16.0.0", "class com.mbridge.msdk.out.MBridgeIds" to listOf())
            }.transform()
        }
        // The message carries the network's lower-case name.
        assertEquals("Error when injecting code - Network 'mintegral' needs changes!", notTransformed.message)
        // The broken jar belongs to a different network than the one named, so the transform
        // completes and the named network is recorded as injected.
        val outputs = appWithBrokenChartboost("failIfInjectionProblemWithNetwork" to "vungle").apply {
            jar(
                "com.vungle:vungle-ads:7.0.0",
                "class com.vungle.ads.internal.ui.VungleWebClient" to listOf(
                    "public Object advertisement;", "public Object placement;",
                    "public void onPageFinished(android.webkit.WebView view, String url) {}"
                )
            )
        }.transform()
        assertEquals(true, injectionStatus(outputs, "vungle"))
    }
}
