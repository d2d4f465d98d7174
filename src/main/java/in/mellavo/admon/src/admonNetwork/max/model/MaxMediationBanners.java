/*
 * Runs one AppLovin MAX banner view for the current activity, choosing its ad unit from registered
 * units, loading it, and showing or hiding it per screen. Ad units are registered by name;
 * updateBannerPlacement picks the first one whose name starts with "BANNER", and init builds the
 * MaxAdView for that unit id and attaches it to the content root. showPlacement and hidePlacement
 * record the screen and set a static show flag, then either start a load through getBids or change
 * the view's visibility. Loads run on the UI thread, and the load callbacks update the shared
 * static flags, send tracking events, and show the banner if a show was requested during the load.
 */
package in.mellavo.admon.src.admonNetwork.max.model;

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

import in.mellavo.AdsGameSpecific;
import in.mellavo.GameSpecific;
import in.mellavo.Util;
import in.mellavo.admon.src.admonNetwork.max.MaxMediationProvider;
import in.mellavo.admon.src.controller.Mediation;
import in.mellavo.admon.src.model.AdUnit;
import in.mellavo.common.Analytics;
import in.mellavo.common.PSUtil;
import in.mellavo.common.Track;

import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

public class MaxMediationBanners extends MaxMediationProvider {


    /**
     * Null until init runs; every public path checks it before any private helper touches the
     * view.
     */
    private MaxAdView maxAdView;
    /**
     * The flags and maps below are static, so every instance shares one loading and showing state.
     */
    public static MaxMediationBanners maxBNObj = new MaxMediationBanners();
    /**
     * Set by onLoaded and cleared by onAdLoadFailed; showPlacement uses it to decide between
     * loading and showing.
     */
    private static boolean isBannerLoaded = false;
    private static boolean isInitDone = false;
    /**
     * Set by loadBannerAd and cleared by both load callbacks; while it is true, showPlacement only
     * records the request and returns false, leaving the show to onLoaded.
     */
    private static boolean loadInProgress = false;
    private static boolean shouldShow = false; // hold off loading until it has to be shown.
    private static boolean shouldShowFlutterBanner = false;
    /**
     * Holds the ad unit id chosen by updateBannerPlacement, or an empty string when no unit name
     * starts with "BANNER"; it is the key used for every lookup of the current unit.
     */
    private static String MAX_BANNER_PLACEMENT = "";
    private static final HashMap<String, String> adUnitToPlacement = new HashMap<>(); // mapping of adUnitId to placement name.
    private static final HashMap<String, AdUnit> adUnitsMap = new HashMap<>(); // mapping of placement name to ad unit.

    /**
     * Timestamp of the last loadBannerAd; the load, load_fail and view events report the time
     * elapsed since then.
     */
    private static long adRequestTime = 0;
    /**
     * The last ceiling actually applied to the view; it is reported in the load genus.
     */
    private static String currentCPMCeilSet = "";
    /**
     * The pending ceiling's unit id and value are kept here while the view is missing or belongs
     * to another unit; they are applied later by init or loadBannerAd.
     */
    private static String cpmCeilAdUnitId = "";
    private static String cpmCeilValueToSet = "";
    private static String cpmCeilPostImpression = "";


    /**
     * Bottom placement wins whenever shouldDisplayBannerAtBottom is true, even if the banner is
     * set at top. The wrapper height is 50 dp, for example 100 px at density 2. This touches
     * views, so it runs only through changeBannerPosition on the UI thread.
     */
    private void repositionBanner() {

        RelativeLayout rl = new RelativeLayout(Mediation.mediation.getMActivity());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, Mediation.mediation.getMActivity().getResources().getDisplayMetrics());
        boolean isTop = AdsGameSpecific.getIsBannerAtTop();
        RelativeLayout.LayoutParams rvParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        if (!isTop || AdsGameSpecific.shouldDisplayBannerAtBottom()) {
            rvParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        } else {
            rvParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        rvParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The view is moved only if it is already attached; the new RelativeLayout is added only
        // then, and an emptied previous wrapper is taken out.
        if (maxAdView != null && maxAdView.getParent() != null) {
            ViewGroup oldParent = (ViewGroup) maxAdView.getParent();
            oldParent.removeView(maxAdView);
            if (oldParent instanceof RelativeLayout && oldParent.getChildCount() == 0
                    && oldParent.getParent() == AdsGameSpecific.getFrameLayout()) {
                AdsGameSpecific.getFrameLayout().removeView(oldParent);
            }
            AdsGameSpecific.getFrameLayout().addView(rl);
            rl.addView(maxAdView, rvParam);
        }
    }

