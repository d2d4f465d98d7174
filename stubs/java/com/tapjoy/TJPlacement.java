/* Stand-in for the Tapjoy SDK: only the members this project calls. Connect succeeds for any non-empty
 * SDK key; the currency balance is a local ledger in the SharedPreferences "tjcPrefrences" (key
 * "currency_balance") that the offerwall credits; the offerwall shows as TJAdUnitActivity. */
package com.tapjoy;

import android.content.Intent;

public class TJPlacement {
    private static TJPlacement showing;
    private final String name;
    private final TJPlacementListener listener;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /** Loads the content; it is ready once the SDK is connected. */
    public void requestContent() {
        Tapjoy.post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isConnected()) {
                    return;
                }
                contentReady = true;
            }
        });
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        showing = this;
        Intent intent = new Intent(Tapjoy.context, TJAdUnitActivity.class);
        intent.putExtra("placement", name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Tapjoy.context.startActivity(intent);
    }

    static void closed() {
        TJPlacement placement = showing;
        showing = null;
        if (placement != null) {
            placement.listener.onContentDismiss(placement);
        }
    }
}
