package in.crossword.wordplanet;

/**
 * Constants shared by the native layer.
 */
public class Constants {
    public static String NOTIFICATION_CHANNEL = "wordplanet_notifications";
}
