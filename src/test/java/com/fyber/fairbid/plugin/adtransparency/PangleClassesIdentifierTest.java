/*
 * Builds classes in memory in the method-count shapes that the identifier matches, scans them by
 * name, and checks which result each class lands in. The identifier is a single shared object
 * whose results persist between scan calls. The first test therefore scans in two rounds: it
 * checks that the campaign result appears only in the second round, and that this result takes in
 * classes found in the first. The logger records each line as level plus message in log, which the
 * second test searches.
 */
package com.fyber.fairbid.plugin.adtransparency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import kotlin.Unit;

import org.junit.Test;

/** Scans classes made in memory in the shapes of the Pangle SDK's classes. */
public class PangleClassesIdentifierTest {
    private static final String PANGLE = "com.bytedance.sdk.openadsdk.";
    private final ClassPool pool = new ClassPool(true);
    /**
     * JSONObject is made empty in this pool because it is only needed as a return type;
     * ClassPool(true) supplies the JDK classes that get resolves.
     */
    private final CtClass jsonObject = pool.makeClass("org.json.JSONObject");
    private final CtClass string = get("java.lang.String");
    private final CtClass object = get("java.lang.Object");
    private final List<String> log = new ArrayList<>();
    private final PangleClassesIdentifier identifier = PangleClassesIdentifier.INSTANCE;

