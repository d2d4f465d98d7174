/*
 * Defines fixed values for audio ads: three screen-switch modes, ten on-screen positions, a
 * skipped marker and a string name with an int type for each ad network. The private constructor
 * blocks outside instantiation, and INSTANCE holds the one object the class makes of itself.
 */
package in.mellavo.admon.constants;

import org.jetbrains.annotations.NotNull;

// Service - Screen Combination type in Ad-Audio
public final class AudioConstants {

    private AudioConstants () {}

    //set different type of new Video for different type of screens users switch first time
    public static final int AD_AUDIO_SCREEN_SWITCH_TRIGGER = 0;

    //Continue playing same video
    public static final int AD_AUDIO_SCREEN_SWITCH_CONTINUE = 1;

    // Change video when any of the screen is switched
    public static final int AD_AUDIO_SCREEN_SWITCH_ALL = 2;


    /**
     * Holds 1, the same value that AD_AUDIO_UI_CENTER_RIGHT uses below.
     */
    public static final int AD_AUDIO_UI_VAR_1 = 1;

    // UI position variations
    public static final int AD_AUDIO_UI_BANNER_LEFT = 9;
    public static final int AD_AUDIO_UI_BANNER_RIGHT = 10;
    /**
     * Positions use each value from 1 to 10 once, and among 1 to 6 right-side spots take odd
     * numbers and left-side spots even, so a new position needs a value above 10 to stay unique.
     */
    public static final int AD_AUDIO_UI_TOP_RIGHT = 3;
    public static final int AD_AUDIO_UI_CENTER_RIGHT = 1;
    public static final int AD_AUDIO_UI_BOTTOM_RIGHT = 5;
    public static final int AD_AUDIO_UI_TOP_LEFT = 4;
    public static final int AD_AUDIO_UI_CENTER_LEFT = 2;
    public static final int AD_AUDIO_UI_BOTTOM_LEFT = 6;
    public static final int AD_AUDIO_UI_TOP_CENTER = 7;
    public static final int AD_AUDIO_UI_BOTTOM_CENTER = 8;


    @NotNull
    public static final String AD_AUDIO_AD_SKIPPED = "skipped";

    @NotNull
    public static final String AD_AUDIO_AD_NETWORK_INMOBI = "inmobi";

    /**
     * Each network's int type follows its string name, and the types run 3, 2, 1 in declaration
     * order, so pair them by field name, not by position.
     */
    public static final int AD_AUDIO_AD_NETWORK_TYPE_INMOBI = 3;

    @NotNull
    public static final String AD_AUDIO_AD_NETWORK_EVTAVIO = "evtavio";

    public static final int AD_AUDIO_AD_NETWORK_TYPE_EVTAVIO = 2;

    @NotNull
    public static final String AD_AUDIO_AD_NETWORK_ODEEO = "odeeo";

    public static final int AD_AUDIO_AD_NETWORK_TYPE_ODEEO = 1;

    @NotNull
    public static final AudioConstants INSTANCE = new AudioConstants();

}
