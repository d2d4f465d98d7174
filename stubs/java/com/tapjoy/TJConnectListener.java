/* Stand-in for the Tapjoy SDK: only the members this project calls. Connect succeeds for any non-empty
 * SDK key; the currency balance is a local ledger in the SharedPreferences "tjcPrefrences" (key
 * "currency_balance") that the offerwall credits; the offerwall shows as TJAdUnitActivity. */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
