/*
 * Lists the platform calls for force-closing an ad and for the UID token: initialize, refresh the
 * advertising token, read it, pass consent, and hand it to AppLovin, InMobi or MobileFuse.
 */
package in.mellavo.admon;

import uid.identity.IdentityClientException;

import org.jetbrains.annotations.Nullable;
import org.json.JSONException;

/**
 * initializeUID and setUIDTokenInMobi are the only members that declare checked exceptions, so
 * callers of those two must handle IdentityClientException and JSONException.
 */
public interface FeaturePlatform {

    /** Force-close the currently running ad. */
    void forceCloseAd();

    /** Returns the UID advertising token for the current user, or null if unavailable. */
    @Nullable
    String getUIDToken();

    /** Initialize the UID integration. */
    void initializeUID() throws IdentityClientException;

    /** Update the advertising token for UID. */
    void updateUIDAdvertisingToken();

    /** Notify the UID platform of the user consent status. */
    void setConsentStatus(boolean consentStatus);

    /** Pass the UID token to AppLovin. */
    void setUIDTokenAppLovin();

    /** Pass the UID token to InMobi. */
    void setUIDTokenInMobi() throws JSONException;

    /** Pass the UID token to MobileFuse. */
    void setUIDTokenMobileFuse();
}
