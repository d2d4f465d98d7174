/*
 * Collects drawable ids and a call-to-action text for an image notification and builds its
 * expanded and collapsed RemoteViews from the generic_notif_large and generic_notif_small layouts.
 * Both builders shrink or enlarge the CTA text by its length and the screen width in dp.
 */
package in.crossword.wordplanet;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

class GenericImageNotificationParams {
    int background;
    int iconResource;
    int largeTextImage;
    int smallTextImage;
    String CTAText;
    int expandableImage;
    Context context;

    public GenericImageNotificationParams(Context c)
    {
        this.context = c;

    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public void setLargeTextImage(int largeHintImage) {
        this.largeTextImage = largeHintImage;
    }

    public void setSmallTextImage(int smallHintImage) {
        this.smallTextImage = smallHintImage;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public void setCTAText(String CTAText) {
        this.CTAText = CTAText;
    }

    public void setExpandableImage(int image)
    {
        this.expandableImage = image;
    }

    public int getExpandableImage()
    {
        return this.expandableImage;
    }

    public RemoteViews generateBigView()
    {
        // hint_1 to hint_3 get background, icon and large text image in that order; the small view
        // uses smallTextImage in the third slot.
        RemoteViews customView= new RemoteViews(context.getPackageName(), R.layout.generic_notif_large);
        customView.setImageViewResource(R.id.hint_1,this.background);
        customView.setImageViewResource(R.id.hint_2,this.iconResource);
        customView.setImageViewResource(R.id.hint_3,this.largeTextImage);
        customView.setTextViewText(R.id.lets_play_text,this.CTAText);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float widthDP = displayMetrics.widthPixels/displayMetrics.density;
        // CTAText must be set before either build, since its length is read. setTextViewTextSize
        // needs API 16; older devices keep the layout size. Example: 1080 pixels at density 3 is
        // 360dp, so an 11-character CTA drops to 12sp.
        if(CTAText.length()>10 && (Build.VERSION.SDK_INT>=16) && (widthDP<600)){
            customView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP,12);
        }

        return customView;


    }


    public RemoteViews generateSmallView()     {

        RemoteViews customView = new RemoteViews(context.getPackageName(), R.layout.generic_notif_small);
        customView.setImageViewResource(R.id.hint_small_1, this.background);
        customView.setImageViewResource(R.id.hint_small_2, this.iconResource);
        customView.setImageViewResource(R.id.hint_small_3, this.smallTextImage);
        customView.setTextViewText(R.id.lets_play_text, this.CTAText);

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float heightDP = displayMetrics.heightPixels / displayMetrics.density;
        float widthDP = displayMetrics.widthPixels / displayMetrics.density;

        Log.i("WordPlanet", "size of the display is: "+widthDP+" "+heightDP);

        // Same 11-character threshold as the big view: under 600dp it becomes 10sp, from 600 to
        // under 800dp 18sp, and 800dp or wider keeps the layout size.
        if (CTAText.length() >= 11 && (Build.VERSION.SDK_INT >= 16))
        {
            if (widthDP < 600) {
                customView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 10);
            } else if (widthDP < 800) {
                customView.setTextViewTextSize(R.id.lets_play_text, TypedValue.COMPLEX_UNIT_SP, 18);
            }

        }
        return customView;
    }
}
