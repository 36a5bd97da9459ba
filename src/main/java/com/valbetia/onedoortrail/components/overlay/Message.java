/*
 * Dialog with a transparent window, a title, close text and a close button. It is reused by
 * calling update, which sets the title, whether the user may close the dialog, and a callback to
 * run when it is dismissed. The constructor builds the window and wires the dismiss listener once.
 * update changes only what varies between showings and returns the dialog, so show can be chained.
 */
package com.valbetia.onedoortrail.components.overlay;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.valbetia.onedoortrail.R;
import com.valbetia.onedoortrail.components.element.Label;
import com.valbetia.onedoortrail.components.element.OButton;

public class Message extends Dialog {
    private MessageAction action;

    private Label messageTitle;
    private Label messageCloseText;
    private OButton messageCloseButton;

    public Message(Context context) {
        super(context);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Must come before setContentView, because Android rejects window feature requests after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.component_message);

        // Runs after setContentView, because the views it looks up exist only once the layout is
        // set.
        initComponents();

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A cancel by the back key or an outside touch also ends in dismiss, so the
                // callback runs then too. Clearing it means a later dismiss without a new update
                // calls nothing.
                if (action != null) {
                    action.onClose();
                    action = null;
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initComponents() {
        messageTitle = findViewById(R.id.messageTitle);
        messageCloseText = findViewById(R.id.messageCloseText);
        messageCloseButton = findViewById(R.id.messageCloseButton);
    }

    public void setTitle(String title) {
        messageTitle.setText(title);
    }

    public Message update(String title, boolean closable, MessageAction action) {
        this.action = action;
        messageTitle.setText(title);
        // When closable is false, neither the back key nor an outside touch closes the dialog, the
        // close button gets no listener and the close text is hidden. Only code that calls dismiss
        // can then end it.
        setCancelable(closable);
        setCanceledOnTouchOutside(closable);

        if (closable) {
            messageCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        } else {
            messageCloseButton.setOnClickListener(null);
        }

        messageCloseText.setVisibility(closable ? View.VISIBLE : View.GONE);

        return this;
    }

    public interface MessageAction {
        void onClose();
    }
}
