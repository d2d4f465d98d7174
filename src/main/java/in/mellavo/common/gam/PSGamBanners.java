/*
 * Drives a single Ad Manager banner view kept in static state. setActivity has to be called before
 * init, which builds the view, attaches it to the content root and tells Flutter that init is
 * complete. Ad units are registered by name, and updateBannerPlacement picks the main banner's ad
 * unit id, with adUnitToPlacement mapping ids back to names for tracking. showPlacement and
 * hidePlacement set shouldShow and the view's visibility, while load issues requests whose
 * listener callbacks update the loaded and in-progress flags and show the banner if it is still
 * wanted. A second Flutter banner id is recognized in the callbacks and tracked apart from the
 * main flags.
 */
package in.mellavo.common.gam;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import in.mellavo.AdsGameSpecific;
import in.mellavo.common.AdUnit;
import in.mellavo.common.PSUtil;
import in.mellavo.common.flutter.FlutterBridge;
import in.mellavo.common.mopub.PSMopubAds;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class PSGamBanners {

    /**
     * Ad unit id, not name, of the main banner; it stays empty until a unit whose name starts with
     * "BANNER" is registered.
     */
    private static String MOPUB_BANNER_PLACEMENT = "";
    /**
     * The callbacks compare the view's ad unit id with this value to route Flutter banner events
     * apart from the main banner.
     */
    private static String MOPUB_BANNER_PLACEMENT_FLUTTER = "";

    /**
     * Maps ad unit id to placement name; getAdUnitForAdUnitId goes through it into adUnitsMap.
     */
    private static HashMap<String, String> adUnitToPlacement = new HashMap<>();
    private static HashMap<String, AdUnit> adUnitsMap = new HashMap<>();

    /**
     * Whether the game currently wants the banner visible; read after loadAd is called and again
     * when a load completes.
     */
    private static boolean shouldShow = false;
    private static boolean isBannerLoaded = false;
    private static boolean isInitDone = false;
    /**
     * Set on the UI thread when a request is issued and cleared by the main banner's onLoaded or
     * onFailed; while it is true, showPlacement returns false without starting a new load.
     */
    private static boolean loadInProgress = false;

    private static String keywords = null;
    private static Map<String,Object> localExtras=null;

    private static Activity activity;
    private static AdManagerAdView adManagerAdView;

    /**
     * When the banner already has a parent, each call moves it into a new 50dp-tall RelativeLayout
     * in the game frame and removes the previous such layout.
     */
    public static void changeBannerPosition(){
        activity.runOnUiThread(() -> {
            RelativeLayout rl = new RelativeLayout(activity);
            // Height is 50dp converted to pixels, e.g. 100 px at density 2.0.
            RelativeLayout.LayoutParams rllp  = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,activity.getResources().getDisplayMetrics()));
            if(AdsGameSpecific.getIsBannerAtTop() && !AdsGameSpecific.shouldDisplayBannerAtBottom()){
                rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }else{
                rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (adManagerAdView != null && adManagerAdView.getParent() != null) {
                ViewGroup oldParent = (ViewGroup) adManagerAdView.getParent();
                oldParent.removeView(adManagerAdView);
                // Only a RelativeLayout sitting directly in the game frame, as made by an earlier
                // call, is removed; any other parent, such as the content root used by init, is
                // kept.
                if (oldParent instanceof RelativeLayout && oldParent.getParent() == AdsGameSpecific.getFrameLayout()) {
                    AdsGameSpecific.getFrameLayout().removeView(oldParent);
                }
                AdsGameSpecific.getFrameLayout().addView(rl);
                rl.addView(adManagerAdView, rllp);
            }
        });
    }

    private static AdSize getAdSize() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Width in dp, e.g. 1080 px at density 2.625 gives 411.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Two lookups, id to name and then name to unit; an unknown id returns null, and callers pass
     * that null on to tracking.
     */
    public static AdUnit getAdUnitForAdUnitId (String adUnitId) {
        try {
            String placement_name = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placement_name);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HashMap<String, AdUnit> getAdUnitsMap() {
        return adUnitsMap;
    }

    /**
     * The view gets the main placement before loading if it has no ad unit id yet. It returns false only when
     * init has not created the view.
     */
    public static boolean getBids(int delay_call){
        if(adManagerAdView == null){
            return false;
        }
        if(adManagerAdView != null && TextUtils.isEmpty(adManagerAdView.getAdUnitId())){
            // The id is assigned only while the view's id is empty, so a later change to
            // MOPUB_BANNER_PLACEMENT does not retarget a view that already has one.
            adManagerAdView.setAdUnitId(MOPUB_BANNER_PLACEMENT);
        }
        load();
        return true;
    }

    public static boolean hidePlacement(String screen, String puzzleInfo){
        // shouldShow is cleared before the hide is posted, so a load that completes later does not
        // make the banner visible; always returns true.
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;
        PSGamBanners.setShouldShowPlacement(false);
        if(adManagerAdView !=null) {
            activity.runOnUiThread(() -> {
                adManagerAdView.setVisibility(View.GONE);
                PSGamAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT),"hidden","","");
            });
        }
        return true;
    }

    public static void init(){

        // Resolves the placement from units registered before init, so that getBids can give the
        // view its id.
        updateBannerPlacement();

        adManagerAdView = new AdManagerAdView(activity);
        // Offers the adaptive size and the standard banner size as alternatives.
        adManagerAdView.setAdSizes(getAdSize(),AdSize.BANNER);

        // Each callback forwards the view to the static handlers below.
        AdListener listener = new AdListener() {
            @Override
            public void onAdClicked() {
                PSGamBanners.onClicked(adManagerAdView);
            }
            @Override
            public void onAdClosed() {

            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
                String message = "gam log: banner: onAdFailedToLoad "+error.getMessage();
                PSGamBanners.onFailed(adManagerAdView, error);
            }
            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLoaded() {
                String message = "gam log: banner: onAdLoaded, network: " + PSGamAds.getMediationNetworkName(adManagerAdView.getResponseInfo());
                PSGamBanners.onLoaded(adManagerAdView);
            }
        };
        adManagerAdView.setAdListener(listener);

        OnPaidEventListener onPaidEventListener = new OnPaidEventListener() {
            @Override
            public void onPaidEvent(@NonNull AdValue adValue) {
                long currencyVal = adValue.getValueMicros();
                String currencyCode = adValue.getCurrencyCode();
                int valType = adValue.getPrecisionType();

                String message = "gam log: banner: onPaidEvent  currency:"+ currencyCode+" value:"+currencyVal+" precision:" + valType;

            }
        };
        adManagerAdView.setOnPaidEventListener(onPaidEventListener);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Initial gravity looks only at getIsBannerAtTop, while changeBannerPosition also checks
        // shouldDisplayBannerAtBottom.
        if(AdsGameSpecific.getIsBannerAtTop())
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        else
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        adManagerAdView.setLayoutParams(params);

        ((ViewGroup)activity.findViewById(android.R.id.content)).addView(adManagerAdView);

        String message = "gam log: banner: calling to load banner "+MOPUB_BANNER_PLACEMENT;
        // From here on updateAdUnit stops ignoring units. No request is sent from init; loading
        // starts through getBids, showPlacement or updateAdUnit.
        isInitDone = true;

        // Flutter receives initComplete with mType 2 and variant 0; errors while adding fields are
        // ignored and the message is sent anyway.
        JSONObject jsonObject = PSMopubAds.getBaseParamsForDartCall("initComplete", null);
        try {
            jsonObject.put("mType", 2);
            jsonObject.put("isPayer", AdsGameSpecific.getIsPayer());
            jsonObject.put("variant", 0);
            jsonObject.put("adExpiryVariant", AdsGameSpecific.getAdExpiryVariant());

        }catch (Exception e) {

        }
        FlutterBridge.sendDataToFlutterModule(jsonObject.toString(),false);
    }

    public static void initAdUnit(AdUnit adUnit) {
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    // the ad request itself is built and loaded on the UI thread
    public static boolean load(){
        // Looked up before the null check so that request_fail tracking has a unit, which may
        // itself be null.
        AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
        if (adManagerAdView == null) {
            PSGamAds.sendAdTrackingWithAdUnitId(adUnit,"request_fail","","");
            return false;
        }
        activity.runOnUiThread(() -> {
            PSGamAds.sendAdTrackingWithAdUnitId(adUnit,"request",""+ PSUtil.isOnline(),"");
            loadInProgress = true;
            String message = "gam log: banner: keywwords for mopub" + keywords;
            AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder()
                    .addCustomTargeting("uid", PSMopubAds.getUid());
            // Without consent, the npa=1 extras ask the AdMob adapter for non-personalized ads.
            if(!PSGamAds.isConsentAvailable()){
                Bundle extras = new Bundle();
                extras.putString("npa", "1");
                builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }
            AdManagerAdRequest adRequest = builder.build();
            adManagerAdView.loadAd(adRequest);
            // Hides the view if the banner was hidden before this posted block ran, so the new
            // request does not surface it.
            if(!PSGamBanners.shouldShow){
                adManagerAdView.setVisibility(View.GONE);
            }
        });
        return true;
    }

    public static void onClicked(AdManagerAdView adManagerAdView){
        AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
        // Records the click with PSMopubAds and tracks it together with the mediation network
        // name.
        PSMopubAds.updateForAdClick(adUnit);
        PSGamAds.sendAdTrackingWithAdUnitId(adUnit,"click","",PSGamAds.getMediationNetworkName(adManagerAdView.getResponseInfo()));
    }

    public static void onFailed(AdManagerAdView adManagerAdView, LoadAdError error){
        String message = "gam log: banner: banner failed, " + error.getCode() + " " + error.getMessage() + " " + error.getResponseInfo();
        // A Flutter banner failure is tracked under "BANNER_FLUTTER" and returns without touching
        // the main flags.
        if(adManagerAdView.getAdUnitId().equals(MOPUB_BANNER_PLACEMENT_FLUTTER)) {
            PSGamAds.sendAdTrackingWithAdUnitId(PSGamBanners.adUnitsMap.get("BANNER_FLUTTER"),"load_fail", PSGamAds.getErrorSubstring(error.getMessage()),"");
            return;
        }
        // Clearing both flags lets the next showPlacement start a fresh load through getBids.
        loadInProgress = false;
        PSGamBanners.isBannerLoaded = false;
        AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
        PSMopubAds.updatePlacementLoadStatus(PSGamBanners.isBannerLoaded,adUnit);
        PSGamAds.sendAdTrackingWithAdUnitId(adUnit,"load_fail",PSGamAds.getErrorSubstring(error.getMessage()),"");
    }

    public static void onLoaded(AdManagerAdView adManagerAdView){
        String message = "gam log: banner: banner loaded: id " + MOPUB_BANNER_PLACEMENT;
        if(adManagerAdView.getAdUnitId().equals(MOPUB_BANNER_PLACEMENT_FLUTTER)) {
            AdUnit adUnit = PSGamBanners.adUnitsMap.get("BANNER_FLUTTER");
        } else {
            // Main banner only: marks it loaded, reports the status, and if it is still wanted
            // calls showPlacement, which now takes the loaded branch. Because that call passes
            // PSMopubAds.screen back in, old_screen equals screen and no "view" event is sent from
            // this path.
            loadInProgress = false;
            PSGamBanners.isBannerLoaded = true;
            AdUnit adUnit = getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT);
            PSMopubAds.updatePlacementLoadStatus(PSGamBanners.isBannerLoaded,adUnit);
            if(shouldShow){
                String message2 = "gam log: banner loaded - and being shown: "+MOPUB_BANNER_PLACEMENT;
                PSGamBanners.showPlacement(PSMopubAds.screen,PSMopubAds.puzzleInfo);
            }
        }
        // The unit is found through adUnitToPlacement by the view's id, so it is null unless that
        // id was mapped there.
        PSGamAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(adManagerAdView.getAdUnitId()),"load",PSGamAds.getMediationNetworkName(adManagerAdView.getResponseInfo()),"");
    }

    public static void setActivity(Activity activity){
        PSGamBanners.activity = activity;
    }

    public static void setMopubBannerPlacementFlutter(String placement) {
        MOPUB_BANNER_PLACEMENT_FLUTTER = placement;
    }

    public static void setShouldShowPlacement(boolean shouldShow) {
        PSGamBanners.shouldShow = shouldShow;
    }

    /**
     * Records the screen in both PSMopubAds and PSGamAds and sets shouldShow before any early
     * return, so a load that is in flight shows the banner when it completes. If no banner is
     * loaded, getBids starts a load; if one is, the view becomes visible.
     */
    public static boolean showPlacement(String screen, String puzzleInfo){
        String old_screen = PSMopubAds.screen;
        PSMopubAds.screen = screen;
        PSMopubAds.puzzleInfo = puzzleInfo;
        PSGamAds.screen = screen;
        PSGamAds.puzzleInfo = puzzleInfo;
        PSGamBanners.setShouldShowPlacement(true);
        if(AdsGameSpecific.shouldChangeBannerPosition()){
            changeBannerPosition();
        }

        if(loadInProgress){
            return false;
        }
        if(adManagerAdView ==null){
            return false;
        }
        if(!PSGamBanners.isBannerLoaded) {
            return getBids(0);
        } else {
            if(adManagerAdView !=null) {
                activity.runOnUiThread(() -> {
                    adManagerAdView.setVisibility(View.VISIBLE);
                    // A "view" is tracked only on a screen change, e.g. "home" to "level" sends
                    // one, while "level" to "level" does not.
                    if(!Objects.equals(old_screen, screen)) {
                        PSGamAds.sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MOPUB_BANNER_PLACEMENT),"view",""+ PSUtil.isOnline(),"");
                    }
                });
                return true;
            }
        }
        return false;
    }

    // flutter banners (ad type 4) only record their ad unit id; other units reload the main banner
    public static void updateAdUnit(AdUnit adUnit) {
        // Units that arrive before init are dropped here; initAdUnit registers units without this
        // check.
        if(!isInitDone)
            return;

        if(adUnit.getPsAdType() == 4){
            adUnitsMap.put(adUnit.getName(),adUnit);
            MOPUB_BANNER_PLACEMENT_FLUTTER = adUnit.getAdUnitId();
        } else {
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            adUnitsMap.put(adUnit.getName(), adUnit);
            updateBannerPlacement();
            getBids(0);
        }
    }

    /**
     * Resets the id, then takes the first unit in HashMap iteration order whose name starts with
     * "BANNER"; which one wins among several is not fixed, and units after the match are not added
     * to adUnitToPlacement here.
     */
    private static void updateBannerPlacement() {
        MOPUB_BANNER_PLACEMENT = "";
        for(Map.Entry<String,AdUnit> entry: adUnitsMap.entrySet()){
            AdUnit adUnit = entry.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            if (adUnit.getName().startsWith("BANNER")) {
                MOPUB_BANNER_PLACEMENT = adUnit.getAdUnitId();
                break;
            }
        }
    }
}
