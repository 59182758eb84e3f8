/*
 * Checks the plugin as a whole: registration and artifact recording, outputs for every input,
 * builds repeated in one JVM, the versions InjectionStatus records, and the jar-editing helper
 * removeFiles. Each test builds its own app, and outputs are read back by their input names.
 */
package com.fyber.fairbid.plugin

import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.FairBidTransformer
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector.TpnInfo
import com.fyber.fairbid.plugin.adtransparency.utils.removeFiles
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javassist.ClassPool
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PluginTest {

    @Test
    fun `the applied plugin registers the transform and records the resolved mediation artifacts`() {
        val app = TestApp()
        app.jar("com.applovin:applovin-sdk:11.0.0", "class com.applovin.sdk.AppLovinSdk" to listOf())
        // An artifact of no network, which must not reach the collector.
        app.jar("org.example:plain:1.0", "class org.example.Plain" to listOf())
        // Building resolves the dependencies, which fires the plugin's rule.
        app.transform()
        val android = app.project.extensions.getByType(BaseExtension::class.java)
        assertTrue(android.transforms.single() is FairBidTransformer)
        val collector = app.project.plugins.getPlugin(FairBidPlugin::class.java).tpnInfoCollector
        // Only one entry: the other artifact was ignored and the version was kept as requested.
        assertEquals(mapOf(MediationNetwork.APPLOVIN to setOf(TpnInfo("com.applovin", "applovin-sdk", "11.0.0"))), collector.tpnInfoMap)
    }

    @Test
    fun `every directory and jar reaches its output, and a network's jar without its classes is copied unchanged`() {
        val app = TestApp()
        val plain = app.jar("org.example:plain:1.0", "class org.example.Plain" to listOf())
        val mintegral = app.jar("com.mbridge.msdk.oversea:reward:16.0.0", "class com.mbridge.msdk.out.MBridgeIds" to listOf())
        val classes = Files.createTempDirectory("classes").toFile()
        // Plain text rather than bytecode, so a directory's files should come out as they went in.
        File(classes, "com/example/App.class").apply { parentFile.mkdirs() }.writeText("app")
        val outputs = app.transform(classes)
        // A directory's output sits under its folder name.
        assertEquals("app", File(outputs.getValue(classes.name), "com/example/App.class").readText())
        assertArrayEquals(plain.readBytes(), outputs.getValue("org.example:plain:1.0").readBytes())
        // Without its hooked classes, the network's jar comes out byte for byte the same.
        assertArrayEquals(mintegral.readBytes(), outputs.getValue("com.mbridge.msdk.oversea:reward:16.0.0").readBytes())
        // An output the app never listed, added by the transform itself.
        assertTrue(outputs.containsKey("com.fyber:fairbid-sdk:1.0.0"))
        // Not injected, as no hooked class was there.
        assertEquals(false, injectionStatus(outputs, "mintegral"))
    }

    @Test
    fun `a second build in the same JVM, as in a Gradle daemon, injects its network's new jar, not the first build's classes`() {
        val activity = "com.mbridge.msdk.reward.player.MBRewardVideoActivity"
        // Runs two builds with different versions, each class with a method of its own; only the
        // second output is kept.
        val second = listOf("16.0.0" to "first", "16.1.0" to "second").map { (version, method) ->
            val app = TestApp()
            app.jar("com.mbridge.msdk.oversea:reward:$version", "class $activity extends android.app.Activity" to listOf(
                "protected void onCreate(android.os.Bundle state) {}", "public void $method() {}"
            ))
            app.transform().getValue("com.mbridge.msdk.oversea:reward:$version")
        }.last()
        // ClassPool(false) reads only that jar, and the class holds only onCreate and second, so
        // nothing of the first build's class was carried over.
        assertEquals(listOf("onCreate", "second"), ClassPool(false).apply { appendClassPath(second.path) }.get(activity).declaredMethods.map { it.name })
        // The new class still gets its hook.
        assertEquals(listOf("MintegralInterceptor.pushMetadata"), fairBidCalls(second, activity, "onCreate"))
    }

    @Test
    fun `InjectionStatus records each network, the versions' match and the build's versions`() {
        val app = TestApp()
        app.jar("com.mbridge.msdk.oversea:reward:16.0.0", "class com.mbridge.msdk.out.MBridgeIds" to listOf())
        app.jar("com.mbridge.msdk.oversea:mbbid:16.1.0", "class com.mbridge.msdk.mbbid.out.BidManager" to listOf())
        val outputs = app.transform()
        MediationNetwork.values().forEach {
            assertEquals(false, injectionStatus(outputs, it.canonicalName))
            // VersionMatch is false only for the network whose artifacts are at 16.0.0 and 16.1.0;
            // networks with no artifacts count as matching.
            assertEquals(it != MediationNetwork.MINTEGRAL, injectionStatus(outputs, it.canonicalName + "VersionMatch"))
        }
        assertEquals(FairBidPlugin.PLUGIN_VERSION, injectionStatus(outputs, "pluginVersion"))
        assertEquals("7.4.2", injectionStatus(outputs, "agpVersion"))
        assertEquals("7.6", injectionStatus(outputs, "gradleVersion"))
    }

    @Test
    fun `removeFiles drops the named entries of a jar and keeps the rest`() {
        val jar = File.createTempFile("lib", ".jar")
        // Each entry holds its own name as content, so the content can be checked after the
        // rewrite.
        ZipOutputStream(jar.outputStream()).use { zip ->
            listOf("a/A.class", "a/B.class", "META-INF/x.txt").forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) }
        }
        jar.removeFiles(listOf("a/A.class", "META-INF/x.txt"))
        ZipFile(jar).use { zip ->
            assertEquals(listOf("a/B.class"), zip.entries().toList().map { it.name })
            // Reading the kept entry shows that its content survived, not just its name.
            assertEquals("a/B.class", zip.getInputStream(zip.getEntry("a/B.class")).readBytes().decodeToString())
        }
    }
}
