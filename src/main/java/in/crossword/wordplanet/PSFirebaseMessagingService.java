/*
 * Handles an incoming push message. It registers a high-importance channel on Android O and later,
 * points the game's storage and helper classes at the service context, copies data-payload fields
 * into instance fields, and records the message type through Util and Track. It then downloads the
 * big and small images one at a time in a chain: loadNextImage takes the next URL off mURLs, and
 * ProcessImagesForPushNotif.onPostExecute stores the bitmap and either continues or posts the
 * image notification. A failed download clears the queue and posts a text-only notification
 * instead. Both posting paths save the payload fields to the "pushNotifPref" preferences and the
 * show-screen values to "pushNotifPrefFlag". The instance fields are shared between
 * onMessageReceived and the later async callbacks.
 */
package in.crossword.wordplanet;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import in.mellavo.FirebaseRuntime;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxLocalStorage;

public class PSFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * firstImage feeds the expanded view and secImage the collapsed view. Both are reset to null
     * for each message before downloading starts.
     */
    public Bitmap firstImage = null;
    public Bitmap secImage = null;
    /**
     * URLs are consumed from the front: big first, then small. onPostExecute uses the number left
     * in the queue to decide which field a downloaded bitmap belongs to.
     */
    public List<String> mURLs = new LinkedList<String>();
    public String title = "";
    public String message = "";
    public String notifType = "";
    public String deepLink = "";
    public String packageId = "";
    public String questName = "";
    public String questId = "";
    public String schedule_name="";
    public String redirect = "";
    public Track track=null;
    /**
     * -1 until a message with a type other than "0" arrives, which sets it to 0 for type "2" and
     * to 186 for any other type. It is persisted as "screen_val" when a notification is posted.
     */
    public int showScreenVal=-1;
    public String showScreenQuestId="";
    public String coinValue="";
    public String timeStamp = "";
    /**
     * Assigned in onMessageReceived. Both trigger methods call notify on it, so they only work
     * after a message has been received.
     */
    private NotificationManager mManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.d("WordPlanet", "PushNotif Message received");

        mManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from API 26. Calling createNotificationChannel again
        // with the same id does not create a duplicate channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            //Create a channel for sending the notification
            NotificationChannel notifChannel = new NotificationChannel(Constants.NOTIFICATION_CHANNEL, "WordTrek", NotificationManager.IMPORTANCE_HIGH);


            mManager.createNotificationChannel(notifChannel);
        }

        Log.d("WordPlanet", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("WordPlanet", "Message data payload: " + remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("WordPlanet", "Message Notification Body: " + remoteMessage.getNotification().getBody());

        }

        Context wordPlanetContext = getBaseContext();
        // The contexts are set on the storage and helper classes before Game.get and Track.get are
        // called below.
        Cocos2dxLocalStorage.setContext(wordPlanetContext);
        Log.i("WordPlanet", "Cocos local storage init:" + Cocos2dxLocalStorage.init("jsb.sqlite", "data"));
        Game.setContext(wordPlanetContext);
        Flags.setContext(wordPlanetContext);
        Util.setContext(wordPlanetContext);
        Track.setContext(wordPlanetContext);
        User.setContext(wordPlanetContext);
        track=null;

        // Any exception from Game.get or Track.get is swallowed and leaves track null. The save
        // and sync at the end of this method are then skipped.
        try {
            Game.get();
            track = Track.get();
        } catch (Exception e) {
            
        }
        // Fills the fields read by the type branch below and later by both notification builders.
        // The branch reads them right away; the builders read them when a download finishes.
        setTheRequestParameters(remoteMessage);
        FirebaseRuntime.handleFirebasePropertyNotif(remoteMessage);
        //Load the images
        String smallURL = remoteMessage.getData().get("image_small");
        String bigURL = remoteMessage.getData().get("image_big");

        firstImage = null;
        secImage = null;
        // The big URL must go in first, because onPostExecute maps a queue size of 1 to the big
        // image and 0 to the small one.
        mURLs.add(bigURL);
        mURLs.add(smallURL);

        // AsyncTask.execute returns immediately, so the type bookkeeping below runs before any
        // image has arrived.
        loadNextImage();
        try {
            // A missing notif_type (null) or "0" records nothing, so showScreenVal and
            // showScreenQuestId keep their previous values.
            if((notifType == null || notifType.equals("0")))
            {
                //Do Nothing
            }
            else if(notifType.equals("2")){
                Track.trackCounterImmediate("push", "sent", schedule_name, "2", questId, questName, redirect, "", "");
                try{
                    showScreenVal=0;
                    showScreenQuestId=deepLink+":"+coinValue;
                    Log.d("WordPlanet","The show screen quest id is"+deepLink+"  "+coinValue);
                    // For example, type "2", coin "50", deep link "shop" and redirect "home" give
                    // "2:50:shop:true:home".
                    String notifContent=notifType+":"+coinValue+":"+deepLink+":true:"+redirect;
                    Log.d("WordPlanet","The notif string"+notifContent);
                    Util.setNotifString(notifContent);
                    Util.setPushNotifType("2");
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
            else{
                // Any type other than "0" or "2", including values such as "1" or "5", takes this
                // branch. It records "1" as the push type and builds a seven-part colon-joined
                // string.
                Track.trackCounterImmediate("push", "sent", schedule_name, "1", questId, questName, redirect, "", "");
                try{
                    showScreenVal=186;
                    showScreenQuestId=questId+":"+deepLink+":"+questName+":"+schedule_name+":"+redirect+":"+title;
                    Util.setNotifString(notifType+":"+questId+":"+deepLink+":"+questName+":"+schedule_name+":"+redirect+":"+title);
                    Util.setPushNotifType("1");
                    Log.d("WordPlanet","The show screen quest id is "+showScreenQuestId);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e){}

        // Runs only when Track.get succeeded above.
        if (track != null) {
            track.save();
            track.syncTracking();
        }

    }

    /**
     * Consumes one URL per call. A null URL is skipped with a recursive call. For example, with
     * both URLs missing, two null entries are popped, firstImage stays null, and no notification
     * is posted. With only the big URL present, its download sets firstImage, the null small entry
     * is then popped, and the notification is posted with secImage null.
     */
    public void loadNextImage() {
        if (mURLs.size() == 0) {
            return;
        }

        String url = mURLs.get(0);
        mURLs.remove(0);
        // A null URL is dropped without starting a task. The chain moves on to the next URL, or
        // posts the notification when an image has already arrived.
        if (url != null){
            ProcessImagesForPushNotif processImages = new ProcessImagesForPushNotif(getBaseContext());
            processImages.execute(url);
        } else if (mURLs.size() > 0) {
            loadNextImage();
        } else if (firstImage != null) {
            triggerPushNotification(getBaseContext());
        }
    }

    /**
     * The collapsed view shows secImage and the expanded view shows firstImage. Either can be null
     * when only one of the two URLs was given.
     */
    public void triggerPushNotification(Context context) {
        // create a notification builder.
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra("key_push_notif", "push_notif");

        RemoteViews currentNotifView = getTheRemoveView(context, R.layout.push_notif_format, R.id.push_img, firstImage);
        RemoteViews smallNotifView = getTheRemoveView(context, R.layout.push_notif_small, R.id.push_img_small, secImage);

        // FLAG_ONE_SHOT lets the PendingIntent fire only once. FLAG_IMMUTABLE sets the mutability
        // that apps targeting Android 12 and later must declare.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.icon_notif)
                .setContent(smallNotifView)
                .setContentTitle(title)
                .setContentText(message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL);

        Notification notification = builder.build();
        // The expanded layout is set on the built Notification directly, because the builder only
        // receives the collapsed content view.
        notification.bigContentView = currentNotifView;
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Track.trackCounterImmediate("push", "sent", schedule_name, "", "", "", "", "", "");
        // "2".equals(...) tolerates a null notifType. A null type falls into the else branch and
        // is stored with notif_action_type "1".
        if("2".equals(notifType))
        {
            SharedPreferences preferences= getSharedPreferences("pushNotifPref", 0);
            SharedPreferences.Editor editor=preferences.edit();
            editor.putBoolean("isPushNotif",true);
            editor.putString("deep_link",deepLink);
            editor.putString("coin_value",coinValue);
            editor.putString("redirect",redirect);
            editor.putString("notif_type",notifType);
            editor.putString("notif_action_type", "2");
            editor.putString("schedule_name",schedule_name);
            editor.putString("timestamp", timeStamp);
            editor.apply();
        }
        else{
            SharedPreferences preferences= getSharedPreferences("pushNotifPref", 0);
            SharedPreferences.Editor editor=preferences.edit();
            editor.putBoolean("isPushNotif",true);
            editor.putString("quest_id",questId);
            editor.putString("redirect",redirect);
            editor.putString("schedule_name",schedule_name);
            editor.putString("quest_name",questName);
            editor.putString("deep_link",deepLink);
            editor.putString("notif_type",notifType);
            editor.putString("title",title);
            editor.putString("notif_action_type", "1");
            editor.putString("timestamp", timeStamp);
            editor.apply();
        }
        // Uses the fixed id 1, as triggerTextNotif does, so each new push replaces the one already
        // shown.
        mManager.notify(1, notification);
        // Stores whatever the type branch in onMessageReceived left in the show-screen fields,
        // including -1 when that branch set nothing.
        SharedPreferences sharedPreferences = getSharedPreferences("pushNotifPrefFlag",0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("screen_val",showScreenVal);
        editor.putString("show_screen_quest_id",showScreenQuestId);
        editor.apply();
        Log.d("WordPlanet","The screen val is "+showScreenQuestId+" "+showScreenVal);
    }

    /**
     * Text-only fallback, reached from onPostExecute when a download returns null. Unlike
     * triggerPushNotification, it calls trackCounter rather than trackCounterImmediate and passes
     * notifType. The preference writes are the same.
     */
    public void triggerTextNotif(Context context)
    {
        Intent intent = new Intent(context, AppActivity.class);
        intent.putExtra("key_push_notif", "push_notif");

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.icon_notif)
                .setContentTitle(title)
                .setContentText(message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(Constants.NOTIFICATION_CHANNEL);

        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        Track.trackCounter("push", "sent", schedule_name, notifType, "", "", "", "", "");

        if ("2".equals(notifType)) {
            SharedPreferences preferences = getSharedPreferences("pushNotifPref", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("deep_link", deepLink);
            editor.putString("coin_value", coinValue);
            editor.putString("redirect", redirect);
            editor.putString("notif_type", notifType);
            editor.putString("notif_action_type", "2");
            editor.putString("schedule_name", schedule_name);
            editor.putString("timestamp", timeStamp);
            editor.apply();
        } else {
            SharedPreferences preferences = getSharedPreferences("pushNotifPref", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("isPushNotif", true);
            editor.putString("quest_id", questId);
            editor.putString("redirect", redirect);
            editor.putString("schedule_name", schedule_name);
            editor.putString("quest_name", questName);
            editor.putString("deep_link", deepLink);
            editor.putString("notif_type", notifType);
            editor.putString("title", title);
            editor.putString("notif_action_type", "1");
            editor.putString("timestamp", timeStamp);
            editor.apply();
        }
        mManager.notify(1, notification);
        SharedPreferences sharedPreferences = getSharedPreferences("pushNotifPrefFlag", 0);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("screen_val", showScreenVal);
        editor.putString("show_screen_quest_id", showScreenQuestId);
        editor.apply();
        Log.d("WordPlanet", "The screen val is " + showScreenQuestId + " " + showScreenVal);
    }

    /**
     * Creates a fresh RemoteViews from the given layout and puts the bitmap into the view with id
     * imageId.
     */
    public RemoteViews getTheRemoveView(Context context, int notifLayout, int imageId, Bitmap image) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), notifLayout);
        remoteViews.setImageViewBitmap(imageId, image);
        return remoteViews;
    }

    /**
     * Overwrites every field from the data map, setting it to null when a key is absent. The ""
     * defaults therefore hold only until the first message arrives.
     */
    public void setTheRequestParameters(RemoteMessage remoteMessage) {

        title = remoteMessage.getData().get("title");
        message = remoteMessage.getData().get("body");
        deepLink = remoteMessage.getData().get("deep_link");
        notifType = remoteMessage.getData().get("notif_type");
        packageId = remoteMessage.getData().get("package_id");
        questName = remoteMessage.getData().get("quest_name");
        questId = remoteMessage.getData().get("quest_id");
        schedule_name = remoteMessage.getData().get("schedule_name");
        redirect = remoteMessage.getData().get("redirect");
        coinValue = remoteMessage.getData().get("coin_value");
        timeStamp = remoteMessage.getData().get("timestamp");
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Declared as an inner class so it can read and write the outer fields and call the outer
     * trigger methods. doInBackground runs on a worker thread and onPostExecute runs on the main
     * thread.
     */
    public class ProcessImagesForPushNotif extends AsyncTask<String, Void, Bitmap> {
        Context context;

        public ProcessImagesForPushNotif(Context context) {
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Log.d("WordPlanet", "Starting downloading of image for push notif 1");
            try {
                // A malformed URL or any IO failure ends in the null return below, which
                // onPostExecute treats as a failed download.
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setDoInput(true);
                    connection.connect();
                    // The try-with-resources closes the stream before the finally block
                    // disconnects. decodeStream returns null for data that is not an image, which
                    // also leads to the text fallback.
                    try (InputStream input = connection.getInputStream()) {
                        return BitmapFactory.decodeStream(input);
                    }
                } finally {
                    connection.disconnect();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(Bitmap myBitmap) {
            super.onPostExecute(myBitmap);
            // Clearing the queue stops the chain, so no further download starts. A big image that
            // was already downloaded is dropped and only the text notification is posted.
            if (myBitmap == null) {

                mURLs.clear();
                triggerTextNotif(context);
                Track.trackCounterImmediate("push", "sent", schedule_name, notifType, "no_image", "", "", "", "");

                return;
            }
            // The big image is downloaded first, then the small one
            if (mURLs.size() == 1) {

                firstImage = myBitmap;
                loadNextImage();
            } else if (mURLs.size() == 0) {
                secImage = myBitmap;
                triggerPushNotification(context);
            }
        }

    }

}
