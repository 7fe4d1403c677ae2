/*
 * Scans the classes of a jar for ones under com.bytedance.sdk.openadsdk and recognises particular
 * Pangle SDK classes by their shape rather than their names: declared method names, parameter
 * counts and types, tallies of return types, field counts and modifiers. identifyClassesInJar
 * loads each candidate through the given javassist ClassPool and asks matchClassPattern which
 * single pattern it fits. It stores each hit in a private slot, then rebuilds the public
 * data-class properties from whichever slots are filled so far. Callers should therefore read
 * those properties only after the scan returns. All state lives in this singleton and is never
 * cleared, so a second scan keeps earlier matches unless new ones overwrite them.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.ClassPool
import javassist.CtClass
import javassist.CtField
import javassist.CtMethod
import javassist.Modifier
import javassist.NotFoundException

object PangleClassesIdentifier {
    /**
     * Slots for matched classes. Each stays null until a class fits its pattern, and a later class
     * fitting the same pattern replaces the earlier one.
     */
    private var adSlotPangleClass: CtClass? = null
    private var adCampaignPangleClass: CtClass? = null
    private var adInfoPangleClass: CtClass? = null
    private var adConfigManagerPangleClass: CtClass? = null

    private var pagRewardedAd: CtClass? = null
    private var pagInterstitialAd: CtClass? = null
    private var rewardedAd: CtClass? = null
    private var interstitialAd: CtClass? = null

    /**
     * Results read by callers. They are rebuilt after every candidate class, so only their values
     * after identifyClassesInJar returns reflect the whole jar.
     */
    var adCampaignPangleDataClass: AdCampaignPangleDataClass? = null
    var adInfoPangleDataClass: AdInfoPangleDataClass? = null
    var interstitialAdPangleDataClass: InterstitialAdPangleDataClass? = null
    var rewardedAdPangleDataClass: RewardedAdPangleDataClass? = null

    /**
     * Entries are expected to look like dotted class names, optionally ending in ".class".
     * Anything outside the Pangle package is skipped without being loaded.
     */
    fun identifyClassesInJar(
        pool: ClassPool,
        allClassesInJar: List<String>,
        logger: (String, LogLevel) -> Unit
    ) {
        allClassesInJar.forEach { className ->
            try {
                if (className.contains("com.bytedance.sdk.openadsdk")) {
                    // removeSuffix leaves the name unchanged when there is no ".class" ending.
                    // pool.get throws NotFoundException for a name the pool cannot resolve, and
                    // the catch below logs it and moves on to the next entry.
                    val clazz = pool.get(className.removeSuffix(suffix = ".class"))
                    // A class receives at most one pattern: the first test in matchClassPattern
                    // that passes.
                    when (matchClassPattern(clazz, logger)) {
                        PangleClassPattern.AD_CAMPAIGN_PANGLE_CLASS -> {
                            adCampaignPangleClass = clazz
                        }
                        PangleClassPattern.AD_INFO_PANGLE_CLASS -> {
                            adInfoPangleClass = clazz
                        }
                        PangleClassPattern.AD_SLOT_CLASS -> {
                            adSlotPangleClass = clazz
                        }
                        PangleClassPattern.PAG_REWARDED_AD -> {
                            pagRewardedAd = clazz
                        }
                        PangleClassPattern.PAG_INTERSTITIAL_AD -> {
                            pagInterstitialAd = clazz
                        }
                        PangleClassPattern.REWARDED_AD -> {
                            rewardedAd = clazz
                        }
                        PangleClassPattern.INTERSTITIAL_AD -> {
                            interstitialAd = clazz
                        }
                        PangleClassPattern.NONE -> {
                            // Do Nothing
                        }
                    }
                    // The superclass of the campaign class is treated as the config-manager class.
                    // It stays null until a campaign class has been found.
                    adConfigManagerPangleClass = adCampaignPangleClass?.superclass
                    // This runs for every Pangle class, not only after the last one. The factories
                    // are therefore called with whatever subset of slots is filled at that point,
                    // including all nulls.
                    adCampaignPangleDataClass = AdCampaignPangleDataClass.createInstance(
                        adCampaignClass = adCampaignPangleClass,
                        adSlotClass = adSlotPangleClass,
                        adInfoClass = adInfoPangleClass,
                        interstitialAdClass = interstitialAd,
                        rewardedAdClass = rewardedAd,
                        logger
                    )
                    adInfoPangleDataClass = AdInfoPangleDataClass.createInstance(
                        adInfoClass = adInfoPangleClass,
                        adConfigManager = adConfigManagerPangleClass,
                        logger
                    )
                    // A wrapper exists only while the matching class is known; otherwise the
                    // property is reset to null on each pass.
                    interstitialAdPangleDataClass = interstitialAd?.let {
                        InterstitialAdPangleDataClass(it)
                    }
                    rewardedAdPangleDataClass = rewardedAd?.let {
                        RewardedAdPangleDataClass(it)
                    }
                }
            } catch (e: NotFoundException) {
                // Failures are logged per class and never stop the loop, so one bad class cannot
                // end the scan.
                logger("Class not found: $className\n", LogLevel.ERROR)
            } catch (e: Exception) {
                logger("Error processing class '$className': ${e.message}\n", LogLevel.ERROR)
            }
        }
    }

    /**
     * Tests run in a fixed order, and the first match wins. Interstitial and rewarded ads share
     * the same show, win and loss shape, so only their callback parameter tells them apart. AdSlot
     * is tested last, so a class that also fits AdInfo or AdCampaign is reported as one of those
     * instead.
     */
    private fun matchClassPattern(clazz: CtClass, logger: (String, LogLevel) -> Unit): PangleClassPattern {
        val fields = clazz.declaredFields
        val methods = clazz.declaredMethods
        val modifier = clazz.modifiers

        if (patternMatchForInterstitialAdClass(methods)) {
            logger("PangleClassesIdentifier - matchClassPattern - patternMatchForInterstitialAdClass: ${clazz.name}", LogLevel.INFO)
            return PangleClassPattern.INTERSTITIAL_AD
        }
        if (patternMatchForRewardedAdClass(methods)) {
            logger("PangleClassesIdentifier - matchClassPattern - patternMatchForRewardedAdClass: ${clazz.name}", LogLevel.INFO)
            return PangleClassPattern.REWARDED_AD
        }
        if (patternMatchForPagInterstitialAdClass(clazz)) {
            logger("PangleClassesIdentifier - matchClassPattern - patternMatchForPagInterstitialAdClass: ${clazz.name}", LogLevel.INFO)
            return PangleClassPattern.PAG_INTERSTITIAL_AD
        }
        if (patternMatchForPagRewardedAdClass(clazz)) {
            logger("PangleClassesIdentifier - matchClassPattern - patternMatchForPagRewardedAdClass: ${clazz.name}", LogLevel.INFO)
            return PangleClassPattern.PAG_REWARDED_AD
        }
        if (patternMatchForAdInfoClass(fields, methods)) {
            logger("PangleClassesIdentifier - matchClassPattern - patternMatchForAdInfoClass: ${clazz.name}", LogLevel.INFO)
            return PangleClassPattern.AD_INFO_PANGLE_CLASS
        }
        if (patternMatchForAdCampaignClass(modifier, methods)) {
            logger("PangleClassesIdentifier - matchClassPattern - patternMatchForAdCampaignClass: ${clazz.name}", LogLevel.INFO)
            return PangleClassPattern.AD_CAMPAIGN_PANGLE_CLASS
        }
        if (patternMatchForAdSlotClass(methods)) {
            logger("PangleClassesIdentifier - matchClassPattern - patternMatchForAdSlotClass: ${clazz.name}", LogLevel.INFO)
            return PangleClassPattern.AD_SLOT_CLASS
        }

        return PangleClassPattern.NONE
    }

    //region AdSlot Class Identification Pattern
    private fun patternMatchForAdSlotClass(methods: Array<out CtMethod>): Boolean {
        // A getter means a non-void, parameterless method named get... or is..., so isEnabled()
        // returning boolean counts.
        val hasGetterMethod = methods.any {
            it.returnType !=
                    CtClass.voidType && (it.name.startsWith("get") || it.name.startsWith("is")) && it.parameterTypes.isEmpty()
        }
        // Any method named set... with exactly one parameter counts, whatever it returns.
        val hasSetterMethod = methods.any { it.name.startsWith("set") && it.parameterTypes.size == 1 }
        // The && binds tighter than the ||. A method therefore qualifies when it returns a type
        // whose simple name contains JSONObject, or when it takes exactly one parameter whose name
        // contains JSONObject.
        val hasFromJsonMethod = methods.any {
            (it.name == "toJsonObj" || it.name == "fromJson") && (it.returnType.simpleName.contains(
                "JSONObject"
            ) || it.parameterTypes.size == 1 &&
                    it.parameterTypes[0].name.contains("JSONObject"))
        }

        // All three method kinds must be present in the same class.
        return hasGetterMethod && hasSetterMethod && hasFromJsonMethod
    }
    //endregion

    //region PAGRewardedAd Class Identification Pattern
    private fun patternMatchForPagRewardedAdClass(clazz: CtClass): Boolean {
        val methods = clazz.declaredMethods

        // The request type must be the second of exactly three parameters. Index 1 is only read
        // after the size check has passed.
        val containsLoadAdMethod = methods.any { method ->
            method.name == "loadAd" &&
                    method.parameterTypes.size == 3 &&
                    method.parameterTypes[1].simpleName.contains("PAGRewardedRequest")
        }

        // simpleName is matched with contains, so any type name that includes the listener name
        // also passes.
        val containsSetAdInteractionListener = methods.any { method ->
            method.name == "setAdInteractionListener" &&
                    method.parameterTypes.size == 1 &&
                    method.parameterTypes[0].simpleName.contains("PAGRewardedAdInteractionListener")
        }

        return containsLoadAdMethod && containsSetAdInteractionListener
    }
    //endregion

    //region PangleInterstitialAd Class Identification Pattern
    private fun patternMatchForPagInterstitialAdClass(clazz: CtClass): Boolean {
        val methods = clazz.declaredMethods

        val containsLoadAdMethod = methods.any { method ->
            method.name == "loadAd" &&
                    method.parameterTypes.size == 3 &&
                    method.parameterTypes[1].simpleName.contains("PAGInterstitialRequest")
        }

        val containsSetAdInteractionListener = methods.any { method ->
            method.name == "setAdInteractionListener" &&
                    method.parameterTypes.size == 1 &&
                    method.parameterTypes[0].simpleName.contains("PAGInterstitialAdInteractionListener")
        }

        return containsLoadAdMethod && containsSetAdInteractionListener
    }
    //endregion

    //region RewardedAd Class Identification Pattern
    private fun patternMatchForRewardedAdClass(methods: Array<out CtMethod>): Boolean {
        // The parameter types of show and win are not checked, only their counts, which gives 1
        // for show, 1 for win and 3 for loss.
        val containsShowMethod = methods.any { method ->
            method.name == "show" &&
                    method.parameterTypes.size == 1
        }

        val containsWinMethod = methods.any { method ->
            method.name == "win" &&
                    method.parameterTypes.size == 1
        }

        val containsLossMethod = methods.any { method ->
            method.name == "loss" &&
                    method.parameterTypes.size == 3
        }

        // This callback type is the only difference from the interstitial pattern, and it is
        // compared against the parameter's full class name.
        val containsSetAdInteractionCallback = methods.any { method ->
            method.name == "setAdInteractionCallback" &&
                    method.parameterTypes.size == 1 &&
                    method.parameterTypes[0].name.contains("PAGRewardedAdInteractionCallback")
        }

        return containsShowMethod && containsWinMethod && containsLossMethod && containsSetAdInteractionCallback
    }
    //endregion

    //region InterstitialAd Class Identification Pattern
    private fun patternMatchForInterstitialAdClass(methods: Array<out CtMethod>): Boolean {
        // The shape is identical to the rewarded test except for the callback type. Because this
        // test runs first in matchClassPattern, a class that carried both callback setters would
        // be reported as interstitial.
        val containsShowMethod = methods.any { method ->
            method.name == "show" &&
                    method.parameterTypes.size == 1
        }

        val containsWinMethod = methods.any { method ->
            method.name == "win" &&
                    method.parameterTypes.size == 1
        }

        val containsLossMethod = methods.any { method ->
            method.name == "loss" &&
                    method.parameterTypes.size == 3
        }

        val containsSetAdInteractionCallback = methods.any { method ->
            method.name == "setAdInteractionCallback" &&
                    method.parameterTypes.size == 1 &&
                    method.parameterTypes[0].name.contains("PAGInterstitialAdInteractionCallback")
        }

        return containsShowMethod && containsWinMethod && containsLossMethod && containsSetAdInteractionCallback
    }
    //endregion

    //region AdInfo Class Identification Pattern
    private fun patternMatchForAdInfoClass(fields: Array<out CtField>, methods: Array<out CtMethod>): Boolean {
        // Either the field count and fixed method layout both fit, or the return-type tallies
        // alone fit. The second route lets a class through even when its field count is outside
        // 10..13.
        return (adInfoClassFieldsCheck(fields) && adInfoClassMethodsCheck(methods)) ||
                adInfoClassMethodsCountCheck(methods)
    }
    //endregion

    //region AdCampaign Class Identification Pattern
    private fun patternMatchForAdCampaignClass(modifier: Int, methods: Array<out CtMethod>): Boolean {
        // The class modifier is passed as well because the campaign test requires the exact
        // modifier set to be public.
        return adCampaignClassMethodsCheck(methods, modifier)
    }
    //endregion

    //region AdInfo Class Methods Checking Helper Functions
    private fun adInfoClassMethodsCheck(methods: Array<out CtMethod>): Boolean {
        // This depends on the order in which declaredMethods lists methods, and it ignores method
        // 0. It is reached only after the field check passes, and it reads index 5. A class with
        // fewer than six methods therefore throws, and the caller logs the error and skips the
        // class.
        return methods[1].returnType.simpleName.contains("void") &&
                methods[2].returnType.simpleName.contains("void") &&
                methods[3].returnType.simpleName.contains("void") &&
                methods[4].returnType.simpleName.contains("List") &&
                methods[5].returnType.simpleName.contains("String")
    }

    /**
     * Example: 30 methods, of which 3 return String, 15 return void, 4 return boolean and 2 return
     * JSONObject, pass. With only one JSONObject-returning method the same class fails. Matching
     * uses contains on simple names, so arrays such as String[] also count.
     */
    private fun adInfoClassMethodsCountCheck(methods: Array<out CtMethod>): Boolean {
        // Each count is only taken once the previous check has passed
        return methods.size in 20..42 &&
                methods.count { it.returnType.simpleName.contains("String") } > 1 &&
                methods.count { it.returnType.simpleName.contains("void") } in 12..22 &&
                methods.count { it.returnType.simpleName.contains("boolean") } in 2..6 &&
                methods.count { it.returnType.simpleName.contains("JSONObject") } > 1
    }
    //endregion

    //region AdCampaign Class Methods Checking Helper Functions
    private fun adCampaignClassMethodsCheck(methods: Array<out CtMethod>, modifier: Int): Boolean {
        // Each count is only taken once the previous check has passed
        return methods.size > 230 &&
                methods.count { it.returnType.simpleName.contains("String") } in 25..33 &&
                methods.count { it.returnType.simpleName.contains("JSONObject") } in 4..8 &&
                methods.count { it.returnType.simpleName.contains("void") } in 90..140 &&
                methods.count { it.returnType.simpleName.contains("double") } > 1 &&
                methods.count { it.returnType.simpleName.contains("boolean") } in 30..55 &&
                methods.count { !it.returnType.isPrimitive } in 60..80 &&
                modifier == Modifier.PUBLIC
    }
    //endregion

    //region Fields Checking Helper Functions
    private fun adInfoClassFieldsCheck(fields: Array<out CtField>): Boolean {
        // Counts every field declared in the class itself, static ones included, and no inherited
        // fields.
        return fields.size in 10..13
    }
    //endregion
}
