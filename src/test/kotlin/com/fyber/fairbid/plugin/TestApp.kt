/*
 * Builds a throwaway app project for plugin tests and reads back what the transform produced. A
 * temp folder holds every dependency jar under the name name-version.jar, and a list of
 * coordinates records what to resolve, starting with the SDK. jar() compiles class specs with
 * Javassist into a temp jar and passes it to dependency(), which records the coordinate and copies
 * the jar into the folder. transform() then resolves those coordinates against the folder and
 * writes its outputs to folder/out. The top-level helpers inspect the results: a static field of
 * the generated class, the interceptor calls in a method's bytecode, or what a block prints.
 */
package com.fyber.fairbid.plugin

import com.fyber.fairbid.example.FairBidHost
import com.fyber.fairbid.plugin.adtransparency.utils.toJarPath
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javassist.ClassPool
import javassist.CtField
import javassist.CtNewConstructor
import javassist.CtNewMethod
import javassist.expr.ExprEditor
import javassist.expr.MethodCall

/**
 * Relative paths, so they resolve against the working directory the tests run in.
 */
val ANDROID_JAR = File("stubs/android-sdk/platforms/android-16/android.jar")
val FAIRBID_SDK = File("target/example-app-libs/fairbid-sdk-1.0.0.jar")

/**
 * An app whose dependencies are the FairBid SDK stand-in and the jars that a test adds, built
 * through the example's host with the plugin applied.
 */
class TestApp(properties: Map<String, String> = emptyMap()) {
    val folder: File = Files.createTempDirectory("app-libs").toFile()
    val project = FairBidHost.createProject(properties)
    private val coordinates = mutableListOf("com.fyber:fairbid-sdk:1.0.0")

    init {
        // The jar keeps its own name, fairbid-sdk-1.0.0.jar, which already fits the name-version
        // pattern for the coordinate in the list.
        FAIRBID_SDK.copyTo(File(folder, FAIRBID_SDK.name))
    }

    /**
     * Adds the dependency group:name:version, a jar of [classes]: each a header such as
     * "class a.B extends a.C implements a.I" or "interface a.I" (a '$' in the name makes a static
     * nested class), with its members in Java source.
     */
    fun jar(coordinate: String, vararg classes: Pair<String, List<String>>): File {
        val name = coordinate.split(':')[1]
        // The Android jar is on the pool's path so headers can extend or implement platform types.
        val pool = ClassPool(true).apply { appendClassPath(ANDROID_JAR.path) }
        // Headers are handled in list order, so an outer class or supertype from the same jar must
        // come earlier in the list.
        val made = classes.map { (header, _) ->
            val words = header.split(' ')
            val className = words[1]
            val ctClass = when {
                '$' in className -> pool.get(className.substringBefore('$'))
                    .makeNestedClass(className.substringAfter('$'), true)
                words[0] == "interface" -> pool.makeInterface(className)
                else -> pool.makeClass(className)
            }
            // For "class a.B extends a.C" the words are [class, a.B, extends, a.C], so
            // after("extends") gives "a.C". A keyword at index 0 or a missing keyword gives null.
            fun after(word: String) = words.indexOf(word).takeIf { it > 0 }?.let { words[it + 1] }
            after("extends")?.let { ctClass.superclass = pool.get(it) }
            after("implements")?.let { ctClass.addInterface(pool.get(it)) }
            ctClass
        }
        // Members are added only after every class exists, so a member's source can name any class
        // in the same jar.
        made.zip(classes).forEach { (ctClass, spec) ->
            spec.second.forEach { member ->
                when {
                    // Text without a parenthesis is compiled as a field, such as "public int x;".
                    !member.contains('(') -> ctClass.addField(CtField.make(member, ctClass))
                    // For a.B$C the simple name is "B$C", and the part after '$' is "C". A
                    // top-level a.B keeps "B", so "public B(int x) {...}" becomes a constructor.
                    member.contains(" ${ctClass.simpleName.substringAfter('$')}(") ->
                        ctClass.addConstructor(CtNewConstructor.make(member, ctClass))
                    else -> ctClass.addMethod(CtNewMethod.make(member, ctClass))
                }
            }
        }
        val jar = File.createTempFile(name, ".jar")
        ZipOutputStream(jar.outputStream()).use { zip ->
            made.forEach {
                zip.putNextEntry(ZipEntry(it.toJarPath()))
                zip.write(it.toBytecode())
            }
        }
        return dependency(coordinate, jar)
    }

    /**
     * Adds the dependency group:name:version, the given [jar].
     */
    fun dependency(coordinate: String, jar: File): File {
        // The coordinate needs at least three parts. copyTo does not overwrite, so adding the same
        // name and version twice throws.
        val (_, name, version) = coordinate.split(':')
        coordinates += coordinate
        return jar.copyTo(File(folder, "$name-$version.jar"))
    }

    /**
     * Resolves the app's dependencies and runs the transform over them and [directories]; returns
     * each output by its input's name.
     */
    fun transform(vararg directories: File): Map<String, File> {
        val jars = FairBidHost.resolve(project, folder, coordinates)
        return FairBidHost.transform(project, jars, directories.toList(), File(folder, "out"))
    }
}

/**
 * The value of a field of the generated InjectionStatus class in [outputs].
 */
fun injectionStatus(outputs: Map<String, File>, field: String): Any? {
    // The parent loader is null, so the class is loaded only from the generated output and not
    // from the test classpath. getValue throws if there is no "generated" output.
    val loader = URLClassLoader(arrayOf(outputs.getValue("generated").toURI().toURL()), null)
    return loader.loadClass("com.fyber.fairbid.InjectionStatus").getDeclaredField(field)
        .apply { isAccessible = true }.get(null)
}

/**
 * The FairBid interceptors' methods, as "Class.method", that [methodName] of [className] in [jar] calls.
 */
fun fairBidCalls(jar: File, className: String, methodName: String): List<String> {
    val calls = mutableListOf<String>()
    // The pool reads only this jar. Because edit replaces nothing, instrument just visits each
    // call in bytecode order, and repeated calls are listed again.
    ClassPool(false).apply { appendClassPath(jar.path) }.get(className).getDeclaredMethod(methodName)
        .instrument(object : ExprEditor() {
            override fun edit(call: MethodCall) {
                if (call.className.startsWith("com.fyber.fairbid.adtransparency.interceptors")) {
                    // For example, a call to processAd on ...interceptors.vungle.VungleInterceptor
                    // is recorded as "VungleInterceptor.processAd".
                    calls += "${call.className.substringAfterLast('.')}.${call.methodName}"
                }
            }
        })
    return calls
}

/**
 * What [block] prints.
 */
fun printedBy(block: () -> Unit): String {
    val out = System.out
    val buffer = ByteArrayOutputStream()
    // Autoflush is on, so println output reaches the buffer at once.
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        // The original stream is restored even when the block throws.
        System.setOut(out)
    }
    return buffer.toString()
}
