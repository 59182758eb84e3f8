/*
 * Adapts the file-based jar helpers to Gradle transform JarInput values and javassist classes, and
 * rewrites a jar in place without chosen entries. Jar matching compares file names and the input's
 * coordinate-style name against the collected per-network info. removeFiles moves the jar aside,
 * then streams back only the entries that remain.
 */
package com.fyber.fairbid.plugin.adtransparency.utils

import com.android.build.api.transform.JarInput
import com.fyber.fairbid.plugin.MediationNetwork
import com.fyber.fairbid.plugin.TpnMappings
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javassist.CtClass
import org.gradle.api.artifacts.DependencyResolveDetails

fun JarInput.getListOfClasses(): List<String> {
    return file.getListOfClasses()
}

/**
 * Returns the first network, in map iteration order, with an info that matches this input. The
 * regex test counts only for com.fyber fairbid-sdk, since && binds tighter than ||; for example,
 * the file fairbid-sdk-release.jar matches.
 */
fun JarInput.getMediationNetwork(tpnInfoCollector: TpnInfoCollector): MediationNetwork? {
    val file = file ?: return null
    tpnInfoCollector.tpnInfoMap.forEach { (tpn, infos) ->
        infos.forEach { info ->
            if (
                file.name.contains(info.name + "-" + info.version) ||
                name.contains(info.group + ":" + info.name + ":" + info.version) ||
                ".*${info.name}-release.*\\.jar".toRegex().matches(file.name) && info.name == "fairbid-sdk" && info.group == "com.fyber"
            ) {
                return tpn
            }
        }
    }
    return null
}

fun CtClass.asClassFileName() = name.replace('/', '.') + ".class"

fun CtClass.toJarPath() = name.replace('.', '/') + ".class"

@Throws(IOException::class)
fun File.removeFiles(files: Collection<String>): File {
    val tmpFile = File.createTempFile(this@removeFiles.name, null)
    tmpFile.mkdirs()
    // Only the unique temp name is kept; the path is cleared so renameTo has a free target.
    tmpFile.delete()
    // The original must be moved aside because outputStream() below truncates this path; copying
    // is the fallback when the rename fails.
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
    while (entry != null) {
        val name = entry.name
        var notInFiles = true
        if (!entry.isDirectory) {
            // Entries match by their exact stored path, such as com/a/B.class; directory entries
            // are never written back.
            notInFiles = files.contains(entry.name).not()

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
    // Close resources
    zin.close()
    zout.close()
    tmpFile.delete()
    return this
}

fun JarInput.shouldProcess(list: List<TpnInfoCollector.TpnInfo>): Boolean {
    return file?.shouldProcess(list) ?: false
}

/**
 * True when the requested group:name equals the first value of any entry in packageToTpn.
 */
fun DependencyResolveDetails.isFairBidMediation(): Boolean =
        TpnMappings.packageToTpn.any { it.first == requested.group + ":" + requested.name }
