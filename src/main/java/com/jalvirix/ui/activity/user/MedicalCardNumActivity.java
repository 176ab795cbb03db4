/*
 * Screen for entering a card number, with checks that depend on the "card_type" extra. Types 5 and
 * 6 change the title and hint, and type 6 runs IdCardValidator on an upper-cased copy of the
 * entry. Any other type, including -1 for a missing extra, needs non-blank text of at least 5
 * characters. A type 5 entry passes with no check at all. Accepted text goes back under "result"
 * with RESULT_OK, and cancel finishes without a result; a TextWatcher shows the clear button only
 * for non-blank text.
 */
package com.jalvirix.ui.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.jalvirix.common.utils.CommonUtils;
import com.jalvirix.common.utils.IdCardValidator;
import com.jalvirix.ui.base.BaseActivity;
import com.jalvirix.ui.view.ToastUtils;
import com.quanliucheng.jxrmyy.R;

//就诊卡号
public class MedicalCardNumActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private static final String TAG = "MedicalCardNumActivity";
    private final int TYPE_DEFAULT = 1;
    /**
     * Card type values compared with the "card_type" extra; any value other than 5 or 6 follows
     * the default rules.
     */
    private final int TYPE_INPATIENT = 5;
    private final int TYPE_ID_CARD = 6;

    /**
     * Read once in initViews and consulted on every complete tap.
     */
    private int cardType;
    private TextView titleView;
    private Button cancelButton;
    private TextView completeView;
    private EditText cardNumEdit;
    private ImageButton clearButton;

    public MedicalCardNumActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activityuser_medicalcardnum);
        this.initViews();
    }

    private int getCardTypeExtra() {
        // Returns -1 when the extra is absent, which falls into the default rules.
        int cardType = this.getIntent().getIntExtra("card_type", -1);
        return cardType;
    }

    private void initViews() {
        this.cancelButton = (Button) this.findViewById(R.id.tv_cancel);
        this.completeView = (TextView) this.findViewById(R.id.tv_complete);
        this.cancelButton.setOnClickListener(this);
        this.completeView.setOnClickListener(this);
        this.cardNumEdit = (EditText) this.findViewById(R.id.edt_sfzNum);
        this.titleView = (TextView) this.findViewById(R.id.tv_title);
        // Pre-fills the field from "extra"; the cursor is not moved after the text is set.
        if (!CommonUtils.isBlank(this.getIntent().getStringExtra("extra"))) {
            this.cardNumEdit.setText(this.getIntent().getStringExtra("extra"));
        }

        // The watcher is attached after the pre-fill, so the initial text does not change the
        // clear button's visibility.
        this.cardNumEdit.addTextChangedListener(this);
        this.clearButton = (ImageButton) this.findViewById(R.id.ib_clear);
        this.clearButton.setOnClickListener(this);
        int cardType = this.getCardTypeExtra();
        this.cardType = cardType;
        // Any other type keeps the title and hint from the layout.
        if (this.cardType == TYPE_INPATIENT) {
            this.titleView.setText(R.string.inpatient_card);
            this.cardNumEdit.setHint(R.string.input_inpatient_card_tip);
        } else if (this.cardType == TYPE_ID_CARD) {
            this.titleView.setText("身份证");
            this.cardNumEdit.setHint("请输入身份证号");
        }
    }

    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.ib_clear:
                this.cardNumEdit.setText("");
                break;
            case R.id.tv_cancel:
                this.finish();
                break;
            case R.id.tv_complete:
                String cardNo = this.cardNumEdit.getText().toString();
                // Default rules check only blankness and length, not which characters are used:
                // "1234" is rejected and "12345" is accepted.
                if (this.cardType != TYPE_INPATIENT && this.cardType != TYPE_ID_CARD) {
                    if (CommonUtils.isBlank(cardNo)) {
                        ToastUtils.showToastText(this, "请输入就诊卡号", Toast.LENGTH_SHORT);
                        return;
                    }

                    if (cardNo.length() < 5) {
                        ToastUtils.showToastText(this, "就诊卡号输入错误，请重新输入", Toast.LENGTH_SHORT);
                        return;
                    }
                }
                if (this.cardType == TYPE_ID_CARD) {
                    // Only the validator sees the upper-cased copy; the result extra carries
                    // cardNo as typed.
                    String identityCard = cardNo.toUpperCase();
                    if (CommonUtils.isBlank(identityCard)) {
                        ToastUtils.showToastRes(this, R.string.nocid, Toast.LENGTH_SHORT);
                        return;
                    } else {
                        IdCardValidator cardValidator = new IdCardValidator();
                        boolean isValid = cardValidator.validate(identityCard);
                        if (!isValid) {
                            ToastUtils.showToastRes(MedicalCardNumActivity.this, R.string.toast_ID_error, Toast.LENGTH_SHORT);
                            return;
                        }
                        // After the confirmation toast, a valid ID falls through to the shared
                        // result code below.
                        ToastUtils.showToastRes(MedicalCardNumActivity.this, R.string.toast_ID_correct, Toast.LENGTH_SHORT);
                    }

                }

                Intent data = new Intent();
                // Every accepted path ends here; type 5 reaches it with no checks.
                data.putExtra("result", cardNo);
                this.setResult(RESULT_OK, data);
                this.finish();
                break;
        }

    }


    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void afterTextChanged(Editable editable) {
        // Blank text hides the clear button with GONE and any other text shows it, including the
        // empty text set by ib_clear.
        if (CommonUtils.isBlank(this.cardNumEdit.getText())) {
            this.clearButton.setVisibility(View.GONE);
        } else {
            this.clearButton.setVisibility(View.VISIBLE);
        }

    }
}
