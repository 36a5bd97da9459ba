/*
 * Compound form field that pairs a caption TextView with an EditText from component_field and
 * configures both from the fieldType, caption and value XML attributes. The layout must be
 * inflated before initComponents looks up the children. After that, callers change the field
 * through the setters and read the typed text with getValue.
 */
package com.valbetia.onedoortrail.components.element;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbetia.onedoortrail.R;

public class Field extends LinearLayout {
    TextView caption;
    EditText input;

    public Field(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Attaches the layout's children to this view, which findViewById in initComponents needs.
        inflate(context, R.layout.component_field, this);
        initComponents();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Field);

        try {
            // The type defaults to 0, text.
            Integer type = a.getInteger(R.styleable.Field_fieldType, 0);
            String captionValue = a.getString(R.styleable.Field_caption);
            String inputValue = a.getString(R.styleable.Field_value);
            setFieldType(type);
            setCaption(captionValue);
            setValue(inputValue);
        } finally {
            // Recycled in finally, so the styled attribute array is released even if a setter
            // throws.
            a.recycle();
        }
    }

    private void initComponents() {
        caption = findViewById(R.id.field_caption);
        input = findViewById(R.id.field_input);
    }

    /**
     * 0: text
     * 1: number
     * 2: password
     */
    public void setFieldType(int type) {
        // Codes other than 0, 1 and 2 change nothing and keep the current input type.
        switch (type) {
            case 0:
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 1:
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Masks the shown characters; the input type alone only marks the field as a
                // password.
                input.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
        }
    }

    public void setCaption(CharSequence data) {
        caption.setText(data);
    }

    public void setValue(CharSequence data) {
        input.setText(data);
    }

    public String getValue() {
        // An empty field yields an empty string rather than null.
        return input.getText().toString();
    }
}
