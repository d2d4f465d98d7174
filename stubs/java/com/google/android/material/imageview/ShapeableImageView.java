// Stand-in for Material Components' ShapeableImageView (served only as an AAR): a plain ImageView
// with the constructors used in code and by layout inflation.
package com.google.android.material.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ShapeableImageView extends ImageView {
    public ShapeableImageView(Context context) { super(context); }

    public ShapeableImageView(Context context, AttributeSet attrs) { super(context, attrs); }
}
