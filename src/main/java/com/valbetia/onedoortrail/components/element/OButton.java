/*
 * Button that, when built from XML, drops the default press animation, uses the semibold asset
 * font with text kept as written, and takes its background from the buttonType attribute.
 * setButtonType can be called later to swap the background.
 */
package com.valbetia.onedoortrail.components.element;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.valbetia.onedoortrail.R;

public class OButton extends AppCompatButton {

    public OButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OButton);

        try {
            // When the attribute is absent, the code is 1, the gray background.
            Integer type = a.getInteger(R.styleable.OButton_buttonType, 1);
            // setStateListAnimator exists only from API 21, so older versions skip it. Passing
            // null removes the pressed-state elevation animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.setStateListAnimator(null);
            }
            // set font
            AssetManager am = context.getApplicationContext().getAssets();
            Typeface semiBold = Typeface.createFromAsset(am, "fonts/titillium_semi_bold.ttf");
            setTypeface(semiBold);
            setAllCaps(false);
            setButtonType(type);
        } finally {
            a.recycle();
        }
    }

    public void setButtonType(int type) {
        // Codes 0, 1 and 3 each set a drawable; any other code keeps the existing background.
        switch (type) {
            case 0:
                setBackground(getResources().getDrawable(R.drawable.component_button_yellow_background));
                break;
            case 1:
                setBackground(getResources().getDrawable(R.drawable.component_button_gray_background));
                break;
            case 3:
                setBackground(getResources().getDrawable(R.color.colorTransparent));
                break;
        }
    }
}
