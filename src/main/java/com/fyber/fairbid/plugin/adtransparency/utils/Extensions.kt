/*
 * Provides the zip and javassist helpers for instrumentation: listing class entries, matching a
 * jar against network info, replacing classes inside a jar, and marking methods so they are
 * changed once. addClasses moves the jar aside and streams it back in the same way as removeFiles,
 * then appends the given classes after writing them to a temporary folder. toJavassist wraps
 * injected source in a logging try/catch and turns @ into Javassist's $ syntax.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.fyber.fairbid.plugin.MediationNetwork
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CannotCompileException
import javassist.CtBehavior
import javassist.CtClass
import javassist.bytecode.AnnotationsAttribute
import javassist.bytecode.annotation.Annotation

fun File.getListOfClasses(): List<String> {
    val classes = mutableListOf<String>()
    val zipIn = ZipInputStream(FileInputStream(this))
    var entry: ZipEntry? = zipIn.nextEntry
    // iterates over entries in the zip file
    while (entry != null) {
        if (!entry.isDirectory) if (entry.name.endsWith(".class")) {
            // Paths become dotted names with the suffix kept; for example, com/a/B.class becomes
            // com.a.B.class.
            classes.add(entry.name.replace('/', '.'))
        }
        entry = zipIn.nextEntry
    }
    zipIn.close()
    return classes
}

fun File.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    // Uses the same three tests as the JarInput variant, applied to this file's name alone.
    tpnInfoCollector.tpnInfoMap.forEach { (tpn, infos) ->
        infos.forEach { info ->
            if (
                name.contains(info.name + "-" + info.version) ||
                name.contains(info.group + ":" + info.name + ":" + info.version) ||
                ".*${info.name}-release.*\\.jar".toRegex().matches(name) && info.name == "fairbid-sdk" && info.group == "com.fyber"
            ) {
                return tpn
            }
        }
    }
    return null
}

@Throws(IOException::class, CannotCompileException::class)
fun File.addClasses(files: Collection<CtClass>): File {
    val tmpFile = File.createTempFile(this@addClasses.name, null)
    tmpFile.mkdirs()
    tmpFile.delete()
    if (!renameTo(tmpFile)) {
        runCatching {
            copyTo(tmpFile)
        }.onFailure { throwable ->
            throw RuntimeException("Could not rename the file " + absolutePath + " to " + tmpFile.absolutePath, throwable)
        }
    }
    val buffer = ByteArray(1024)
    val zin = ZipInputStream(tmpFile.inputStream())
    val zout = ZipOutputStream(outputStream())
    var entry = zin.nextEntry
    val classesPath = files.map { it.toJarPath() }
    while (entry != null) {
        val name = entry.name
        var notInFiles = true
        if (!entry.isDirectory) {
            // Old copies of the classes being added are skipped here so the later putNextEntry
            // calls do not repeat a name, which ZipOutputStream rejects.
            notInFiles = classesPath.contains(entry.name).not()

            if (notInFiles) {
                // Add ZIP entry to output stream.
                zout.putNextEntry(ZipEntry(name))
                // Transfer bytes from the ZIP file to the output file
                var len: Int
                while ((zin.read(buffer).also { len = it }) > 0) {
                    zout.write(buffer, 0, len)
                }
            }
        }
        entry = zin.nextEntry
    }

    // Calling createTempFile, then delete and mkdirs, yields a unique empty directory.
    val folder: File = File.createTempFile(this@addClasses.name, null).apply {
        delete()
        mkdirs()
    }
    // writeFile lays each class out in package folders below the temporary directory.
    files.forEach { ctClass ->
        ctClass.writeFile(folder.absolutePath)
    }
    val classFiles = mutableListOf<File>()
    listFilesForFolder(folder, classFiles)

    classFiles.forEach { inputFile ->
        if (inputFile.isDirectory) return@forEach
        val fis = inputFile.inputStream()
        // The path relative to the folder becomes the entry name; for example, folder /tmp/x and
        // file /tmp/x/com/a/B.class give com/a/B.class.
        val entryName = inputFile.absolutePath.substring(folder.absolutePath.length + 1)

        zout.putNextEntry(ZipEntry(entryName))
        var len: Int
        while ((fis.read(buffer).also { len = it }) > 0) {
            zout.write(buffer, 0, len)
        }
        fis.close()
    }
    // Close resources
    zin.close()
    zout.close()
    // Both temporaries are removed only after the streams are closed.
    folder.deleteRecursively()
    tmpFile.delete()
    return this
}

fun File.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    // An empty info list means no file is processed.
    if (list.isEmpty()) {
        return false
    }
    for (info in list) {
        if (name.contains(info.name + "-" + info.version) ||
            name.contains(info.group + ":" + info.name + ":" + info.version) ||
            ".*${info.name}-release.*\\.jar".toRegex().matches(name) && info.name == "fairbid-sdk" && info.group == "com.fyber"
        ) {
            return true
        }
    }
    return false
}

fun Throwable.stackTraceToString(): String {
    val sw = StringWriter()
    val pw = PrintWriter(sw)
    printStackTrace(pw)
    // Flushing pushes the buffered trace into the StringWriter before it is read.
    pw.flush()
    return sw.toString()
}

fun String.toJavassist(surroundWithTryCatch: Boolean = true): String {
    return (if (surroundWithTryCatch) {
        """
            |try {
            |    $this
            |} catch (Throwable t) {
            |    if (com.fyber.fairbid.internal.Logger.isEnabled()) {
            |        com.fyber.fairbid.internal.Logger.trace("Error in injected code", t);
            |    }
            |}
        """.trimMargin()
    } else this)
        .replace("@", "\$")
}

fun listFilesForFolder(folder: File, files: MutableList<File>): List<File> {
    // Recursion appends into the caller's list, which is also returned; a null result from
    // listFiles adds nothing.
    folder.listFiles()?.forEach { fileEntry ->
        if (fileEntry.isDirectory) {
            listFilesForFolder(fileEntry, files)
        } else if (fileEntry.isFile) {
            files.add(fileEntry)
        }
    }
    return files
}

private const val SNOOPED_ANNOTATION = "com.fyber.fairbid.adtransparency.SnoopysBeenHere"

/**
 * Detects the marker that markSnooped adds, showing that a behavior was already instrumented.
 */
fun CtBehavior.wasAlreadyVisited() = hasAnnotation(
    SNOOPED_ANNOTATION
)

fun CtBehavior.markSnooped() {
    val constPool = methodInfo.constPool
    val annot = Annotation(SNOOPED_ANNOTATION, constPool)

    // The marker joins an existing runtime-visible annotations attribute; only when none exists is
    // a new attribute created and attached.
    val attribute = methodInfo.getAttribute(AnnotationsAttribute.visibleTag)
    if (attribute is AnnotationsAttribute) {
        attribute.addAnnotation(annot)
    } else {
        val attr = AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag)
        attr.addAnnotation(annot)
        methodInfo.addAttribute(attr)
    }
}
