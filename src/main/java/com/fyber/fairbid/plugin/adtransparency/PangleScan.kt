/*
 * The build plugin's part, run by hand: scans the classes of one jar for Pangle SDK classes and
 * prints what PangleClassesIdentifier found. Further jars (android.jar, say) only help the pool
 * resolve the types that the scanned classes use.
 */
package com.fyber.fairbid.plugin.adtransparency

import javassist.ClassPool
import java.util.jar.JarFile

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: PangleScan <jar to scan> [jars it uses...]" }
    val pool = ClassPool(true)
    args.forEach { pool.appendClassPath(it) }
    val classNames = JarFile(args[0]).use { jar ->
        jar.entries().asSequence().map { it.name }.filter { it.endsWith(".class") }
            .map { it.replace('/', '.') }.toList()
    }
    PangleClassesIdentifier.identifyClassesInJar(pool, classNames) { message, level ->
        println("$level: ${message.trimEnd()}")
    }
    with(PangleClassesIdentifier) {
        println("Ad campaign class: ${adCampaignPangleDataClass?.adCampaignClass?.name}")
        println("Ad info class: ${adInfoPangleDataClass?.adInfoClass?.name}")
        println("Interstitial ad class: ${interstitialAdPangleDataClass?.interstitialAdClass?.name}")
        println("Rewarded ad class: ${rewardedAdPangleDataClass?.rewardedAdClass?.name}")
    }
}
