/*
 * Title bar built from component_header that shows a title and an optional back control made of a
 * button and an image. The initial title and back visibility come from XML attributes. Screens
 * then set the title and attach a back listener through the setters, as WebContentActivity does.
 */
package com.valbetia.onedoortrail.components.frame;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbetia.onedoortrail.R;
import com.valbetia.onedoortrail.utils.UIUtil;

public class Header extends LinearLayout {
    TextView title;
    ImageView backImage;
    Button backButton;
    Boolean enableBackButton = true;

    public Header(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(context, R.layout.component_header, this);
        // The children must exist before the attributes are applied, since setTitle and
        // setEnableBackButton dereference them.
        initComponents();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Header);

        try {
            // The back flag defaults to true, so the back control is visible unless disabled.
            String titleValue = a.getString(R.styleable.Header_headerTitle);
            Boolean enableBackButtonValue = a.getBoolean(R.styleable.Header_enableBackButton, true);
            setTitle(titleValue);
            setEnableBackButton(enableBackButtonValue);
        } finally {
            a.recycle();
        }
    }

    private void initComponents() {
        title = findViewById(R.id.headerTitle);
        backImage = findViewById(R.id.headerBackImage);
        backButton = findViewById(R.id.headerBackButton);
    }

    public String getTitle() {
        return title.getText().toString();
    }

    public void setTitle(String data) {
        title.setText(data);
    }

    /**
     * Change the visibility of back button
     * @param data true: shown, false: hidden
     */
    public void setEnableBackButton(boolean data) {
        // Kept in the field as well as applied to the views.
        enableBackButton = data;

        // Button and image always get the same call, so the visible arrow and its click target
        // change together.
        if (data) {
            UIUtil.show(backButton);
            UIUtil.show(backImage);
        } else {
            UIUtil.hide(backButton);
            UIUtil.hide(backImage);
        }
    }

    public void setBackListener(View.OnClickListener listener) {
        // Only the button receives the listener; the image gets none here.
        backButton.setOnClickListener(listener);
    }
}
