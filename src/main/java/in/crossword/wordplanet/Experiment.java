/*
 * Single shared object that maps experiment names to the variant chosen for each, read from the
 * "planet_experiments.json" item in Cocos2dx local storage. setContext must run before get, which
 * otherwise throws; each get reloads the file into the same map, so entries add up across calls
 * and ones dropped from storage stay. The instance's experimentName picks which entry
 * getchosenVariant returns, while the static getChosenVariant looks up any name and turns every
 * error into null.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class Experiment {
    private String chosenVariant = null;
    private String chosenExp = null;
    private String experimentName = null;
    private HashMap<String, String> map = new HashMap<>();
    private static Experiment experiment;
    private static Context context = null;


    private Experiment(){}

    /**
     * A failed load is not reported here; the map keeps what earlier loads put in.
     */
    public static Experiment get() throws Exception {
        if(context == null) {
            throw new Exception("Experiment context must be initialized before asking for Experiment object.");
        }

        if(experiment == null) {
           experiment = new Experiment();
        }

        experiment.load();

        return experiment;
    }

    public static void setContext(Context context) {
        Experiment.context = context;
    }

    /**
     * Each array element needs both "expName" and "chosenVariant"; a missing key throws partway
     * through, leaving entries already added. A repeated expName keeps the later variant.
     */
    private boolean load() {
        String configName = "planet_experiments.json";
        try {
            String str = Cocos2dxLocalStorage.getItem(configName);
            JSONObject expJson = new JSONObject(str);
            JSONArray arr = expJson.getJSONArray("arr");

            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonOb = arr.getJSONObject(i);
                map.put(jsonOb.getString("expName"), jsonOb.getString("chosenVariant"));
            }

            return true;
        } catch (Exception e) {
            Log.i("WordPlanet", "No data for Experiment yet.");
            return false;
        }
    }


    /**
     * Returns null until setExperimentName is called or when that name has no entry.
     */
    public String getchosenVariant(){
        return map.get(experimentName);
    }

    public String getExperiment(){
        return experimentName;
    }

    public void setExperimentName(String experimentName){
        this.experimentName = experimentName;
    }

    /**
     * Hands back the live map as a raw type, so changes by callers alter what later lookups see.
     */
    public HashMap getExpMap(){
        return map;
    }

    /**
     * Null when the experiment is unknown or nothing is saved.
     */
    public static String getChosenVariant(String experimentName) {
        try {
            return get().map.get(experimentName);
        } catch (Exception e) {
            return null;
        }
    }


}
