/*
 * Hooks the plugin into the app build. A rule on every configuration, present or added later,
 * feeds the collector as dependencies resolve, and the transform registered with AGP shares that
 * collector, so it sees what resolved before it runs.
 */
package com.fyber.fairbid.plugin

import com.android.Version
import com.android.build.gradle.BaseExtension
import com.fyber.fairbid.plugin.adtransparency.FairBidTransformer
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.isFairBidMediation
import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Applied to an Android app project after AGP: records the mediated networks' SDK artifacts as the
 * app's dependencies resolve, and registers the transform that injects into them.
 */
class FairBidPlugin : Plugin<Project> {

    /**
     * Public, so the applied plugin's collector can be read back, as PluginTest does.
     */
    val tpnInfoCollector = TpnInfoCollector()

    override fun apply(project: Project) {
        project.configurations.all { configuration ->
            configuration.resolutionStrategy.eachDependency { details ->
                if (details.isFairBidMediation()) {
                    // A dependency requested without a version is recorded with an empty one.
                    tpnInfoCollector.addTpnInfo(details.requested.group, details.requested.name, details.requested.version.orEmpty())
                }
            }
        }
        val android = project.extensions.getByType(BaseExtension::class.java)
        android.registerTransform(
            FairBidTransformer(project, android, tpnInfoCollector, PLUGIN_VERSION, Version.ANDROID_GRADLE_PLUGIN_VERSION)
        )
    }

    companion object {
        const val PLUGIN_VERSION = "1.0.0"
    }
}
