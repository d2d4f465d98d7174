/* Stand-in for the Tapjoy SDK: only the members this project calls. Connect succeeds for any non-empty
 * SDK key; the currency balance is a local ledger in the SharedPreferences "tjcPrefrences" (key
 * "currency_balance") that the offerwall credits; the offerwall shows as TJAdUnitActivity. */
package com.tapjoy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Static fields hold SDK state read by TJPlacement: connect keeps the application context and
 * reports success only for a non-empty key, and isConnected checks just that a context was kept.
 */
public class Tapjoy {
    static final String PREFS = "tjcPrefrences";
    private static final String CURRENCY = "Coins";
    private static final Set<String> userTags = new HashSet<>();
    private static boolean debug;
    static Context context;

    public static Set<String> getUserTags() {
        return new HashSet<>(userTags);
    }

    public static void clearUserTags() {
        userTags.clear();
    }

    public static void addUserTag(String tag) {
        userTags.add(tag);
    }

    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    /** The Play install-referrer service is not part of this stand-in; InstallReferrerReceiver covers the broadcast. */
    public static void activateInstallReferrerClient(Context appContext) {
        if (debug) {
            Log.d("Tapjoy", "install referrer client activated");
        }
    }

    public static void connect(Context appContext, String sdkKey, Hashtable<String, Object> flags,
                               final TJConnectListener listener) {
        context = appContext.getApplicationContext();
        final boolean ok = sdkKey != null && !sdkKey.isEmpty();
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    listener.onConnectSuccess();
                } else {
                    listener.onConnectFailure();
                }
            }
        });
    }

    static boolean isConnected() {
        return context != null;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }

    public static void getCurrencyBalance(final TJGetCurrencyBalanceListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    listener.onGetCurrencyBalanceResponseFailure("not connected");
                } else {
                    listener.onGetCurrencyBalanceResponse(CURRENCY, prefs().getInt("currency_balance", 0));
                }
            }
        });
    }

    /**
     * Spends from the local ledger, not a server balance as in the real SDK; unconnected, the
     * balance is -1, so each spend fails.
     */
    public static void spendCurrency(final int amount, final TJSpendCurrencyListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                int balance = isConnected() ? prefs().getInt("currency_balance", 0) : -1;
                if (amount <= 0 || balance < amount) {
                    listener.onSpendCurrencyResponseFailure("balance too low");
                    return;
                }
                prefs().edit().putInt("currency_balance", balance - amount).apply();
                listener.onSpendCurrencyResponse(CURRENCY, balance - amount);
            }
        });
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
