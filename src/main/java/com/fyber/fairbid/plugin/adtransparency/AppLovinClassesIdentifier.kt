package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.NotFoundException

/**
 * Matching is by class shape alone, so no particular class names are assumed.
 */
object AppLovinClassesIdentifier {

    // Matches a class whose first two declared fields are of boolean type
    // and which declares more than 49 methods.
    private fun patternMatchForAdEventNotifierClass(
        clazz: CtClass,
        logger: (String, LogLevel) -> Unit
    ): Boolean {
        // Requiring at least two fields keeps the index-1 read safe. Classes with fewer fields
        // never match.
        if (clazz.declaredFields.size > 1) {
            val firstFieldType = clazz.declaredFields[0].type.simpleName

            // It should contain 2 boolean fields
            if (firstFieldType.contains("boolean")) {

                if (clazz.declaredFields[1].type.simpleName.contains("boolean")) {

                    // Make sure implementation is equivalent to more than 49 method size

                    if (clazz.declaredMethods.size > 49) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun identifyAdEventNotifierClassInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit
    ): String {
        for (classEntry in allClassesInJar) {
            try {
                if (classEntry.contains("com.applovin.impl") || classEntry.contains("com.applovin.impl.sdk.utils")) {
                    val clazz = pool.get(classEntry.removeSuffix(".class"))

                    // Identify for AppLovin Ad Event Notifier Class
                    if (patternMatchForAdEventNotifierClass(clazz, logger)) {
                        // The first matching entry wins, so the order of allClassesInJar decides
                        // between several candidates.
                        return clazz.name
                    }
                }
            } catch (e: NotFoundException) {
                // A failing entry is logged and skipped; the scan carries on with the next one.
                logger("Class not found: $classEntry", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error processing class '$classEntry': ${e.message}", LogLevel.ERROR)
            }
        }
        // This sentinel string, not null, tells callers that nothing matched.
        return "Not Found"
    }
}
