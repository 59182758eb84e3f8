/*
 * Drives the plugin as an app build would, but without one. createProject applies AGP and then the
 * plugin to a throwaway Gradle project. resolve turns coordinates into jars from a flat folder,
 * which fires the plugin's resolution rule. transform hands those jars to the transform the plugin
 * registered and collects what it writes. The three steps must run in that order on one project,
 * because the transform reads what resolution recorded. main parses the command line, runs the
 * steps and prints each input beside its output.
 */
package com.fyber.fairbid.example

import com.android.build.api.dsl.ApplicationExtension
import com.android.build.api.transform.Context
import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent.ContentType
import com.android.build.api.transform.QualifiedContent.DefaultContentType
import com.android.build.api.transform.QualifiedContent.Scope
import com.android.build.api.transform.SecondaryInput
import com.android.build.api.transform.Status
import com.android.build.api.transform.TransformInput
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.BaseExtension
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/**
 * Does AGP's part of an Android app's build, as far as this machine allows, around the plugin: a
 * real Gradle project with the real AGP and then the plugin applied, the app's dependencies resolved
 * from a folder of jars, and the transform that the plugin registered run over them.
 */
object FairBidHost {

    /**
     * An app project with AGP and the plugin applied; [properties] are its Gradle -P properties.
     */
    fun createProject(properties: Map<String, String> = emptyMap()): Project {
        val projectDir = Files.createTempDirectory("fairbid-app").toFile()
        // AGP reads the SDK location from sdk.dir. The path is resolved against the working
        // directory, so the example must run where the stubs folder is.
        File(projectDir, "local.properties").writeText("sdk.dir=${File("stubs/android-sdk").absolutePath}\n")
        val project = ProjectBuilder.builder().withProjectDir(projectDir).build()
        // Gradle's property lookup finds -P values among the extra properties, and these are set
        // before any plugin is applied.
        properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
        // AGP is applied first because the plugin asks for BaseExtension as it is applied, and
        // getByType fails while AGP is absent.
        project.pluginManager.apply("com.android.application")
        project.extensions.configure(ApplicationExtension::class.java) {
            it.namespace = "com.fyber.fairbid.example"
            it.compileSdk = 16
        }
        project.pluginManager.apply("com.fyber.fairbid.plugin")
        return project
    }

    /**
     * Resolves the group:name:version [coordinates] from [jarsFolder], whose jars are named
     * name-version.jar, as the app's build would. Returns each jar under its coordinates.
     */
    fun resolve(project: Project, jarsFolder: File, coordinates: List<String>): Map<String, File> {
        // flatDir finds a jar by name and version alone, so the jars need no metadata and bring no
        // transitive dependencies.
        project.repositories.flatDir { it.dirs(jarsFolder.absoluteFile) }
        // create fails on a name already taken, so resolve can run only once per project.
        val configuration = project.configurations.create("app")
        coordinates.forEach { project.dependencies.add(configuration.name, it) }
        // Reading resolvedArtifacts resolves the configuration, which fires the plugin's rule for
        // each dependency, and it throws when a jar is not found. For example,
        // org.example:plain:1.0 is read from plain-1.0.jar and keyed org.example:plain:1.0.
        return configuration.resolvedConfiguration.resolvedArtifacts.associate { it.moduleVersion.id.toString() to it.file }
    }

    /**
     * Runs the registered transform over [jars] (by name) and [directories], as AGP's transform
     * task would, with each output under [outputFolder]. Returns each output by its name.
     */
    fun transform(project: Project, jars: Map<String, File>, directories: List<File>, outputFolder: File): Map<String, File> {
        // single throws unless the plugin registered exactly one transform.
        val transform = project.extensions.getByType(BaseExtension::class.java).transforms.single()
        // The map is concurrent because the transform may ask for locations from parallel jar
        // streams.
        val locations = ConcurrentHashMap<Pair<String, Format>, File>()
        val input = object : TransformInput {
            override fun getJarInputs() = jars.map { (name, file) -> Input(name, file, Scope.EXTERNAL_LIBRARIES) }
            override fun getDirectoryInputs() = directories.map { Input(it.name, it, Scope.PROJECT) }
        }
        val outputProvider = object : TransformOutputProvider {
            override fun deleteAll() {
                outputFolder.deleteRecursively()
            }

            override fun getContentLocation(
                name: String, types: Set<ContentType>, scopes: MutableSet<in Scope>, format: Format
            ): File {
                // Colons become underscores, so jar org.example:plain:1.0 goes to
                // org.example_plain_1.0.jar, while a directory keeps its bare name.
                val location = File(outputFolder, name.replace(':', '_') + if (format == Format.JAR) ".jar" else "")
                locations[name to format] = location
                return location
            }
        }
        // Runs on this thread, and anything the transform throws, such as InjectionException,
        // reaches the caller.
        transform.transform(object : TransformInvocation {
            override fun getContext(): Context? = null
            override fun getInputs() = listOf(input)
            override fun getReferencedInputs() = emptyList<TransformInput>()
            override fun getSecondaryInputs() = emptyList<SecondaryInput>()
            override fun getOutputProvider() = outputProvider
            override fun isIncremental() = false
        })
        // Drops locations that were never written and keeps only the name as the key, so each
        // result sits under its input's name.
        return locations.filterValues { it.exists() }.mapKeys { it.key.first }
    }

    private class Input(private val name: String, private val file: File, private val scope: Scope) :
        JarInput, DirectoryInput {
        override fun getName() = name
        override fun getFile() = file
        override fun getContentTypes() = setOf<ContentType>(DefaultContentType.CLASSES)
        override fun getScopes() = mutableSetOf(scope)
        override fun getStatus() = Status.NOTCHANGED
        override fun getChangedFiles() = emptyMap<File, Status>()
        override fun toString() = name
    }
}

/**
 * Usage: <jars folder> <output folder> [-Pname=value ...] group:name:version ...
 */
fun main(args: Array<String>) {
    // -P options may sit anywhere, and the remaining arguments keep their order: jars folder,
    // output folder, then coordinates.
    val (options, arguments) = args.partition { it.startsWith("-P") }
    // Splits at the first '=', so -Pa=b=c gives name a and value b=c.
    val properties = options.associate { it.removePrefix("-P").substringBefore('=') to it.substringAfter('=') }
    val exitCode = try {
        // Too few arguments throw here, and the catch below turns that into exit code 1.
        require(arguments.size >= 2) { "Usage: <jars folder> <output folder> [-Pname=value ...] group:name:version ..." }
        val project = FairBidHost.createProject(properties)
        val jars = FairBidHost.resolve(project, File(arguments[0]), arguments.drop(2))
        FairBidHost.transform(project, jars, emptyList(), File(arguments[1])).forEach { (name, output) ->
            println("$name -> $output")
        }
        0
    } catch (e: Exception) {
        e.printStackTrace()
        1
    }
    exitProcess(exitCode)
}
