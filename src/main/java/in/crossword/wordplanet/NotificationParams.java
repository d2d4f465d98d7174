/*
 * Holds the content for one notification: title, small and big messages, action label, layout id,
 * alarm number, type, a new flag and three bitmaps. The constructor fills defaults from the app's
 * resources: game name as title, play action text, the small layout, and icons decoded from
 * drawables. Each setter replaces one field. The int overloads treat the argument as a resource id
 * and resolve it, to a string for text fields or to a decoded bitmap for image fields. The Context
 * passed in is kept for that lookup, so it must still be usable whenever an id-based setter is
 * called.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

class NotificationParams {
    /**
     * Used only by setTitle(int). The other id-based setters go through the cached resources field
     * instead.
     */
    private Context context;

    /**
     * Starts as an empty string, not null, so callers can compare it without a null check.
     */
    private String dayType;

    /**
     * Has no default; stays null until setNotifName is called.
     */
    private String notifName;
    private Bitmap logo; //The logo of the application
    private Bitmap largeIcon;

    private Bitmap smallIcon; //The small icon shown
    private int smallLayoutId;
    /**
     * alarmNo and notifType are not set by the constructor, so both start at 0.
     */
    private int alarmNo;
    private int notifType;
    /**
     * The constructor sets this to true; only setNewNotif changes it.
     */
    private boolean isNewNotif;

    private String title;
    private String smallViewMessage;
    private String bigViewMessage;
    private String actionText;

    /**
     * Fetched once in the constructor and reused by the id-based message, action and bitmap
     * setters.
     */
    private Resources resources;
    private String trackDay;

    public NotificationParams(Context context) {
        this.context = context;
        resources = context.getResources();
        trackDay = getTrackDay();
        title = context.getResources().getString(R.string.game_name);

        actionText = context.getResources().getString(R.string.action_play);
        smallLayoutId = R.layout.notif_small;
        isNewNotif = true;

        // Decoded eagerly, so every instance holds three bitmaps even if they are later replaced.
        // BitmapFactory.decodeResource returns null when a resource cannot be decoded.
        largeIcon = BitmapFactory.decodeResource(resources, R.drawable.compass_word);
        smallIcon = BitmapFactory.decodeResource(resources, R.drawable.notif_game_icon);
        // Decodes the same drawable as smallIcon a second time, giving a separate Bitmap object.
        logo = BitmapFactory.decodeResource(resources, R.drawable.notif_game_icon);

        dayType = "";
    }

    public String getDayType() {
        return dayType;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public String getTrackDay() {
        return trackDay;
    }

    public void setTrackDay(String trackDay) {
        this.trackDay = trackDay;
    }


    public String getNotifName() {
        return notifName;
    }

    public void setNotifName(String notifName) {
        this.notifName = notifName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Resolves a string resource id through context.getResources() on each call. An unknown id
     * makes Resources.getString throw NotFoundException.
     */
    public void setTitle(int id) {
        this.title = context.getResources().getString(id);
    }

    public String getSmallViewMessage() {
        return smallViewMessage;
    }

    public void setSmallViewMessage(String smallViewMessage) {
        this.smallViewMessage = smallViewMessage;
    }

    /**
     * Looks up the id in the cached Resources; unknown ids throw as in setTitle(int).
     */
    public void setSmallViewMessage(int id) {
        this.smallViewMessage = resources.getString(id);
    }

    public String getBigViewMessage() {
        return bigViewMessage;
    }

    public void setBigViewMessage(String bigViewMessage) {
        this.bigViewMessage = bigViewMessage;
    }

    public void setBigViewMessage(int id) {
        this.bigViewMessage = resources.getString(id);
    }

    public String getActionText() {
        return actionText;
    }

    public void setActionText(String actionText) {
        this.actionText = actionText;
    }

    public void setActionText(int id) {
        this.actionText = resources.getString(id);
    }

    public int getAlarmNo() {
        return alarmNo;
    }

    public void setAlarmNo(int alarmNo) {
        this.alarmNo = alarmNo;
    }

    public int getNotifType() {
        return notifType;
    }

    public void setNotifType(int notifType) {
        this.notifType = notifType;
    }

    public int getSmallLayoutId() {

        return smallLayoutId;
    }

    public void setSmallLayoutId(int smallLayoutId) {
        this.smallLayoutId = smallLayoutId;
    }

    public boolean isNewNotif() {
        return isNewNotif;
    }

    public void setNewNotif(boolean newNotif) {
        isNewNotif = newNotif;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    /**
     * Decodes a new bitmap on every call. A resource that is not a decodable image yields a null
     * icon.
     */
    public void setLargeIcon(int largeIconId) {
        this.largeIcon = BitmapFactory.decodeResource(resources, largeIconId);
    }

    public Bitmap getSmallIcon() {
        return smallIcon;
    }

    public void setSmallIcon(Bitmap smallIcon) {
        this.smallIcon = smallIcon;
    }

    public void setSmallIcon(int smallIconId) {
        this.smallIcon = BitmapFactory.decodeResource(resources, smallIconId);
    }

    public Bitmap getLogo() {
        return logo;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    public void setLogo(int logoId) {
        this.logo = BitmapFactory.decodeResource(resources, logoId);
    }
}