    /**
     * Wraps pool.get so that field initializers can call it, since pool.get declares a checked
     * exception.
     */
    private CtClass get(String name) {
        try {
            return pool.get(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs one scan with a logger that appends "LEVEL message" to log. The lambda returns
     * Unit.INSTANCE because the logger is a Kotlin function type returning Unit.
     */
    private void scan(String... classNames) {
        identifier.identifyClassesInJar(pool, List.of(classNames), (message, level) -> {
            log.add(level + " " + message);
            return Unit.INSTANCE;
        });
    }

    /** Adds count methods returning the given type, with the given parameters. */
    private static void addMethods(CtClass clazz, String name, CtClass returnType, int count, CtClass... params)
            throws Exception {
        for (int i = 0; i < count; i++) {
            // With count 1 the method keeps its plain name. Otherwise the suffixes 0 to count-1
            // keep the names distinct: update with 12 gives update0 to update11.
            clazz.addMethod(new CtMethod(returnType, count == 1 ? name : name + i, params, clazz));
        }
    }

    /** An ad with show, win and loss, told apart by the type its callback setter takes. */
    private CtClass adClass(String name, String callbackType) throws Exception {
        CtClass ad = pool.makeClass(name);
        addMethods(ad, "show", CtClass.voidType, 1, object);
        addMethods(ad, "win", CtClass.voidType, 1, CtClass.doubleType);
        addMethods(ad, "loss", CtClass.voidType, 1, CtClass.doubleType, string, string);
        // The interface named by callbackType is the setter's only parameter. The rewarded and
        // interstitial shapes differ only in this name.
        addMethods(ad, "setAdInteractionCallback", CtClass.voidType, 1, pool.makeInterface(callbackType));
        return ad;
    }

    /**
     * Ad-info shape: 2 String methods, 12 void methods, 2 boolean methods, 2 JSONObject methods
     * and 2 int methods, none with parameters.
     */
    private CtClass infoClass() throws Exception {
        CtClass info = pool.makeClass(PANGLE + "core.AdInfo");
        addMethods(info, "getText", string, 2);
        addMethods(info, "update", CtClass.voidType, 12);
        addMethods(info, "isSet", CtClass.booleanType, 2);
        addMethods(info, "toJson", jsonObject, 2);
        addMethods(info, "getCount", CtClass.intType, 2);
        return info;
    }

    @Test
    public void eachShapeLandsInItsResultAndTheCampaignOnlyOnceFound() throws Exception {
        CtClass rewarded = adClass(PANGLE + "reward.RewardedAd", PANGLE + "api.reward.PAGRewardedAdInteractionCallback");
        CtClass interstitial = adClass(PANGLE + "inter.InterstitialAd", PANGLE + "api.interstitial.PAGInterstitialAdInteractionCallback");
        CtClass info = infoClass();
        // The info name carries a .class suffix, as jar entries do, while the ad names have none;
        // the assertions expect both forms to resolve.
        scan(rewarded.getName(), interstitial.getName(), info.getName() + ".class");

        assertEquals(rewarded, identifier.getRewardedAdPangleDataClass().getRewardedAdClass());
        assertEquals(interstitial, identifier.getInterstitialAdPangleDataClass().getInterstitialAdClass());
        assertEquals(info, identifier.getAdInfoPangleDataClass().getAdInfoClass());
        assertNull(identifier.getAdInfoPangleDataClass().getAdConfigManager());
        // No campaign class has been scanned yet, so the campaign result is still null and the
        // info result has no config manager.
        assertNull(identifier.getAdCampaignPangleDataClass());

        CtClass configManager = pool.makeClass(PANGLE + "core.ConfigManager");
        // The campaign's superclass is what the info result later reports as its config manager.
        CtClass campaign = pool.makeClass(PANGLE + "core.AdCampaign", configManager);
        // Campaign shape: 30 String, 6 JSONObject, 100 void, 2 double, 40 boolean, 30 Object and
        // 23 int methods, 231 in all, on a public class.
        addMethods(campaign, "getText", string, 30);
        addMethods(campaign, "toJson", jsonObject, 6);
        addMethods(campaign, "update", CtClass.voidType, 100);
        addMethods(campaign, "getPrice", CtClass.doubleType, 2);
        addMethods(campaign, "isSet", CtClass.booleanType, 40);
        addMethods(campaign, "getValue", object, 30);
        addMethods(campaign, "getCount", CtClass.intType, 23);
        campaign.setModifiers(Modifier.PUBLIC);
        CtClass slot = pool.makeClass(PANGLE + "AdSlot");
        addMethods(slot, "getCodeId", string, 1);
        addMethods(slot, "setCodeId", CtClass.voidType, 1, string);
        addMethods(slot, "toJsonObj", jsonObject, 1);
        // The second scan holds only the slot and the campaign. The campaign result still picks up
        // the info, rewarded and interstitial classes kept from the first scan.
        scan(slot.getName(), campaign.getName());

        AdCampaignPangleDataClass found = identifier.getAdCampaignPangleDataClass();
        assertEquals(campaign, found.getAdCampaignClass());
        assertEquals(slot, found.getAdSlotClass());
        assertEquals(info, found.getAdInfoClass());
        assertEquals(rewarded, found.getRewardedAdClass());
        assertEquals(interstitial, found.getInterstitialAdClass());
        assertEquals(configManager, identifier.getAdInfoPangleDataClass().getAdConfigManager());
    }

    @Test
    public void classesOutsidePangleAreSkippedAndMissingOnesLogged() throws Exception {
        String callback = PANGLE + "api.reward.PAGRewardedAdInteractionCallback";
        CtClass rewarded = adClass(PANGLE + "reward.RewardedVideoAd", callback);
        // This class has the same shape as a match but lies outside the PANGLE prefix, so the scan
        // is expected to skip it without logging its name.
        CtClass outside = adClass("com.example.RewardedAd", callback + "2");
        scan(PANGLE + "Missing", rewarded.getName(), outside.getName());

        // A name the pool cannot find is logged as an error ending in a newline, and the names
        // after it are still scanned.
        assertTrue(log.contains("ERROR Class not found: " + PANGLE + "Missing\n"));
        assertEquals(rewarded, identifier.getRewardedAdPangleDataClass().getRewardedAdClass());
        assertFalse(log.stream().anyMatch(line -> line.contains("com.example")));
    }
}
