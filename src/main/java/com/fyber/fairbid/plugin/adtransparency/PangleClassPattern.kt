package com.fyber.fairbid.plugin.adtransparency

/**
 * The Pangle SDK class shapes that PangleClassesIdentifier.matchClassPattern tells apart; NONE
 * for a class that fits none of them.
 */
enum class PangleClassPattern {
    AD_CAMPAIGN_PANGLE_CLASS,
    AD_INFO_PANGLE_CLASS,
    AD_SLOT_CLASS,
    PAG_REWARDED_AD,
    PAG_INTERSTITIAL_AD,
    REWARDED_AD,
    INTERSTITIAL_AD,
    NONE
}
