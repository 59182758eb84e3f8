/*
 * Runs Javassist bytecode injection over build inputs for a fixed set of mediation networks, then
 * records the outcome in a generated status class. For each input, processInput picks the first
 * network whose TPN info the caller's shouldProcess accepts. That network's Injector transforms
 * classes, only changed classes already present in the jar are written back, and the input is then
 * copied to its destination whether or not it changed. Injectors keep state across calls
 * (isNetworkFullyTransformed, versions), so generateControllingClass and checkInjectionFinalStatus
 * see complete results only after every input is processed. Failures are logged and become
 * InjectionException only when the failure settings ask for it.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.adtransparency.exceptions.InjectionException
import com.fyber.fairbid.plugin.adtransparency.mediation.AppLovinInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.ChartboostInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.Injector
import com.fyber.fairbid.plugin.adtransparency.mediation.IronSourceInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.MintegralInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.PangleInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.UnityAdsInjector
import com.fyber.fairbid.plugin.adtransparency.mediation.VungleInjector
import com.fyber.fairbid.plugin.adtransparency.utils.Helpers
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.addClasses
import com.fyber.fairbid.plugin.adtransparency.utils.asClassFileName
import com.fyber.fairbid.plugin.adtransparency.utils.getListOfClasses
import com.fyber.fairbid.plugin.adtransparency.utils.stackTraceToString

import java.io.File

import javassist.CannotCompileException
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.Modifier
import javassist.NotFoundException
import javassist.bytecode.ClassFile

class InjectionCommonProcess(
    private val tpnInfoCollector: TpnInfoCollector,
    private val sourceName: String,
    private val currentFairBidVersion: String,
    private val agpVersion: String,
    private val gradleVersion: String,
    private val failIfInjectionProblemWithNetwork: String,
    private val failIfInjectionProblem: Boolean,
    private val logger: (String, LogLevel) -> Unit
) {
    /**
     * Order matters: processInput uses firstOrNull, so if two networks would both accept an input,
     * the one listed earlier wins. Each injector lives as long as this object and gathers state
     * over all inputs.
     */
    private val transformers: Set<Pair<MediationNetwork, Injector>> = setOf(
        MediationNetwork.APPLOVIN to AppLovinInjector(logger),
        MediationNetwork.CHARTBOOST to ChartboostInjector(logger),
        MediationNetwork.IRONSOURCE to IronSourceInjector(logger),
        MediationNetwork.MINTEGRAL to MintegralInjector(logger),
        MediationNetwork.UNITYADS to UnityAdsInjector(logger),
        MediationNetwork.VUNGLE to VungleInjector(logger),
        MediationNetwork.PANGLE to PangleInjector(logger),
    )

    /**
     * The input is copied before the throw decision, so a destination file exists even when the
     * build then fails. With a null network, equals(null) is false, so only failIfInjectionProblem
     * can cause the throw. Example: with the setting "vungle" and tpnName "Vungle", the check
     * matches and the method throws.
     */
    private inline fun <T> handleException(
        e: Exception,
        input: T,
        copyFileToDestination: (T) -> String,
        mediationNetworkFromInput: (T, tpnInfoCollector: TpnInfoCollector) -> MediationNetwork?,
        message: String
    ) {
        logger.invoke("$message\n${e.stackTraceToString()}", LogLevel.ERROR)
        copyFileToDestination(input)
        val mediationNetwork =
            mediationNetworkFromInput.invoke(input, tpnInfoCollector)
        if (failIfInjectionProblem || failIfInjectionProblemWithNetwork.equals(
                mediationNetwork?.tpnName,
                ignoreCase = true
            )
        ) {
            // e.cause is wrapped, or e itself when it has no cause.
            throw InjectionException(
                "Error when injecting code",
                e.cause ?: e
            )
        }
    }

    /**
     * Only the network whose canonicalName equals failIfInjectionProblemWithNetwork, ignoring
     * case, can fail here. Other networks left incomplete are ignored.
     */
    @Throws(InjectionException::class)
    fun checkInjectionFinalStatus() {
        transformers.forEach {
            val injector = it.second
            val networkName = injector.network.canonicalName
            val networkNeedsTransform =
                !injector.isNetworkFullyTransformed
            if (failIfInjectionProblemWithNetwork.equals(
                    networkName,
                    ignoreCase = true
                ) && networkNeedsTransform
            ) {
                throw InjectionException("Error when injecting code - Network '$networkName' needs changes!")
            }
        }
    }

    /**
     * Builds INJECTION_STATUS_CLASS with private static fields whose initializers are Java source
     * strings, then hands it to actualWrite. Any exception is logged and swallowed, so this method
     * never fails the build.
     */
    @Suppress("SameParameterValue")
    fun generateControllingClass(
        pool: ClassPool,
        actualWrite: (ctClass: CtClass, className: String) -> Unit
    ) {
        try {
            logger("$sourceName - Creating new controlling class…", LogLevel.INFO)

            // Create the class
            val cc = pool.makeClass(
                ClassFile(
                    false,
                    INJECTION_STATUS_CLASS,
                    null
                ),
                false
            )

            // Cleanup
            cc.fields.forEach {
                cc.removeField(it)
            }

            transformers.forEach {
                val injector = it.second
                // Each network adds two boolean fields: <canonicalName> for full transformation
                // and <canonicalName>VersionMatch. The boolean's toString gives the "true"/"false"
                // initializer source.
                val networkField = CtField(CtClass.booleanType, injector.network.canonicalName, cc)
                networkField.modifiers = Modifier.PRIVATE or Modifier.STATIC
                cc.addField(networkField,
                    injector.isNetworkFullyTransformed.toString()
                )
                val networkVersionField = CtField(CtClass.booleanType, injector.network.canonicalName+"VersionMatch", cc)
                networkVersionField.modifiers = Modifier.PRIVATE or Modifier.STATIC
                // Example: with multiple Maven entries and versions holding one value, this gives
                // true; two values give false, and so does an empty versions collection. Networks
                // without multiple entries always give true.
                val versionMatch = if (injector.hasMultipleMavenEntries) injector.versions.size == 1 else true
                cc.addField(
                    networkVersionField,
                    versionMatch.toString()
                )
            }

            val pluginVersionField = CtField(pool.get("java.lang.String"), "pluginVersion", cc)
            pluginVersionField.modifiers = Modifier.PRIVATE or Modifier.STATIC
            // The quotes turn the value into a Java string literal, as the initializer is compiled
            // as source.
            cc.addField(pluginVersionField,"\"${currentFairBidVersion}\"")

            val agpVersionField = CtField(pool.get("java.lang.String"), "agpVersion", cc)
            agpVersionField.modifiers = Modifier.PRIVATE or Modifier.STATIC
            cc.addField(agpVersionField,"\"${Helpers.sanitizeVersion(agpVersion)}\"")

            val gradleVersionField = CtField(pool.get("java.lang.String"), "gradleVersion", cc)
            gradleVersionField.modifiers = Modifier.PRIVATE or Modifier.STATIC
            cc.addField(gradleVersionField,"\"${Helpers.sanitizeVersion(gradleVersion)}\"")

            actualWrite.invoke(cc, INJECTION_STATUS_CLASS)
            logger("$sourceName - Output for $INJECTION_STATUS_CLASS written", LogLevel.INFO)

        } catch (e: Exception) {
            logger(
                "$sourceName - There was an error creating InjectionStatus class: \n${e.stackTraceToString()}",
                LogLevel.ERROR
            )
        }
    }

    /**
     * The caller's lambdas adapt T, so the same flow serves any input type: matching, File
     * conversion, network lookup and copying.
     */
    fun <T> processInput(
        input: T,
        pool: ClassPool,
        shouldProcess: (T, tpnInfo: List<TpnInfoCollector.TpnInfo>) -> Boolean,
        inputConvertToFile: (T) -> File,
        mediationNetworkFromInput: (T, tpnInfoCollector: TpnInfoCollector) -> MediationNetwork?,
        copyFileToDestination: (T) -> String
    ) {
        logger("$sourceName - Processing jar $input", LogLevel.INFO)
        try {
            val transformerForJar = transformers
                .firstOrNull { (network, _) ->
                    shouldProcess(input, tpnInfoCollector.getTpnInfoFor(network))
                }
            if (transformerForJar != null) {
                val network = transformerForJar.first
                val transformer = transformerForJar.second
                logger("$sourceName - Found transformer for $network", LogLevel.INFO)

                val inputAsFile = inputConvertToFile.invoke(input)
                // This is the jar's class list. It is used both to give the injector its targets
                // and to filter the injector's results.
                val currentClassesInJar = inputAsFile.getListOfClasses()
                val modifiedCtClasses: Map<String, CtClass> =
                    transformer.transform(pool, currentClassesInJar)
                        .associateBy { it.asClassFileName() }
                // transform may return classes that are not in this jar. Example: if it returns A
                // and B but the jar has only A, only A is written.
                val modifiedClasses =
                    modifiedCtClasses.filter { currentClassesInJar.contains(it.key) }

                if (modifiedClasses.isNotEmpty()) {
                    logger(
                        "$sourceName - The $network jar contains classes that should be transformed",
                        LogLevel.INFO
                    )
                    // Changed classes are written into the file before it is copied, so the copy
                    // carries the injection.
                    inputAsFile.addClasses(modifiedClasses.values)
                    val finalDestPath = copyFileToDestination.invoke(input)
                    logger(
                        "$sourceName - Output for $network written to $finalDestPath",
                        LogLevel.INFO
                    )
                } else {
                    logger(
                        "$sourceName - The $network jar does not contain any class that should be transformed",
                        LogLevel.INFO
                    )
                    copyFileToDestination.invoke(input)
                }
                // Versions are recorded only when no exception was thrown. Every TPN info entry
                // for the network adds its version, which later drives the VersionMatch field.
                if (transformer.hasMultipleMavenEntries) {
                    tpnInfoCollector.getTpnInfoFor(network).forEach {
                        transformer.versions.add(it.version)
                    }
                }
            } else {
                // Inputs that no network accepts are copied unchanged.
                copyFileToDestination.invoke(input)
            }
        } catch (e: CannotCompileException) {
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error when injecting code - ${e.message}"
            )
        } catch (e: NotFoundException) {
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error in the transformer when looking for a class - ${e.message}"
            )
        } catch (e: Exception) {
            handleException(
                e,
                input,
                copyFileToDestination,
                mediationNetworkFromInput,
                "$sourceName - Error in the transformer - ${e.message}"
            )

        }

    }

    companion object {
        /**
         * This name is used both as the generated ClassFile's name and as the name given to
         * actualWrite.
         */
        private const val INJECTION_STATUS_CLASS = "com.fyber.fairbid.InjectionStatus"
    }

}
