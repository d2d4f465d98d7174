/*
 * When Firebase issues a new instance token, reads it and sends it as a JSON object {"token": ...}
 * through Util.sendJSCallBack under the name gameObj.setParseId.
 */
package in.crossword.wordplanet;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.json.JSONException;
import org.json.JSONObject;

public class PSInstanceIdService extends FirebaseInstanceIdService {
    private static final String TAG="PSInstanceIdService";
    private static final String funcName="gameObj.setParseId";

    @Override
    public void onTokenRefresh(){
        String refreshedToken=FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG,"Refreshed token received");

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token){
        JSONObject dataJSON=new JSONObject();
        String parameterName=funcName;
        String parameterValue="";
        // If building the JSON throws, parameterValue stays "" and the callback is still sent with
        // an empty string.
        try{
            dataJSON.put("token",token);
            parameterValue=dataJSON.toString();
        }
        catch (JSONException e){
            e.printStackTrace();
        }

        Log.d("WordPlanet","making bridge call");
        Util.sendJSCallBack(parameterName,parameterValue);
    }
}
