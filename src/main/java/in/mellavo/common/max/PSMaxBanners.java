/*
 * Manages one AppLovin MAX banner view for the game, using ad unit records kept in static maps.
 * init builds the view in the activity's content view and tells the Flutter side it is ready; it
 * needs setActivity to have run and the ad units to have been registered. load posts an ad request
 * on the UI thread, and the onLoaded and onAdLoadFailed callbacks update the shared flags and
 * report load status. showPlacement and hidePlacement switch visibility and auto refresh according
 * to shouldShow. A second, Flutter banner id is only used for tracking in the load callbacks.
 */
package in.mellavo.common.max;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import in.crossword.wordplanet.R;
import in.mellavo.AdsGameSpecific;
import in.mellavo.Util;
import in.mellavo.common.AdUnit;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.mopub.PSMopubAds;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PSMaxBanners {

    /**
     * Set when a request is posted and cleared by the main banner's load callbacks; showPlacement
     * returns false while it is set.
     */
    private static boolean loadInProgress;
    /**
     * Whether the current screen wants the banner; load reads it to hide a freshly requested
     * banner, and onLoaded reads it to show one.
     */
    private static boolean shouldShow;
    /**
     * updateAdUnit ignores every update until init has run.
     */
    private static boolean isInitDone = false;
    private static Activity activity;
    /**
     * Maps a MAX ad unit id to an AdUnit name, which is then the key into adUnitsMap.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    private static MaxAdView maxAdView;
    private static String keywords = null;
    private static Map<String, Object> localExtras = null;

    private static boolean isBannerLoaded;
    /**
     * Ad unit id of the main banner chosen by updateBannerPlacement, or empty when no unit name
     * starts with BANNER.
     */
    private static String MOPUB_BANNER_PLACEMENT = "";
    private static String MOPUB_BANNER_PLACEMENT_FLUTTER = "";
    /**
     * Time of the last load call, used to report how long a failed request took.
     */
    private static long adRequesTime = 0;

    /**
     * Each call moves the banner, if it is already attached somewhere, into a new 50dp
     * RelativeLayout in the game frame. An emptied previous layout is removed from the frame.
     */
    public static void changeBannerPosition(){
        activity.runOnUiThread(() -> {
            RelativeLayout relativeLayout = new RelativeLayout(activity);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, 50,
                            activity.getResources().getDisplayMetrics()));

            // The banner goes to the top only when both conditions agree; in every other case it
            // goes to the bottom.
            if (AdsGameSpecific.getIsBannerAtTop() && !AdsGameSpecific.shouldDisplayBannerAtBottom()) {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (maxAdView != null && maxAdView.getParent() != null) {
                ViewGroup oldParent = (ViewGroup) maxAdView.getParent();
                oldParent.removeView(maxAdView);
                if (oldParent instanceof RelativeLayout && oldParent.getChildCount() == 0
                        && oldParent.getParent() == AdsGameSpecific.getFrameLayout()) {
                    AdsGameSpecific.getFrameLayout().removeView(oldParent);
                }
                // The new layout is added only when the banner already had a parent, so an
                // unattached banner gets no empty layout.
                AdsGameSpecific.getFrameLayout().addView(relativeLayout);
                relativeLayout.addView(maxAdView, params);
            }
        });
    }

    /**
     * Resolves in two steps, id to name and then name to unit, and returns null when either lookup
     * misses.
     */
    public static AdUnit getAdUnitForAdUnitId(String mPubKey) {
        try {
            String adUnitKey = adUnitToPlacement.get(mPubKey);
            return adUnitsMap.get(adUnitKey);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * The argument is not read; the result only says whether a view existed to start a load, not
     * whether the load succeeds.
     */
    public static boolean getBids(int i){
        if(maxAdView == null ) return false;
        load();
        return true;
    }

    /**
     * The screen is stored so a later showPlacement can detect a screen change; clearing
     * shouldShow also keeps a banner that finishes loading later hidden.
     */
    public static boolean hidePlacement(String screen, String puzzleInfo) {
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(false);
        if (maxAdView != null) {
            activity.runOnUiThread(() -> {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();
                PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT), "hidden", "", "");
            });
        }
        return true;
    }

    public static void init(){
        // The placement must be resolved first, because the view is built with that id; with no
        // BANNER unit registered, the id is empty.
        updateBannerPlacement();

        maxAdView = new MaxAdView(MOPUB_BANNER_PLACEMENT, activity);
        maxAdView.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
        maxAdView.setExtraParameter("adaptive_banner", "true");
        // The adaptive height is in dp and is converted to pixels for the layout params.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int bannerHeightDp = AppLovinSdkUtils.dpToPx(activity, height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bannerHeightDp);
        if (AdsGameSpecific.getIsBannerAtTop()){
            params.gravity = Gravity.TOP;
        } else {
            params.gravity = Gravity.BOTTOM;
        }
        maxAdView.setLayoutParams(params);

        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(maxAdView);
        String debugMsg = "max log: banner: calling to load banner " + MOPUB_BANNER_PLACEMENT;

        AdsGameSpecific.setBannerAdListener(maxAdView);
        isInitDone = true;
        // Any failure to add a field is swallowed, so the initComplete message is still sent.
        JSONObject dataJson = PSMopubAds.getBaseParamsForDartCall("initComplete",null);
        try {
            dataJson.put("mType", 2);
            dataJson.put("isPayer",AdsGameSpecific.getIsPayer());
            dataJson.put("variant",0);
            dataJson.put("adExpiryVariant",AdsGameSpecific.getAdExpiryVariant());
        } catch (Exception e){
        }
        FlutterBridge.sendDataToFlutterModule(dataJson.toString(),false);
    }

    /**
     * Records the unit by name only; the id-to-name mapping is filled in later by
     * updateBannerPlacement.
     */
    public static void initAdUnit(AdUnit adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    public static boolean load() {

        // Looked up before switching threads; when null, tracking gets a null unit and the view's
        // placement is left unchanged.
        final AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);

        if(maxAdView == null){
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request_fail", "", "");
            return false;
        }
        activity.runOnUiThread(() -> {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnit, "request", "", "");
            loadInProgress = true;
            Log.e("WordPlanet", "max log: banner: keywwords for mopub" + keywords);

            if (adUnit != null) {
                maxAdView.setPlacement(adUnit.getName());
            }
            adRequesTime = Util.getCurrentTimestamp();
            maxAdView.loadAd();
            // The ad is still fetched for a screen that hides the banner, but the view stays gone
            // without refresh until showPlacement or onLoaded shows it.
            if (!shouldShow) {
                maxAdView.setVisibility(View.GONE);
                maxAdView.stopAutoRefresh();
            }
        });
        return true;
    }

    public static void onAdClicked(MaxAd maxAd) {
        AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
        PSMopubAds.updateForAdClick(adUnit);
        PSMaxAds.sendAdTrackingWithAdUnitId(adUnit , "click", maxAd.getCreativeId(), maxAd.getNetworkName());
    }

    /**
     * A failure from the Flutter id is reported under BANNER_FLUTTER and leaves the main banner's
     * flags untouched. The error text is cut to at most 50 characters, so a 120-character message
     * reports its first 50.
     */
    public static void onAdLoadFailed(String adUnitId, MaxError error) {
        String debugMsg = "max log: banner: banner failed, " + error.toString() + " - " + MOPUB_BANNER_PLACEMENT;
        if (adUnitId.equals(MOPUB_BANNER_PLACEMENT_FLUTTER)) {
            PSMaxAds.sendAdTrackingWithAdUnitId(adUnitsMap.get("BANNER_FLUTTER"), "load_fail", error.toString().substring(0, Math.min(50, error.toString().length())), ""+(Util.getCurrentTimestamp() - adRequesTime));
        } else {
            loadInProgress = false;
            isBannerLoaded = false;
            AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
            PSMopubAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
            PSMaxAds.sendAdTrackingWithAdUnitId( adUnit , "load_fail", error.toString().substring(0, Math.min(50, error.toString().length())), ""+(Util.getCurrentTimestamp() - adRequesTime));
        }
    }

    public static void onAdCollapsed(MaxAd maxAd) {
    }

    public static void onAdExpanded(MaxAd maxAd) {
    }

    /**
     * For the main banner, this clears loadInProgress, marks the banner loaded and shows it if
     * shouldShow is set. It passes the current screen, so showPlacement sees no screen change and
     * sends no view event.
     */
    public static void onLoaded(MaxAd maxAd) {
        String debugMsg = "max log: banner: banner loaded: id " + MOPUB_BANNER_PLACEMENT + ", network " + maxAd.getNetworkName();
        AdUnit loadedUnit = getAdUnitForAdUnitId(maxAd.getAdUnitId());
        if (maxAd.getAdUnitId().equals(MOPUB_BANNER_PLACEMENT_FLUTTER)){
            loadedUnit = adUnitsMap.get("BANNER_FLUTTER");
        } else {
            loadInProgress = false;
            isBannerLoaded = true;
            AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
            PSMopubAds.updatePlacementLoadStatus(isBannerLoaded, adUnit);
            if (shouldShow) {
                debugMsg = "max log: banner loaded - and being shown: " + MOPUB_BANNER_PLACEMENT;
                showPlacement(PSMopubAds.screen, PSMopubAds.puzzleInfo);
            }
        }
        // The Flutter banner is tracked with its own unit; the main banner is looked up by the
        // loaded ad's own id.
        PSMaxAds.sendAdTrackingWithAdUnitId( loadedUnit, "load", maxAd.getNetworkName(), "" );
    }

    /**
     * Every other method uses this activity, so it must be set before init, load or any show or
     * hide call.
     */
    public static void setActivity(Activity activity){
        PSMaxBanners.activity = activity;
    }

    public static void setKeywords(String keywords) {
        Log.e("WordPlanet", "max log: banner: setting keywords - " + PSMaxBanners.keywords + " - " + keywords);
    }

    public static void setLocalExtras(Map<String, Object> localExtras) {
        String debugMsg = "max log: banner: setting local extras - " + PSMaxBanners.localExtras + " - " + localExtras;
    }

    public static void setMopubBannerPlacementFlutter(String MOPUB_BANNER_PLACEMENT_FLUTTER){
        PSMaxBanners.MOPUB_BANNER_PLACEMENT_FLUTTER = MOPUB_BANNER_PLACEMENT_FLUTTER;
    }

    public static void setShouldShowPlacement(boolean shouldShow) {
        PSMaxBanners.shouldShow = shouldShow;
    }

    /**
     * shouldShow is set before the early returns, so a load still in progress shows the banner
     * when it completes. An unloaded banner triggers a new load instead of being shown.
     */
    public static boolean showPlacement(String screen, String puzzleInfo) {
        String oldScreen = PSMopubAds.screen;
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;
        setShouldShowPlacement(true);
        if (AdsGameSpecific.shouldChangeBannerPosition()){
            changeBannerPosition();
        }

        if(loadInProgress) return false;
        if(maxAdView == null) return false;

        if (!isBannerLoaded) return getBids(0);

        if(maxAdView != null) {
            activity.runOnUiThread(() -> {
                maxAdView.setVisibility(View.VISIBLE);
                maxAdView.startAutoRefresh();
                // A view event is sent only on a screen change: moving from "game" to "menu" sends
                // one, but showing "game" again does not.
                if(!oldScreen.equals(screen)) {
                    PSMaxAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT), "view", ""+ PSUtil.isOnline(), "");
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Non-Flutter updates register the unit, choose the main placement again and start a fresh
     * load.
     */
    public static void updateAdUnit(AdUnit adUnit){
        if(!isInitDone) return;
        // ad type 4 is the Flutter banner
        if (adUnit.getPsAdType() == 4){
            adUnitsMap.put(adUnit.getName(), adUnit);
            MOPUB_BANNER_PLACEMENT_FLUTTER = adUnit.getAdUnitId();
        } else {
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            adUnitsMap.put(adUnit.getName(), adUnit);
            updateBannerPlacement();
            load();
        }
    }

    /**
     * HashMap order is unspecified, so when several names start with BANNER (BANNER_FLUTTER also
     * matches), which one wins is not fixed. Entries after the first match are not added to
     * adUnitToPlacement.
     */
    private static void updateBannerPlacement() {

        for (Map.Entry<String, AdUnit> keyToAdUnit : adUnitsMap.entrySet()) {
            AdUnit adUnit = keyToAdUnit.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            if(adUnit.getName().startsWith("BANNER")){
                MOPUB_BANNER_PLACEMENT = adUnit.getAdUnitId();
                return;
            }
        }
        // Reached when no name matches, including when the map is empty.
        MOPUB_BANNER_PLACEMENT = "";
    }

}
