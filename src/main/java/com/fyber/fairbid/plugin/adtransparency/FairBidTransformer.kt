/*
 * Rewrites the project's consumed jars during the Android build. It collects every referenced and
 * consumed jar and directory into one Javassist ClassPool, on top of the platform boot classpath.
 * Directories are copied to their outputs unchanged. Each jar goes to a shared
 * InjectionCommonProcess, which receives callbacks that decide whether the jar is processed and
 * copy it as-is otherwise. After every input is handled, a controlling class is generated into a
 * separate "generated" output, and the final injection status is checked last, so the pool must be
 * filled before any jar is processed.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent.DefaultContentType
import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.internal.pipeline.TransformManager
import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import com.fyber.fairbid.plugin.adtransparency.utils.TpnInfoCollector
import com.fyber.fairbid.plugin.adtransparency.utils.getMediationNetwork
import com.fyber.fairbid.plugin.adtransparency.utils.shouldProcess
import java.io.File
import java.io.IOException
import javassist.ClassPool
import org.gradle.api.Project

/**
 * The project supplies logging, Gradle properties and the Gradle version; the android extension
 * supplies the boot classpath; the collector and version strings are passed straight to
 * InjectionCommonProcess.
 */
class FairBidTransformer(
    private val project: Project,
    private val android: BaseExtension,
    private val tpnInfoCollector: TpnInfoCollector,
    private val currentFairBidVersion: String,
    private val agpVersion: String
) : Transform() {

    /**
     * Routes each message to the Gradle logger method matching its LogLevel, so messages from
     * InjectionCommonProcess go through the project's own logging.
     */
    private val logger : (String, LogLevel) -> Unit =
        { message, logLevel ->
            when (logLevel) {
                LogLevel.DEBUG -> project.logger.debug(message)
                LogLevel.INFO -> project.logger.info(message)
                LogLevel.LIFECYCLE -> project.logger.lifecycle(message)
                LogLevel.WARN -> project.logger.warn(message)
                LogLevel.QUIET -> project.logger.quiet(message)
                LogLevel.ERROR -> project.logger.error(message)
            }
        }

    override fun getInputTypes() = TransformManager.CONTENT_JARS
    override fun getName() = "FairBidTransformer"
    /**
     * Referenced scopes are only read and never written to output, so their classes below are used
     * solely to resolve types in the pool.
     */
    override fun getReferencedScopes() = mutableSetOf(Scope.PROJECT, Scope.SUB_PROJECTS)
    /**
     * Everything in the full-project scope is consumed, so each jar and directory must be
     * re-emitted by this transform, either copied or processed, or it is dropped from the build.
     */
    override fun getScopes(): MutableSet<in Scope> = TransformManager.SCOPE_FULL_PROJECT

    // Incremental transforms are not supported.
    override fun isIncremental() = false

    override fun transform(transformInvocation: TransformInvocation) {
        // Read input artifacts from all streams and compute the list of all available dependencies.
        val allInputs = mutableListOf<File>()
        val allDirs = mutableListOf<File>()

        // Referenced streams are gathered only to resolve types, which is why they are never
        // copied to an output below.
        transformInvocation.referencedInputs.forEach { stream ->
            allInputs.addAll(stream.jarInputs.map { it.file })
            allDirs.addAll(stream.directoryInputs.map { it.file })
        }

        // Consumed streams are added as well, so a class in one jar can resolve types defined in
        // another jar or directory.
        transformInvocation.inputs.forEach { stream ->
            allInputs.addAll(stream.jarInputs.map { it.file })
            allDirs.addAll(stream.directoryInputs.map { it.file })
        }

        // Cleanup
        transformInvocation.outputProvider.deleteAll()

        // Javassist's insertClassPath puts each entry at the head of the search path, so
        // directories are searched before jars, and both before the boot classpath. A new pool for
        // each build, so a long-lived daemon reads no classes or paths of an earlier one.
        val classPool = ClassPool(true)

        project.logger.info("FairBidTransformer - Setting up class pool")
        // Boot classpath entries let Javassist resolve the Android platform types that the
        // processed jars refer to.
        for (file in android.bootClasspath) {
            project.logger.info("FairBidTransformer - Inserting in classpath ${file.absolutePath}")
            classPool.insertClassPath(file.absolutePath)
        }
        for (file in allInputs) {
            project.logger.info("FairBidTransformer - Inserting in classpath ${file.absolutePath}")
            classPool.insertClassPath(file.absolutePath)
        }
        for (file in allDirs) {
            project.logger.info("FairBidTransformer - Inserting in classpath ${file.absolutePath}")
            classPool.insertClassPath(file.absolutePath)
        }

        val gradleVersion = project.gradle.gradleVersion
        // When the property is unset, findProperty gives null and toString turns it into the text
        // "null".
        val failWithNetwork = project.findProperty("failIfInjectionProblemWithNetwork").toString()
        // Only the exact string "true" enables this flag; an absent property or any other value
        // leaves it false.
        val failIfAnyProblem = project.findProperty("failIfInjectionProblem") == "true"

        // This single instance is shared by all parallel jar tasks and by the controlling-class
        // step, so whatever it gathers per jar is available when that class is generated.
        val injectionCommonProcess = InjectionCommonProcess(
            tpnInfoCollector,
            "FairBidTransformer",
            currentFairBidVersion,
            agpVersion,
            gradleVersion,
            failWithNetwork,
            failIfAnyProblem,
            logger
        )

        // Process each input, copying the folders to their appropriate output location.
        transformInvocation.inputs.forEach { input ->
            input.directoryInputs.parallelStream().forEach { directoryInput ->
                project.logger.info("FairBidTransformer - Processing directory $directoryInput")

                // Copy folders to the destination.
                val dest = transformInvocation.outputProvider.getContentLocation(
                    directoryInput.name,
                    directoryInput.contentTypes,
                    directoryInput.scopes,
                    Format.DIRECTORY
                )

                // A failed copy surfaces as a RuntimeException, which aborts the transform rather
                // than leaving a directory output half written.
                try {
                    directoryInput.file.copyRecursively(dest, overwrite = true)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }
            // Jars run on a parallel stream, so several jars may use the same classPool and
            // injectionCommonProcess concurrently.
            input.jarInputs.parallelStream().forEach { jarInput ->
                val dest = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name,
                    jarInput.contentTypes,
                    jarInput.scopes,
                    Format.JAR
                )

                // This is a directory-format location under the same name as the jar; the copy
                // callback deletes it, so a jar passed through unchanged leaves only its
                // jar-format output.
                val tmpDir = transformInvocation.outputProvider.getContentLocation(
                    jarInput.name,
                    jarInput.contentTypes,
                    jarInput.scopes,
                    Format.DIRECTORY
                )

                // The callbacks adapt JarInput for the shared process; the copy callback returns
                // the destination path of the unchanged jar.
                injectionCommonProcess.processInput(
                    input = jarInput,
                    pool = classPool,
                    shouldProcess = { jarInput, infoCollectorList -> jarInput.shouldProcess(infoCollectorList) },
                    inputConvertToFile = { jarInput -> jarInput.file },
                    mediationNetworkFromInput = { jarInput, infoCollector -> jarInput.getMediationNetwork(infoCollector) },
                    copyFileToDestination = { jarInput : JarInput ->
                        tmpDir.deleteRecursively()

                        // For these files, we copy to the destination.
                        jarInput.file.copyTo(dest, overwrite = true)
                        dest.absolutePath
                    }
                )
            }
        }

        // This runs only after every input stream has been processed; the class is written to a
        // directory output named "generated" with class content and project scope, and the
        // callback's second argument is ignored.
        injectionCommonProcess.generateControllingClass(
            classPool, { controllingClass, _ ->
                controllingClass.writeFile(
                    transformInvocation.outputProvider.getContentLocation(
                        "generated",
                        setOf(DefaultContentType.CLASSES),
                        mutableSetOf(Scope.PROJECT),
                        Format.DIRECTORY
                    ).absolutePath
                )
            }
        )

        // The status is checked last, after all outputs, including the generated class, are
        // written.
        injectionCommonProcess.checkInjectionFinalStatus()
    }
}
