/*
 * Scans Chartboost implementation classes from a jar with Javassist, sorts each into one of four
 * roles by its constructor parameter types and its declared field and method counts, and stores
 * the matched CtClass in properties of this singleton. After the scan, identifyClassesInJar finds
 * the names of the public fields that link those roles in a chain: session manager to ad manager,
 * ad manager to app request, and app request to ad unit. The class properties are only set and
 * never cleared, so a later scan keeps earlier matches for any role it does not find again.
 * Callers read the field-name properties once identifyClassesInJar has returned.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.Modifier
import javassist.NotFoundException

object ChartboostClassesIdentifier {

    /**
     * Each class property holds the latest class that matched its role, and stays null until some
     * class matches.
     */
    var appRequestClassForCB: CtClass? = null
    var adUnitClassForCB: CtClass? = null
    var adManagerClassForCB: CtClass? = null
    var adSessionManagerClassForCB: CtClass? = null
    /**
     * Field names come from getFieldFromClassForInjector. Each is null when either class in its
     * link was not identified or when no public field of the target type exists.
     */
    var fieldToAccessAdSessionManager: String? = null
    var fieldToAccessAdUnit: String? = null
    var fieldToAccessAppRequest: String? = null

    private fun matchClassPattern(
        clazz: CtClass,
        logger: (String, LogLevel) -> Unit
    ): ClassPatterns {

        val declaredConstructors = clazz.declaredConstructors
        val declaredFields = clazz.declaredFields
        val declaredMethods = clazz.declaredMethods

        // Constructors are tried in declaration order, and the first one that fits any pattern
        // decides the role.
        for (constructor in declaredConstructors) {
            val parameterTypes = constructor.parameterTypes
            logger(
                "Processing class ${clazz.name} with " +
                        "${parameterTypes.size} constructor parameters " +
                        "and ${clazz.fields.size} fields", LogLevel.INFO
            )

                // The checks run in a fixed order (session manager, app request, ad unit, ad
                // manager), so that order sets the precedence when a constructor fits more than
                // one pattern.
                if (patternMatchForAdSessionManagerClass(
                        parameterTypes, declaredFields
                    )
                ) {
                    logger(
                        "ChartboostClassesIdentifier - Class ${clazz.name} matches " +
                                "AD_SESSION_MANAGER pattern", LogLevel.INFO
                    )
                    return ClassPatterns.AD_SESSION_MANAGER
                }

                if (patternMatchForAppRequestClass(parameterTypes)) {
                    logger(
                        "ChartboostClassesIdentifier - Class ${clazz.name} matches " +
                                "APP_REQUEST pattern", LogLevel.INFO
                    )
                    return ClassPatterns.APP_REQUEST
                }

            if (patternMatchForAdUnitClass(parameterTypes)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${clazz.name} matches " +
                            "AD_UNIT pattern", LogLevel.INFO
                )
                return ClassPatterns.AD_UNIT
            }

            if (patternMatchForAdManagerClass(declaredMethods, declaredFields, parameterTypes)) {
                logger(
                    "ChartboostClassesIdentifier - Class ${clazz.name} matches " +
                            "AD_MANAGER pattern", LogLevel.INFO
                )
                return ClassPatterns.AD_MANAGER
            }
        }
        return ClassPatterns.NONE
    }

    private fun patternMatchForAdManagerClass(
        methods: Array<CtMethod>,
        fields: Array<CtField>,
        parameterTypes: Array<CtClass>
    ): Boolean {

        // Example: ten parameters, eight of them from com.chartboost.sdk, with the eighth (index
        // 7) named Mediation, plus 45 methods and 12 fields, returns true. Fewer than nine
        // parameters fails at once.
        if (parameterTypes.size >= 9) {
            // Match constructor param
            var completePackageMatch = 0
            for (param in parameterTypes) {
                // Only non-primitive types whose package starts with com.chartboost.sdk add to the
                // count.
                if (!param.isPrimitive && param.packageName.startsWith("com.chartboost.sdk")) {
                    completePackageMatch++
                }
            }

                // match the eighth parameter type
                if (completePackageMatch >= 8 &&
                    !parameterTypes[7].isPrimitive &&
                    parameterTypes[7].simpleName == "Mediation"
                ) {

                    // Match declared method count
                    if (methods.size in 40..50) {

                        // Match fields
                        if (fields.size in 10..20) {

                            return true
                        }
                    }
                }
            }

            return false
        }

    private fun patternMatchForAdSessionManagerClass(
        parameterTypes: Array<CtClass>,
        fields: Array<CtField>
    ): Boolean {

        // Needs at least seven parameters but checks only the first four: two Chartboost types,
        // then types whose simple names contain AtomicReference and ScheduledExecutorService.
        if (parameterTypes.size >= 7) {
            if (!parameterTypes[0].isPrimitive && parameterTypes[0].packageName.startsWith(
                    "com.chartboost.sdk"
                )
            ) {
                if (!parameterTypes[1].isPrimitive && parameterTypes[1].packageName.startsWith(
                        "com.chartboost.sdk"
                    )
                ) {
                    if (!parameterTypes[2].isPrimitive && parameterTypes[2].simpleName.contains("AtomicReference")) {
                        if (!parameterTypes[3].isPrimitive && parameterTypes[3].simpleName.contains(
                                "ScheduledExecutorService"
                            )
                        ) {

                            // The class must also declare a field of exactly
                            // com.chartboost.sdk.ads.Ad type and one of
                            // com.chartboost.sdk.callbacks.AdCallback type. The break ends the
                            // outer loop at the first Ad field, because the inner loop has already
                            // looked at every field for the callback type.
                            for (field in fields) {
                                if (field.type.name == "com.chartboost.sdk.ads.Ad") {

                                    for (f in fields) {
                                        if (f.type.name == "com.chartboost.sdk.callbacks.AdCallback") {
                                            return true
                                        }
                                    }
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }

        return false
    }

    /**
     * Returns the name of the first public declared field of clazz whose type equals targetType,
     * so one identified class can be reached from another. It returns null when either class is
     * missing, when no field matches, or when Javassist throws.
     */
    private fun getFieldFromClassForInjector(
        clazz: CtClass?,
        targetType: CtClass?,
        logger: (String, LogLevel) -> Unit
    ): String? {
        if (clazz == null || targetType == null) {
            return null
        }

        try {
            clazz.declaredFields.forEach { field ->
                if (Modifier.isPublic(field.modifiers) && field.type == targetType) {
                    logger("Field '${field.name}' of type ${targetType.name} found in ${clazz.name}", LogLevel.INFO)
                    // This return inside forEach leaves the whole function, so the search stops at
                    // the first match.
                    return field.name
                }
            }
            // No matching field found
            logger("No public final field of type ${targetType.name} found in ${clazz.name}", LogLevel.WARN)
        } catch (e: Exception) {
            logger(
                "Error finding public final field of type ${targetType.name} in ${clazz.name}: ${e.message}",
                LogLevel.ERROR
            )
        }
        return null
    }

    private fun patternMatchForAdUnitClass(parameterTypes: Array<CtClass>): Boolean {
        // Example: 25 parameters with 14 of simple name String, 2 of simple name Map, and at least
        // one non-primitive type whose package contains chartboost returns true. With 13 Strings
        // it returns false.
        if (parameterTypes.size >= 25) {
            // match multiple string type
            var countString = 0

            for (params in parameterTypes) {
                // Matching is by simple name alone, so any class named String or Map counts.
                if (params.simpleName == "String") {
                    countString++
                }
            }
            if (countString >= 14) {
                // match multiple map type
                var countMap = 0
                for (params in parameterTypes) {
                    if (params.simpleName == "Map") {
                        countMap++
                    }
                }
                if (countMap >= 2) {
                    // Any single non-primitive parameter whose package name contains lowercase
                    // chartboost is enough to finish the match.
                    for (param in parameterTypes) {
                        if (!param.isPrimitive) {
                            // match chartboost package
                            if (param.packageName.contains("chartboost", ignoreCase = false)) {
                                return true
                            }
                        }
                    }
                }
            }
        }

        return false
    }

    private fun patternMatchForAppRequestClass(parameterTypes: Array<CtClass>): Boolean {
        // Example: a constructor taking (int, String, String, SomeType, OtherType, boolean,
        // boolean) matches. Adding an eighth parameter or replacing the first int with Integer
        // fails.
        return parameterTypes.size == 7 &&
                parameterTypes[0].isPrimitive && parameterTypes[0].simpleName == "int" &&
                parameterTypes[1].simpleName == "String" &&
                parameterTypes[2].simpleName == "String" &&
                !parameterTypes[3].isPrimitive &&
                !parameterTypes[4].isPrimitive &&
                parameterTypes[5].isPrimitive && parameterTypes[5].simpleName == "boolean" &&
                parameterTypes[6].isPrimitive && parameterTypes[6].simpleName == "boolean"
    }

    fun identifyClassesInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit
    ) {
        for (classEntry in allClassesInJar) {
            try {
                // Only entries whose names contain com.chartboost.sdk.impl are loaded. The .class
                // suffix is removed to form the name passed to pool.get.
                if (classEntry.contains("com.chartboost.sdk.impl")) {
                    val clazz = pool.get(classEntry.removeSuffix(".class"))

                    // Match for specific patterns
                    val matchedClass = matchClassPattern(clazz, logger)
                    // A later class with the same role replaces the earlier one, so the last match
                    // in list order wins. NONE skips to the next entry.
                    when (matchedClass) {
                        ClassPatterns.APP_REQUEST -> appRequestClassForCB = clazz
                        ClassPatterns.AD_UNIT -> adUnitClassForCB = clazz
                        ClassPatterns.AD_MANAGER -> adManagerClassForCB = clazz
                        ClassPatterns.AD_SESSION_MANAGER -> adSessionManagerClassForCB = clazz

                        else -> continue
                    }
                }
            } catch (e: NotFoundException) {
                // A lookup or inspection failure is logged, and the scan goes on with the next
                // entry.
                logger("Class not found: $classEntry", LogLevel.WARN)
            } catch (e: Exception) {
                logger("Error processing class '$classEntry': ${e.message}", LogLevel.ERROR)
            }
        }

        // This runs only after the full scan, so every role found is known. Each step names the
        // field in one class that holds an instance of the next class in the chain, and a missing
        // class leaves both links that involve it null.
        fieldToAccessAdSessionManager =
            getFieldFromClassForInjector(adSessionManagerClassForCB, adManagerClassForCB, logger)
        fieldToAccessAppRequest =
            getFieldFromClassForInjector(adManagerClassForCB, appRequestClassForCB, logger)
        fieldToAccessAdUnit =
            getFieldFromClassForInjector(appRequestClassForCB, adUnitClassForCB, logger)
    }
}
