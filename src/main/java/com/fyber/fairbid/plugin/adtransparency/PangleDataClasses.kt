/*
 * The results of PangleClassesIdentifier.identifyClassesInJar: the Pangle SDK classes found in a
 * jar, grouped around the class that each result is named for.
 */
package com.fyber.fairbid.plugin.adtransparency

import com.fyber.fairbid.plugin.adtransparency.utils.LogLevel
import javassist.CtClass

/**
 * The ad campaign class, with the ad slot, ad info and ad classes found beside it (each null while
 * not found).
 */
data class AdCampaignPangleDataClass(
    val adCampaignClass: CtClass,
    val adSlotClass: CtClass?,
    val adInfoClass: CtClass?,
    val interstitialAdClass: CtClass?,
    val rewardedAdClass: CtClass?
) {
    companion object {
        /**
         * Called after every Pangle class of a scan with the slots filled so far: null while the
         * campaign class is not known yet.
         */
        fun createInstance(
            adCampaignClass: CtClass?,
            adSlotClass: CtClass?,
            adInfoClass: CtClass?,
            interstitialAdClass: CtClass?,
            rewardedAdClass: CtClass?,
            logger: (String, LogLevel) -> Unit
        ): AdCampaignPangleDataClass? {
            if (adCampaignClass == null) return null
            logger("AdCampaignPangleDataClass - createInstance: ${adCampaignClass.name}", LogLevel.INFO)
            return AdCampaignPangleDataClass(adCampaignClass, adSlotClass, adInfoClass, interstitialAdClass, rewardedAdClass)
        }
    }
}

/**
 * The ad info class, with the config manager class (the campaign class's superclass), null while
 * no campaign class is found.
 */
data class AdInfoPangleDataClass(
    val adInfoClass: CtClass,
    val adConfigManager: CtClass?
) {
    companion object {
        /**
         * Called like AdCampaignPangleDataClass.createInstance: null while the info class is not
         * known yet.
         */
        fun createInstance(
            adInfoClass: CtClass?,
            adConfigManager: CtClass?,
            logger: (String, LogLevel) -> Unit
        ): AdInfoPangleDataClass? {
            if (adInfoClass == null) return null
            logger("AdInfoPangleDataClass - createInstance: ${adInfoClass.name}", LogLevel.INFO)
            return AdInfoPangleDataClass(adInfoClass, adConfigManager)
        }
    }
}

/**
 * The interstitial ad class.
 */
data class InterstitialAdPangleDataClass(val interstitialAdClass: CtClass)

/**
 * The rewarded ad class.
 */
data class RewardedAdPangleDataClass(val rewardedAdClass: CtClass)
