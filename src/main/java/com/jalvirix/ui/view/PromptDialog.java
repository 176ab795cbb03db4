/*
 * Shows a dialog with a title line and OK/cancel buttons, built on ProgressDialog with a layout
 * chosen by layoutId. The constructors and setters only fill fields. onCreate removes the window
 * title, inflates the layout and applies the stored texts, so any change must be made before the
 * dialog is first shown. Both buttons go through one onClick, which dismisses the dialog and then
 * passes the clicked view to the optional DialogClickListener.
 */
package com.jalvirix.ui.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.quanliucheng.jxrmyy.R;

public class PromptDialog extends ProgressDialog implements View.OnClickListener {

    private Button okButton;
    private Button cancelButton;
    private TextView titleView;
    /**
     * Any replacement layout must still define cancelBtn, okBtn and txt_title, because onCreate
     * sets text on all three without null checks.
     */
    private int layoutId = R.layout.custom_dialog;
    private String okText = "确定";
    private String cancelText = "取消";
    private String titleText = "";
    private DialogClickListener buttonListener;
    public static String POSITION_TOP="top";

    public PromptDialog(Context context) {
        super(context);
    }

    //仅包括标题的prompt
    public PromptDialog(Context context, int theme, String titleText) {
        super(context, theme);
        this.titleText = titleText;
    }

    //可以定制layout的prompt
    public PromptDialog(Context context, int theme, String titleText, String okText, int layoutId, DialogClickListener listener) {
        super(context, theme);
        this.titleText = titleText;
        this.okText = okText;
        this.layoutId = layoutId;
        buttonListener = listener;
    }

    //仅包括标题+确定+取消的prompt
    public PromptDialog(Context context, int theme, String titleText, String okText, String cancelText) {
        super(context, theme);
        this.titleText = titleText;
        this.okText = okText;
        this.cancelText = cancelText;
    }

    public PromptDialog(Context context, int theme, String titleText, String okText, String cancelText, int layoutId, DialogClickListener listener) {
        super(context, theme);
        this.titleText = titleText;
        this.okText = okText;
        this.cancelText = cancelText;
        this.layoutId = layoutId;
        buttonListener = listener;
    }

    public PromptDialog(Context context, int theme, String titleText, String okText, String cancelText, DialogClickListener listener) {
        super(context, theme);
        this.titleText = titleText;
        this.okText = okText;
        this.cancelText = cancelText;
        buttonListener = listener;
    }

    /**
     * Blank input, as judged by CommonUtils.isBlank, is ignored and the previous label is kept.
     * The button shows the new label only if this runs before onCreate.
     */
    public void setOkText(String okText) {
        if (!CommonUtils.isBlank((CharSequence) okText)) {
            this.okText = okText;
        }
    }

    public void setCancelText(String cancelText) {
        if (!CommonUtils.isBlank((CharSequence) cancelText)) {
            this.cancelText = cancelText;
        }
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }


    public int getLayoutId() {
        return layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // Reads the layout through getLayoutId rather than the field, so a subclass that overrides
        // it can supply another layout.
        setContentView(getLayoutId());
        cancelButton=(Button) findViewById(R.id.cancelBtn);
        okButton=(Button)findViewById(R.id.okBtn);
        titleView=(TextView)findViewById(R.id.txt_title);
        okButton.setText(okText);
        cancelButton.setText(cancelText);
        titleView.setText(titleText);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The dialog is dismissed whichever view was clicked, and before the listener runs.
        dismiss();
        // Both branches call the same listener with the view itself; the listener tells OK from
        // cancel by comparing the view or its id.
        if (v == cancelButton) {
            if (buttonListener != null)
                buttonListener.onButtonClick(v);
        } else if (v == okButton) {
            if (buttonListener != null)
                buttonListener.onButtonClick(v);
        }
    }

    /**
     * Receives the clicked button after the dialog has already been dismissed.
     */
    public interface DialogClickListener {
        @Instrumented
        public void onButtonClick(View view);
    }

}
