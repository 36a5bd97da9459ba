/*
 * Text view whose typeface and size come from a numeric labelSize code and whose colour comes from
 * a labelColor code. Both codes are read from XML attributes in init, and the same setters can be
 * called later to restyle the view. Fonts are loaded from the app assets, and sizes come from
 * dimension resources or fixed numbers.
 */
package com.valbetia.onedoortrail.components.element;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.valbetia.onedoortrail.R;

public class Label extends AppCompatTextView {

    public Label(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Label);

        try {
            // Both codes default to 0, which gives semibold at normal size in white.
            Integer size = a.getInteger(R.styleable.Label_labelSize, 0);
            Integer color = a.getInteger(R.styleable.Label_labelColor, 0);
            setLabelSize(context, size);
            setLabelColor(color);
        } finally {
            a.recycle();
        }
    }

    public void setLabelSize(Context context, int type) {
        // All four typefaces are created from assets on every call, even though only one is
        // applied.
        AssetManager am = context.getApplicationContext().getAssets();
        Typeface regular = Typeface.createFromAsset(am, "fonts/titillium_regular.ttf");
        Typeface semibold = Typeface.createFromAsset(am, "fonts/titillium_semi_bold.ttf");
        Typeface bold = Typeface.createFromAsset(am, "fonts/titillium_bold.ttf");
        Typeface black = Typeface.createFromAsset(am, "fonts/titillium_black.ttf");

        // Codes 0, 1 and 4 take sizes from dimension resources, which getDimension returns in
        // pixels, hence COMPLEX_UNIT_PX. Codes 2, 3 and 5 pass a bare number, which setTextSize
        // treats as sp; for example, code 3 gives the bold face at 16sp. Any other code leaves
        // typeface and size unchanged.
        switch (type) {
            case 0:
                setTypeface(semibold);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_normal));
                break;
            case 1:
                setTypeface(black);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_h1));
                break;
            case 2:
                setTypeface(bold);
                setTextSize(18);
                break;
            case 3:
                setTypeface(bold);
                setTextSize(16);
                break;
            case 4:
                setTypeface(regular);
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_normal));
                break;
            case 5:
                setTypeface(semibold);
                setTextSize(11);
                break;
        }
    }

    public void setLabelColor(int type) {
        // Only codes 0 and 1 set a colour; any other code keeps the current text colour.
        switch (type) {
            case 0:
                setTextColor(getResources().getColor(R.color.colorWhite));
                break;
            case 1:
                setTextColor(getResources().getColor(R.color.colorBlack));
                break;
        }
    }
}
