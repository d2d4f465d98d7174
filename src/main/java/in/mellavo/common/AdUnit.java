/*
 * Holds one ad placement's settings (sequence, name, two ad-type codes, ad unit id and three
 * tracking strings) together with its request and load timestamps and a retry counter.
 * createFromJSONStr and getJSONObject read and write the same eight keys, so a unit written out by
 * getJSONObject can be parsed back. The elapsed-time getters measure from the timestamps stored by
 * setAdRequestTime and setAdLoadTime, so the matching setter has to run first.
 */
package in.mellavo.common;

import android.util.Log;

import in.mellavo.Util;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class AdUnit {

    private int sequence;
    private String name;
    private int mopubAdType;
    private String adUnitId;
    private String trackP;
    private String trackG;
    private String trackC;
    private int psAdType;

    /**
     * Both timestamps stay 0 until their setters run, so an elapsed getter called earlier returns
     * the whole current timestamp.
     */
    private long adRequestTime = 0;
    private long adLoadTime = 0;
    private int retryAttempt = 0;

    /**
     * Fallback instance for failed parsing: every string is null and every int is 0.
     */
    private AdUnit(){}

    /**
     * trackC is not taken here; createFromJSONStr sets it afterwards through setTrackC.
     */
    public AdUnit(int sequence, String name, int mopubAdType, String adUnitId, String trackP, String trackG, int ps_ad_type) {
        this.sequence = sequence;
        this.name = name;
        this.mopubAdType = mopubAdType;
        this.adUnitId = adUnitId;
        this.trackP = trackP;
        this.trackG = trackG;
        this.psAdType = ps_ad_type;
    }

    /**
     * Never returns null: null input or any parse failure yields an empty unit with null name and
     * id. Every key is required, since getInt and getString throw on a missing key; JSON without
     * "trackC", for example, gives the empty unit.
     */
    static public AdUnit createFromJSONStr(String jsonString) {
        if(jsonString==null) {
            return new AdUnit();
        }
        try {
            JSONObject jObject = new JSONObject(jsonString);
            int sequence = jObject.getInt("sequence");
            String name = jObject.getString("name");
            int mopubAdType = jObject.getInt("mopubAdType");
            int ps_ad_type = jObject.getInt("psAdType");
            String adUnitId = jObject.getString("adUnitId");
            String trackP = jObject.getString("trackP");
            String trackG = jObject.getString("trackG");
            String trackC = jObject.getString("trackC");
            AdUnit adUnit = new AdUnit(sequence, name, mopubAdType, adUnitId, trackP, trackG, ps_ad_type);
            adUnit.setTrackC(trackC);
            return  adUnit;
        }catch (Exception e) {
            String message = "mopub log: Exception when parsing json string:" +e;
            Log.e("WordPlanet",message);
        }
        return new AdUnit();
    }

    public long getAdTimeToLoad() {
        // Time since setAdRequestTime in Util's units, e.g. a request at 1000 read at 1250 gives
        // 250.
        return Util.getCurrentTimestamp() - adRequestTime;
    }

    public long getAdTimeToShow() {
        return Util.getCurrentTimestamp() - adLoadTime;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * org.json drops a key whose value is null, so a unit with a null name serializes without
     * "name" and would not parse back through createFromJSONStr.
     */
    public JSONObject getJSONObject() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("sequence", this.sequence);
            jObject.put("name", this.name);
            jObject.put("mopubAdType", this.mopubAdType);
            jObject.put("adUnitId", this.adUnitId);
            jObject.put("trackP", this.trackP);
            jObject.put("trackG", this.trackG);
            jObject.put("trackC", this.trackC);
            jObject.put("psAdType", this.psAdType);
        }catch (Exception e) {

        }
        return jObject;
    }

    public int getMopubAdType() {
        return mopubAdType;
    }

    public String getName() {
        return name;
    }

    public int getPsAdType() {
        return psAdType;
    }

    public int getRetryAttempt() {
        return retryAttempt;
    }

    public int getSequence() {
        return sequence;
    }

    public String getTrackC() {
        return trackC;
    }

    public String getTrackG() {
        return trackG;
    }

    public String getTrackP() {
        return trackP;
    }

    /**
     * No upper bound here; callers clear the count with resetRetryAttempt.
     */
    public void incRetryAttempt() {
        ++retryAttempt;
    }

    public void resetRetryAttempt() {
        this.retryAttempt = 0;
    }

    public void setAdLoadTime() {
        this.adLoadTime = Util.getCurrentTimestamp();
    }

    public void setAdRequestTime() {
        this.adRequestTime = Util.getCurrentTimestamp();
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setTrackC(String trackC) {
        this.trackC = trackC;
    }
}
