/*
 * Holds one ad unit's settings (sequence, name, mediation and ps ad types, unit id, three track
 * strings) along with in-memory counters and timestamps. createFromJSONStr and getJSONObject read
 * and write the settings under the same eight keys, but the counters and timestamps are never
 * saved. Each timestamp setter stores Util.getCurrentTimestamp(). The elapsed-time getters
 * subtract the stored stamp from the current one.
 */
package in.mellavo.admon.src.model;

import android.util.Log;

import in.mellavo.Util;
import in.mellavo.common.Analytics;

import org.json.JSONObject;

public class AdUnit {

    private int sequence;
    private String name;
    private int mediationAdType;
    private String adUnitId;
    private String trackP;
    private String trackG;
    private String trackC;
    private int psAdType;

    /**
     * getAdTimeToLoad and getAdTimeToShow read these stamps. They stay 0 until set and nothing
     * guards against that, so an unset stamp makes those getters return the whole current
     * timestamp.
     */
    private long adRequestTime = 0;
    private long adLoadTime = 0;
    /**
     * Counts retries since the last resetRetryAttempt; nothing here puts a cap on it.
     */
    private int retryAttempt = 0;
    private long lastLoadTime =0; //time of the last loading of this ad
    private long lastViewTime =0; //time of the last view of this ad
    private int requestCount = 0; //number of times requested

    /**
     * trackC is not a constructor argument. It stays null until setTrackC is called, which
     * createFromJSONStr does right after construction.
     */
    public AdUnit(int sequence, String name, int mediationAdType, String adUnitId, String trackP, String trackG, int psAdType) {
        this.sequence = sequence;
        this.name = name;
        this.mediationAdType = mediationAdType;
        this.adUnitId = adUnitId;
        this.trackP = trackP;
        this.trackG = trackG;
        this.psAdType = psAdType;
    }

    /**
     * Leaves every setting at its default (null strings, zero ints). createFromJSONStr returns
     * this empty unit when it has nothing valid to parse.
     */
    private AdUnit() {
    }

    /**
     * Never returns null: a null string or any parse failure gives an empty AdUnit. All eight keys
     * are required, so one missing or wrongly typed key throws. The exception is logged and the
     * whole object is discarded, including fields already read.
     */
    public static AdUnit createFromJSONStr(String jsonString) { //create adUnit from the jsonString
        AdUnit ret = null;
        if (jsonString == null)
            ret = new AdUnit();
        else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                int sequence = jsonObject.getInt("sequence");
                String name = jsonObject.getString("name");
                int mediationAdType = jsonObject.getInt("mediationAdType");
                int psAdType = jsonObject.getInt("psAdType");
                String adUnitId = jsonObject.getString("adUnitId");
                String trackP = jsonObject.getString("trackP");
                String trackG = jsonObject.getString("trackG");
                String trackC = jsonObject.getString("trackC");

                ret = new AdUnit(sequence, name, mediationAdType, adUnitId, trackP, trackG, psAdType);
                ret.setTrackC(trackC);
            } catch (Exception e) {
                Log.e("WordPlanet", "ads log: Exception when parsing json string:" + e);
                Analytics.logException(e);
                ret = new AdUnit();
            }
        }
        return ret;
    }

    /**
     * Time since setAdRequestTime, in the unit of Util.getCurrentTimestamp. For example, a request
     * stamped at 1000 and a current time of 1750 give 750.
     */
    public long getAdTimeToLoad() {
        return Util.getCurrentTimestamp() - adRequestTime;
    }

    /**
     * Same subtraction, measured from the setAdLoadTime stamp.
     */
    public long getAdTimeToShow() {
        return Util.getCurrentTimestamp() - adLoadTime;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * The counters are not written here; put failures are logged and leave the object
     * partly filled.
     */
    public JSONObject getJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sequence", sequence);
            jsonObject.put("name", name);
            jsonObject.put("mediationAdType", mediationAdType);
            jsonObject.put("adUnitId", adUnitId);
            jsonObject.put("trackP", trackP);
            jsonObject.put("trackG", trackG);
            // org.json's put with a null value removes the key. A null trackC, or any other null
            // string field, is therefore left out, and createFromJSONStr would reject the
            // resulting object.
            jsonObject.put("trackC", trackC);
            jsonObject.put("psAdType", psAdType);
        } catch (Exception e) {
            Analytics.logException(e);
        }
        return jsonObject;
    }

    public long getLastViewTime() {
        //return time from last view or 0 if there was no view yet
        if (lastViewTime == 0)
            return 0;
        return Util.getCurrentTimestamp() - this.lastViewTime;
    }

    public int getMediationAdType() {
        return mediationAdType;
    }

    public String getName() {
        return name;
    }

    public int getPsAdType() {
        return psAdType;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public int getRetryAttempt() {
        return retryAttempt;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * As in getLastViewTime, 0 means never loaded. This reads lastLoadTime, which has its own
     * setter and is separate from adLoadTime.
     */
    public long getTimeFromLastLoad() {
        if(this.lastLoadTime == 0)
            return 0;
        return Util.getCurrentTimestamp() - this.lastLoadTime;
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

    public void incRequestCount() {
        this.requestCount++;
    }

    public void incRetryAttempt() {
        this.retryAttempt++;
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

    public void setLastLoadTime(){
        this.lastLoadTime = Util.getCurrentTimestamp();
    }

    public void setLastViewTime() {
        lastViewTime = Util.getCurrentTimestamp();
    }

    public void setTrackC(String trackC) {
        this.trackC = trackC;
    }

}
