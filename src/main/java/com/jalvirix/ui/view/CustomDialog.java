/*
 * Shows a confirm dialog with a message and two buttons, built on ProgressDialog but using its own
 * layout, which onCreate sets. The constructors only store the texts and callback. onCreate
 * inflates custom_dialog, looks up the two buttons and the message view, and copies the stored
 * strings into them. Either button dismisses the dialog, but only OK then calls the callback, and
 * only if one was given.
 */
package com.jalvirix.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.quanliucheng.jxrmyy.R;

public class CustomDialog extends ProgressDialog {

    private ConfirmCallback callback;
    private TextView messageView;
    private Button okButton;
    private Button cancelButton;
    private Context context;
    private String okText;
    private String cancelText;
    private String messageText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain cancelBtn, okBtn and txt_title, because the lookups below are
        // used without null checks.
        setContentView(R.layout.custom_dialog);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton = (Button) findViewById(R.id.okBtn);
        messageView = (TextView) findViewById(R.id.txt_title);

        cancelButton.setText(cancelText);
        okButton.setText(okText);
        messageView.setText(messageText);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The dialog is dismissed before the callback runs, so the callback sees a dialog
                // that is already closing.
                dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                dismiss();
            }
        });
    }

    /**
     * With this constructor messageText and callback stay null, so the message view gets null text
     * and OK only dismisses.
     */
    public CustomDialog(Context context) {
        super(context);
        this.context = context;
        this.okText = "确定";
        this.cancelText = "取消";
    }

    public CustomDialog(Context context, int theme,String messageText,String cancelText,String okText,ConfirmCallback callback) {
        super(context, theme);

        this.context = context;
        this.okText = okText;
        this.messageText = messageText;
        this.cancelText = cancelText;
        this.callback = callback;
    }



    /**
     * Implemented by callers that want to act on OK; cancel has no callback.
     */
    public interface ConfirmCallback {
        void onConfirm();
    }
}