    /**
     * Stopping auto-refresh together with hiding keeps the hidden view from fetching new ads.
     */
    private void hideBannerAd() {
        maxAdView.setVisibility(View.GONE);
        maxAdView.stopAutoRefresh();
        sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "hidden", "", "", MAX_BANNER_PLACEMENT);
    }

    /**
     * The request count is raised before any other step, so the load event's count includes this
     * request.
     */
    private void loadBannerAd(AdUnit adUnit){
        adUnit.incRequestCount();
        sendAdTrackingWithAdUnitId(adUnit, "request", "" + adUnit.getRequestCount(), "");
        loadInProgress = true;
        // When updateAdUnit has switched the chosen unit id, the old view is detached and
        // destroyed and init builds a new one for the new id.
        if(!maxAdView.getAdUnitId().equals(MAX_BANNER_PLACEMENT)){
            Track.trackCounter("ad_tracking_max", adUnit.getTrackP(), "banner_unit_changed", Mediation.mediation.getScreen(), maxAdView.getAdUnitId(), MAX_BANNER_PLACEMENT,"", "", "");
            if (maxAdView.getParent() != null) {
                ((ViewGroup) maxAdView.getParent()).removeView(maxAdView);
            }
            maxAdView.destroy();
            init();
        }
        maxAdView.setPlacement(adUnit.getName());
        // Applies a ceiling still pending for this view.
        if(!cpmCeilValueToSet.equals("")){
            setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
        }

        adRequestTime = Util.getCurrentTimestamp();
        // With Amazon banner bids on and ready, the view is handed to the bid request and loadAd
        // is not called here.
        if(maxMediationAPS.isAmazonBannerAdsEnabled() && maxMediationAPS.getInitDone()){
            maxMediationAPSBanners.getAmazonBannerBids(maxAdView);
        } else {
            maxAdView.loadAd();
        }

        // When no show has been requested, the banner loads hidden and without refresh; onLoaded
        // shows it later if shouldShow is set by then.
        if (!shouldShow) {
            maxAdView.setVisibility(View.GONE);
            maxAdView.stopAutoRefresh();
        }
    }

    /**
     * A "view" event is sent only when the screen changes, so showing again on the same screen key
     * does not count a second view.
     */
    private void showBannerAd(String fromScreen, String toScreen){

        maxAdView.setVisibility(View.VISIBLE);
        maxAdView.startAutoRefresh();
        if(!fromScreen.equals(toScreen)){
            sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "view", "" + PSUtil.isOnline(), "" + (Util.getCurrentTimestamp() - adRequestTime));
        }
    }

    /**
     * The HashMap iteration order is unspecified, so with several "BANNER" units the one chosen
     * depends on that order. Only units visited before the break get an id-to-name entry.
     */
    private void updateBannerPlacement() {
        String bannerUnitId = "";
        for (Map.Entry<String, AdUnit> entry : adUnitsMap.entrySet()) {
            AdUnit adUnit = entry.getValue();
            adUnitToPlacement.put(adUnit.getAdUnitId(), adUnit.getName());
            String placement = adUnit.getName();
            if (placement.startsWith("BANNER")) {
                bannerUnitId = adUnit.getAdUnitId();
                break;
            }
        }
        MAX_BANNER_PLACEMENT = bannerUnitId;
    }

    public void changeBannerPosition() {
        Mediation.mediation.getMActivity().runOnUiThread(this::repositionBanner);
    }

    /**
     * Two lookups, id to name and then name to unit; an unknown id gives a null name and so a null
     * unit.
     */
    @Override
    public AdUnit getAdUnitForAdUnitId(String adUnitId){

        try {
            String placement = adUnitToPlacement.get(adUnitId);
            return adUnitsMap.get(placement);
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Returns the live map, so changes made by a caller affect this class.
     */
    public HashMap<String, AdUnit> getAdUnitsMap(){
        return adUnitsMap;
    }

    /**
     * The result of load() is not passed on; true only means a view exists.
     */
    public boolean getBids(){

        if(maxAdView == null) return false;

        load();
        return true;
    }

    @Override
    public boolean getShouldShowFlutterBanner(){
        return shouldShowFlutterBanner;
    }

    /**
     * shouldShow is cleared first, so a load finishing after this call leaves the banner hidden.
     */
    public boolean hidePlacement(String screenKey, String puzzleInfo) {
        Mediation.mediation.setScreen(screenKey);
        Mediation.mediation.setPuzzleInfo(puzzleInfo);
        setShouldShowPlacement(false);
        if(maxAdView != null) {
            Mediation.mediation.getMActivity().runOnUiThread(this::hideBannerAd);
        }
        return true;
    }

    /**
     * Must run after initAdUnit has registered units, because the unit id is fixed at
     * construction. Each call adds a new view to the content root.
     */
    @Override
    public void init(){
        updateBannerPlacement();
        maxAdView = new MaxAdView(MAX_BANNER_PLACEMENT, Mediation.mediation.getMActivity());
        GameSpecific.setFlutterBannerBackgroundColor(maxAdView);
        maxAdView.setExtraParameter("adaptive_banner", "true");

        int height = MaxAdFormat.BANNER.getAdaptiveSize( Mediation.mediation.getMActivity() ).getHeight();
        // dpToPx turns the adaptive height into pixels, for example 50 dp at density 3 into 150
        // px, and that pixel value sets the view height.
        int maxAdFormatHeightDp = AppLovinSdkUtils.dpToPx( Mediation.mediation.getMActivity(), height );

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                maxAdFormatHeightDp);
        // Only getIsBannerAtTop is used here, whereas repositionBanner also checks
        // shouldDisplayBannerAtBottom.
        if(AdsGameSpecific.getIsBannerAtTop()){
            adParams.gravity = Gravity.TOP;
        } else{
            adParams.gravity = Gravity.BOTTOM;
        }
        maxAdView.setLayoutParams(adParams);

        ViewGroup rootView = Mediation.mediation.getMActivity().findViewById(android.R.id.content);
        rootView.addView(maxAdView);
        maxAdView.setRevenueListener(maxMediationProvider);
        maxAdView.setListener(maxMediationProvider);
        maxAdView.setAdReviewListener(maxMediationProvider);
        isInitDone = true;
        // The pending ceiling takes effect only if its unit id matches the new view's id;
        // otherwise it stays pending.
        if(!cpmCeilValueToSet.equals("")){
            setPriceCeilingCPM(cpmCeilAdUnitId, cpmCeilValueToSet);
        }
        Track.trackCounter("ad_tracking_max", "banner_init", AD_MEDIATION_MAX, "", "","","","","");
    }

    /**
     * Keyed by name, so a second unit with the same name replaces the first; the id-to-name map is
     * filled later by updateBannerPlacement.
     */
    public void initAdUnit(AdUnit adUnit){
        adUnitsMap.put(adUnit.getName(), adUnit);
    }

    /**
     * Returns false silently when no banner unit resolves, and reports request_fail when the unit
     * exists but the view does not. True only means the load was queued on the UI thread.
     */
    public boolean load(){
        AdUnit bannerAdUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        if(bannerAdUnit == null) return false;
        if(maxAdView == null){
            sendAdTrackingWithAdUnitId(bannerAdUnit, "request_fail","","");
            return false;
        }

        Mediation.mediation.getMActivity().runOnUiThread(() -> {
            loadBannerAd(bannerAdUnit);
        });
        return true;
    }

    @Override
    public void newCPMCeilAfterBannerImpressionReceived(String cpmCeilPostImpression) {
        MaxMediationBanners.cpmCeilPostImpression = cpmCeilPostImpression;
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        AdUnit bannerAdUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        // The id has the form unitId@networkPlacement@waterfallName.
        String fullId = bannerAdUnit.getAdUnitId() + "@"+ maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(bannerAdUnit, "click", maxAd.getAdReviewCreativeId(), maxAd.getNetworkName(), fullId);
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {

    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // Only the first 50 characters of the error text are reported.
        sendAdTrackingWithAdUnitId(getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT), "view_fail", "" + maxError.toString().substring(0,50), "");
    }

    /**
     * The adUnitId argument is not used; the current banner unit is resolved again.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        loadInProgress = false;
        isBannerLoaded = false;
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        updatePlacementLoadStatus(isBannerLoaded, adUnit);
        String fullId = adUnit.getAdUnitId() + "@"+ maxError.getWaterfall().getName();
        sendAdTrackingWithAdUnitId(adUnit, "load_fail","" + (Util.getCurrentTimestamp() - adRequestTime), maxError.toString().substring(0,50), fullId);
        if(adUnit != null){
            // The same failure is also counted as an exception under a category such as
            // "ad_tracking_max-<trackP>-load_fail".
            String cat = "ad_tracking_max-" + adUnit.getTrackP() + "-load_fail";
            Track.trackCounter("exception", "", maxError.toString(), cat, "", "", "", "", "");

        }
    }


    public void onLoaded(MaxAd maxAd) {
        // loadInProgress is cleared before showPlacement runs, so showPlacement passes its
        // in-progress check and, with isBannerLoaded now true, goes straight to showBannerAd.
        loadInProgress = false;
        isBannerLoaded = true;
        AdUnit adUnit = getAdUnitForAdUnitId(MAX_BANNER_PLACEMENT);
        updatePlacementLoadStatus(isBannerLoaded, adUnit);
        if (shouldShow) {
            showPlacement(Mediation.mediation.getScreen(), Mediation.mediation.getPuzzleInfo());
        }


        // genus: network name, then the ceilings in use (if any), then the revenue
        String genus = maxAd.getNetworkName()+"@";

        try{
            Formatter fmt = new Formatter();
            if(!currentCPMCeilSet.equals("") && !cpmCeilPostImpression.equals("")){
                fmt.format("%.6f", Double.parseDouble(currentCPMCeilSet));
                genus +=fmt+ ",";
                fmt.close();

                fmt = new Formatter();
                fmt.format("%.6f", Double.parseDouble(cpmCeilPostImpression));
                genus +=fmt+ ",";
                fmt.close();
            }

            fmt = new Formatter();
            fmt.format("%.6f", maxAd.getRevenue());
            genus +=fmt;
            fmt.close();
        } catch (Exception e){
            Analytics.logException(e);
        }
        String fullId = adUnit.getAdUnitId() + "@"+ maxAd.getNetworkPlacement() + "@" + maxAd.getWaterfall().getName();
        // The extra has the form elapsedSinceRequest@timeFromLastLoad@requestCount.
        sendAdTrackingWithAdUnitId(adUnit, "load", Util.getCurrentTimestamp() - adRequestTime + "@" + adUnit.getTimeFromLastLoad() + "@" + adUnit.getRequestCount(), genus, fullId);
        sendAdTrackingWithAdUnitId(adUnit, "load_status", "",adUnit.getName(), fullId);
        // The load time is set after reporting, so the reported time from last load refers to the
        // previous load.
        adUnit.setLastLoadTime();
    }

    /**
     * Empty or null inputs are ignored. Only one ceiling can be pending, and a newer call replaces
     * it.
     */
    public void setPriceCeilingCPM(String adUnitId, String cpmCeilVal){
        if(adUnitId == null || adUnitId.equals("")) return;
        if(cpmCeilVal == null || cpmCeilVal.equals("")) return;
        if(maxAdView != null){
            if(maxAdView.getAdUnitId().equals(adUnitId)){
                maxAdView.setExtraParameter("mCv4b",cpmCeilVal);
                // Once applied, the post-impression value is reset to the same ceiling, so the
                // next genus shows the two as equal until a new impression value arrives.
                currentCPMCeilSet = cpmCeilVal;
                cpmCeilPostImpression = cpmCeilVal;
                cpmCeilValueToSet = "";
                cpmCeilAdUnitId = "";
            } else{
                //the adunit is not the right one. Need to destroy and recreate only on request
                cpmCeilValueToSet = cpmCeilVal;
                cpmCeilAdUnitId = adUnitId;
            }
        } else{
            cpmCeilValueToSet = cpmCeilVal;
            cpmCeilAdUnitId = adUnitId;
        }
    }



    @Override
    public void setShouldShowFlutterBanner(boolean shouldShow){
        shouldShowFlutterBanner = shouldShow;
    }

    public void setShouldShowPlacement(boolean shouldShowPlacement){
       shouldShow = shouldShowPlacement;
    }

    /**
     * fromScreen is read before the screen is overwritten, so showBannerAd can tell whether the
     * screen changed.
     */
    public boolean showPlacement(String screenKey, String puzzleInfo) {
        String fromScreen = Mediation.mediation.getScreen();
        Mediation.mediation.setScreen(screenKey);
        Mediation.mediation.setPuzzleInfo(puzzleInfo);
        // shouldShow and the reposition are set before the early returns, so even when this
        // returns false a later onLoaded still shows the banner.
        setShouldShowPlacement(true);
        if(AdsGameSpecific.shouldChangeBannerPosition()){
            changeBannerPosition();
        }
        if(loadInProgress)
            return false;
        if(maxAdView == null) {
            return false;
        }

        if(!isBannerLoaded) {
            return getBids(); // no need to call to load separately.
        }

        Mediation.mediation.getMActivity().runOnUiThread(() -> {
            showBannerAd(fromScreen, screenKey);
        });
        return true;
    }

    /**
     * Ignored before init. Otherwise the unit is re-registered, the banner id is chosen again, and
     * a load starts, which recreates the view if the id changed.
     */
    public void updateAdUnit(AdUnit adUnit){
        if(!isInitDone) return;
        String adUnitId = adUnit.getAdUnitId();
        adUnitToPlacement.put(adUnitId, adUnit.getName());
        adUnitsMap.put(adUnit.getName(), adUnit);
        updateBannerPlacement();
        load();
    }

}
