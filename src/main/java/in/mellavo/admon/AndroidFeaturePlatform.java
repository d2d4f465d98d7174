/*
 * Implements the feature platform on Android by forwarding each call to the AndroidForceClose or
 * AndroidUIDIntegration singletons, and keeps no state of its own.
 */
package in.mellavo.admon;

import uid.identity.IdentityClientException;

import in.mellavo.admon.feature.AndroidForceClose;
import in.mellavo.admon.feature.AndroidUIDIntegration;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

/**
 * Each method is a single delegation with no try block. So IdentityClientException from initializeUID and
 * JSONException from setUIDTokenInMobi reach the caller unchanged, and getUIDToken passes on
 * whatever the integration returns, null included.
 */
public final class AndroidFeaturePlatform implements FeaturePlatform {

    @Override
    public void forceCloseAd() {
        AndroidForceClose.INSTANCE.forceCloseAd();
    }

    @Override
    @Nullable
    public String getUIDToken() {
        return AndroidUIDIntegration.INSTANCE.getToken();
    }

    @Override
    public void initializeUID() throws IdentityClientException {
        AndroidUIDIntegration.INSTANCE.initialize();
    }

    @Override
    public void setConsentStatus(boolean consentStatus) {
    }

    @Override
    public void updateUIDAdvertisingToken() {
        AndroidUIDIntegration.INSTANCE.updateAdvertisingToken();
    }

    @Override
    public void setUIDTokenAppLovin() {
        AndroidUIDIntegration.INSTANCE.setTokenAppLovin();
    }

    @Override
    public void setUIDTokenInMobi() throws JSONException {
        AndroidUIDIntegration.INSTANCE.setTokenInMobi();
    }

    @Override
    public void setUIDTokenMobileFuse() {
        AndroidUIDIntegration.INSTANCE.setTokenMobileFuse();
    }
}
