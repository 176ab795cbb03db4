/*
 * Confirmation dialog for deleting an insurance card, sized to a fraction of the screen width. The
 * caller sets an OnConfirmListener and opens the dialog with showAt, which records the list
 * position that the confirm button later passes back. The cancel button only dismisses.
 */
package com.jalvirix.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.quanliucheng.jxrmyy.R;

public class DeleteInsuranceCardDialog extends Dialog {
    private OnConfirmListener listener;
    private int position;

    /**
     * Only this constructor inflates the layout and wires the buttons; the other two leave the
     * dialog without content or listeners.
     */
    public DeleteInsuranceCardDialog(Context context) {
        super(context, R.style.dialog);
        init(context);
    }

    public DeleteInsuranceCardDialog(Context context, int theme) {
        super(context, theme);
    }

    protected DeleteInsuranceCardDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    private void init(Context context) {
        View view = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(R.layout.activity_user_deleteinsurancecard, null);
        // Dialog takes three quarters of the screen width
        int w = Math.round(CommonUtils.screenWidth(context) * 0.75f);
        // A height of -2 is WRAP_CONTENT, so the height follows the layout's content.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, -2);
        setCancelable(true);
        setContentView(view, p);
        // The back key can cancel the dialog, but a touch outside it cannot.
        setCanceledOnTouchOutside(false);
        Button confirmButton = (Button) view.findViewById(R.id.userout_btn_sure);
        ((Button) view.findViewById(R.id.userout_btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                DeleteInsuranceCardDialog.this.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Confirm does not dismiss the dialog; closing it is left to the listener.
                if (DeleteInsuranceCardDialog.this.listener != null) {
                    DeleteInsuranceCardDialog.this.listener.onConfirm(v, DeleteInsuranceCardDialog.this.position);
                }
            }
        });
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * The position stays set until the next showAt, and it is 0 if showAt was never called.
     */
    public void showAt(int position) {
        this.position = position;
        show();
    }

    public interface OnConfirmListener {
        void onConfirm(View view, int position);
    }
}
