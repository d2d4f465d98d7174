package in.mellavo.common;

import android.app.Activity;

import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

/**
 * One Tapjoy placement (the offerwall). Its content is requested on creation and again after each
 * dismissal. The currency the player earned is spent on Tapjoy's side and handed to the game.
 */
public class TapjoyContent implements TJPlacementListener {

    private final TJPlacement placement;

    private TapjoyContent(String placementName) {
        placement = Tapjoy.getPlacement(placementName, this);
        placement.requestContent();
    }

    public static TapjoyContent get(Activity activity, String placementName) {
        return new TapjoyContent(placementName);
    }

    public boolean isContentReady() {
        return placement.isContentReady();
    }

    public void showContent() {
        placement.showContent();
    }

    /**
     * Moves the whole Tapjoy balance into the game: it is spent on Tapjoy's side, and on success
     * the amount goes to the script through Ads.updateTapjoyCash.
     */
    public static void checkTapjoyCash() {
        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {
            @Override
            public void onGetCurrencyBalanceResponse(String currencyName, final int balance) {
                if (balance <= 0) {
                    return;
                }
                Tapjoy.spendCurrency(balance, new TJSpendCurrencyListener() {
                    @Override
                    public void onSpendCurrencyResponse(String currencyName, int newBalance) {
                        Ads.updateTapjoyCash(balance);
                    }

                    @Override
                    public void onSpendCurrencyResponseFailure(String error) {
                    }
                });
            }

            @Override
            public void onGetCurrencyBalanceResponseFailure(String error) {
            }
        });
    }

    @Override
    public void onContentDismiss(TJPlacement p) {
        checkTapjoyCash();
        placement.requestContent();
    }
}
